/*
 * Holds a review question's numeric id together with its message text.
 */
package com.quaravel.knowpal

data class AssessmentReviewQuestion(val questionId: Int, val message: String)
