/*
 * Describes one question by id, dimension, prompt and options, with optional dependsOn, showWhen
 * and showIf fields that default to null or empty.
 */
package com.quaravel.knowpal

data class AssessmentQuestion(
    val id: Int,
    val dimension: String,
    val prompt: String,
    val options: List<String>,
    val dependsOn: Int? = null,
    val showWhen: Set<Int> = setOf(),
    val showIf: List<AssessmentQuestionCondition> = emptyList()
)
