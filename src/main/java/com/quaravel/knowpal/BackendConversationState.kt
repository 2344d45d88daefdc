/*
 * Groups a status with its messages; the completion fields and title default to empty.
 */
package com.quaravel.knowpal

data class BackendConversationState(
    val status: String,
    val messages: List<BackendConversationMessage>,
    val completedAt: String = "",
    val completedSummary: String = "",
    val title: String = ""
)
