/*
 * Groups one agent reply with extra reply texts, tags, two flags, a scene string and usage data.
 */
package com.quaravel.knowpal

data class BackendAgentReply(
    val reply: String,
    val replies: List<String>,
    val tags: List<String>,
    val transfer: Boolean,
    val professionalIntervention: Boolean,
    val scene: String,
    val usage: BackendUsage,
    val conversationId: String = "",
    val userMessageId: String = "",
    val aiMessageId: String = ""
)
