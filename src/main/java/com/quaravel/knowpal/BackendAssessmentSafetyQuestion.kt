/*
 * Describes one safety question as an id and title, plus option texts and code strings.
 */
package com.quaravel.knowpal

data class BackendAssessmentSafetyQuestion(
    val id: String,
    val title: String,
    val options: List<String>,
    val codes: List<String>
)
