package com.quaravel.knowpal

/** 对话消息 */
data class ChatMessage(
    val text: String,
    val role: MessageRole,
    val tags: List<String> = emptyList(),
    val quickReplies: List<String> = emptyList(),
    val id: String = "",
    val source: String = "",
    val retracted: Boolean = false,
    val feedback: String = "",
    val quotedText: String = "",
    val isStreaming: Boolean = false
)
