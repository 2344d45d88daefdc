/*
 * Immutable value pairing one answer's id, prompt and selected option with an integer
 * contribution.
 */
package com.quaravel.knowpal

data class AssessmentAnswerContribution(
    val answerId: Int,
    val prompt: String,
    val selectedOption: String,
    val contribution: Int
)
