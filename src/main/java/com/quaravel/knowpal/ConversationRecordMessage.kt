/*
 * Holds one conversation message; optional fields default to empty strings or false.
 */
package com.quaravel.knowpal

data class ConversationRecordMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: String = "",
    val retracted: Boolean = false,
    val quotedText: String = "",
)
