/*
 * Titled integer score with evidence strings and two separate applicability flags, both defaulting
 * true.
 */
package com.quaravel.knowpal

data class AssessmentDimensionEvidence(
    val title: String,
    val score: Int,
    val evidence: List<String> = emptyList(),
    val applicable: Boolean = true,
    val scoreApplicable: Boolean = true
)
