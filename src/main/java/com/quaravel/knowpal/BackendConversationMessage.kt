/*
 * Holds one conversation message; its flags default to false and its optional strings to empty.
 */
package com.quaravel.knowpal

data class BackendConversationMessage(
    val id: String,
    val role: String,
    val text: String,
    val retracted: Boolean = false,
    val feedback: String = "",
    val deletedForUser: Boolean = false,
    val quotedText: String = ""
)
