/*
 * Describes one relayed message with its reply and delivery state; only id, direction, text,
 * createdAt and peerName are required, and platform and email statuses default to "unknown".
 */
package com.quaravel.knowpal

data class RelayMessageRecord(
    val id: String,
    val direction: String,
    val text: String,
    val createdAt: String,
    val peerName: String,
    val readAt: String = "",
    val canReply: Boolean = false,
    val replyToMessageId: String = "",
    val deliveryChannels: List<String> = emptyList(),
    val platformStatus: String = "unknown",
    val emailStatus: String = "unknown",
    val emailRetryAllowed: Boolean = false,
    val emailUpdatedAt: String = "",
    val recipientEmail: String = ""
)
