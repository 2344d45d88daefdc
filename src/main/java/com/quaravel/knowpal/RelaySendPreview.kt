/*
 * A relay message awaiting sending; its draft and variant ids default to empty.
 */
package com.quaravel.knowpal

data class RelaySendPreview(
    val recipient: RelayRecipient,
    val text: String,
    val clientMessageId: String,
    val relayDraftId: String = "",
    val relayVariantId: String = "",
)
