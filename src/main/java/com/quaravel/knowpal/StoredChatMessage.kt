/*
 * Holds one chat message as plain strings, lists and a flag; all fields except text and role
 * default to empty or false.
 */
package com.quaravel.knowpal

data class StoredChatMessage(
    val text: String,
    val role: String,
    val tags: List<String> = emptyList(),
    val quickReplies: List<String> = emptyList(),
    val id: String = "",
    val source: String = "",
    val retracted: Boolean = false,
    val feedback: String = "",
    val quotedText: String = ""
)
