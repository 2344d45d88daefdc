/*
 * Holds a safety check outcome: a risk level string, a hard-trigger flag and allowed mode numbers.
 */
package com.quaravel.knowpal

data class BackendAssessmentSafetyResult(
    val riskLevel: String,
    val hardTriggered: Boolean,
    val allowedModes: List<Int>
)
