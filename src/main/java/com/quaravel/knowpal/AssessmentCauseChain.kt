/*
 * Groups three string lists (trigger, repeated patterns, possible root causes), each defaulting to
 * empty.
 */
package com.quaravel.knowpal

data class AssessmentCauseChain(
    val trigger: List<String> = emptyList(),
    val repeatedPatterns: List<String> = emptyList(),
    val possibleRootCauses: List<String> = emptyList()
)
