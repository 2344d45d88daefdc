/*
 * Bundles a list of assessment questions with a source string and usage data.
 */
package com.quaravel.knowpal

data class BackendAssessmentQuestions(
    val questions: List<AssessmentQuestion>,
    val source: String,
    val usage: BackendUsage
)
