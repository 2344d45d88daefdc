package com.quaravel.knowpal

data class AppInboxMessage(
    val id: String,
    val kind: String,
    val title: String,
    val summary: String,
    val createdAt: String,
    val readAt: String,
    val actionAvailable: Boolean,
    val actionLabel: String,
    val relayMessageId: String,
    val assessmentSessionId: String,
    val inviteCode: String,
    val status: String,
    val expiresAt: String,
    val attentionRequired: Boolean,
)
