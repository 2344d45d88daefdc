/*
 * Holds the recipient of a relayed message; its label shows the peer name for replies and the
 * email address otherwise.
 */
package com.quaravel.knowpal

data class RelayRecipient(
    val recipientEmail: String = "",
    val peerName: String = "",
    val replyToMessageId: String = "",
    val registered: Boolean? = null,
    val deliveryChannels: List<String> = emptyList(),
) {
    val label: String
        get() = when {
            // A blank peer name falls back to 对方.
            replyToMessageId.isNotBlank() -> peerName.ifBlank { "对方" }
            else -> recipientEmail
        }
}
