/*
 * Holds one relay message's status, original text, draft, readiness flag and guidance.
 */
package com.quaravel.knowpal

data class MessageRelayDraft(
    val status: String,
    val original: String,
    val draft: String,
    val ready: Boolean,
    val guidance: String,
)
