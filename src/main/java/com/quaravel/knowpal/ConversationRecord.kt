/*
 * A stored conversation with its messages; timestamps and summary default to empty strings.
 */
package com.quaravel.knowpal

data class ConversationRecord(
    val id: String,
    val title: String,
    val status: String,
    val createdAt: String = "",
    val updatedAt: String = "",
    val messages: List<ConversationRecordMessage> = emptyList(),
    val completedSummary: String = ""
)
