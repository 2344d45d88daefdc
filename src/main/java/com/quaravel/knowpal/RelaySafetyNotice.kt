/*
 * Describes a safety notice; every field defaults to an empty string.
 */
package com.quaravel.knowpal

data class RelaySafetyNotice(
    val guidance: String = "",
    val safetyKind: String = "",
    val templateVersion: String = "",
    val relayDraftId: String = "",
)
