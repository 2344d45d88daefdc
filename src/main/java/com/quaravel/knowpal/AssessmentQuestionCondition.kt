/*
 * Pairs an integer id with a set of integers; AssessmentQuestion.showIf holds a list of these.
 */
package com.quaravel.knowpal

data class AssessmentQuestionCondition(
    val id: Int,
    val values: Set<Int>
)
