package com.quaravel.knowpal

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class BackendClient {
    // 请求代号；回调只在代号未变时执行，旧请求的晚到回调被丢弃。
    private val requestGeneration = AtomicLong()

    fun createTransfer(token: String, userId: String, reason: String, conversationId: String = "", callback: (Result<BackendTransfer>) -> Unit) = requestAsync(callback) {
        val result = request("POST", "/api/transfer", JSONObject().apply { put("userId", userId); put("reason", reason); if (conversationId.isNotBlank()) put("conversationId", conversationId) }, token)
        // The ID may arrive top-level or nested under "conversation". If both are blank, the
        // transfer fails rather than returning an empty ID.
        val transferId = result.optString("conversationId").ifBlank { result.optJSONObject("conversation")?.optString("id").orEmpty() }
        if (transferId.isBlank()) error("人工会话创建失败")
        BackendTransfer(transferId)
    }

    /**
     * A missing count reads as 0.
     */
    fun loadTransferQueueCount(token: String, callback: (Result<Int>) -> Unit) = requestAsync(callback) { request("GET", "/api/transfer/queue-count", token = token).optInt("count", 0) }

    fun sendConversationMessage(token: String, conversationId: String, text: String, callback: (Result<String>) -> Unit) = requestAsync(callback) {
        val result = request("POST", "/api/conversations/$conversationId/messages", JSONObject().apply { put("role", "user"); put("text", text) }, token)
        // A blank or missing ID fails the call.
        result.optString("id").ifBlank { error("消息 ID 缺失") }
    }

    fun retractMessage(token: String, conversationId: String, messageId: String, callback: (Result<Unit>) -> Unit) = requestAsync(callback) { request("POST", "/api/conversations/$conversationId/messages/$messageId/retract", JSONObject(), token); Unit }

    fun setMessageFeedback(token: String, conversationId: String, messageId: String, feedback: String, callback: (Result<Unit>) -> Unit) = requestAsync(callback) { request("PUT", "/api/conversations/$conversationId/messages/$messageId/feedback", JSONObject().apply { put("feedback", feedback) }, token); Unit }

    fun deleteMessage(token: String, conversationId: String, messageId: String, callback: (Result<Unit>) -> Unit) = requestAsync(callback) { request("DELETE", "/api/conversations/$conversationId/messages/$messageId", token = token); Unit }

    fun loadConversation(token: String, conversationId: String, callback: (Result<BackendConversationState>) -> Unit) = requestAsync(callback) {
        val result = request("GET", "/api/conversations/$conversationId", token = token)
        val messagesArray = result.optJSONArray("messages") ?: JSONArray()
        BackendConversationState(
            stage = result.optString("status", "ai"),
            messages = (0 until messagesArray.length()).mapNotNull { messagesArray.optJSONObject(it) }.map { m ->
                BackendConversationMessage(m.optString("id"), m.optString("role"), m.optString("text"), m.optBoolean("retracted") || m.optString("retractedAt").isNotBlank(), m.optString("feedback"), m.optBoolean("deletedForUser"), m.optString("quoteText"))
            },
            completedAt = result.optString("completedAt"),
            completedSummary = result.optString("completedSummary"),
            title = result.optString("title")
        )
    }

    fun loadConversationRecords(token: String, callback: (Result<List<ConversationRecord>>) -> Unit) = requestAsync(callback) {
        val result = request("GET", "/api/conversations", token = token)
        val items = result.optJSONArray("items") ?: JSONArray()
        (0 until items.length()).mapNotNull { index -> items.optJSONObject(index) }.map { item ->
            val messagesArray = item.optJSONArray("messages") ?: JSONArray()
            // Deleted-for-user messages are dropped. Retracted ones stay in place but lose their
            // text and quote.
            val messages = (0 until messagesArray.length()).mapNotNull { index ->
                messagesArray.optJSONObject(index)
            }.filterNot { it.optBoolean("deletedForUser") }.map { message ->
                val retracted = message.optBoolean("retracted") || message.optString("retractedAt").isNotBlank()
                ConversationRecordMessage(
                    id = message.optString("id"),
                    role = message.optString("role"),
                    text = if (retracted) "" else message.optString("text"),
                    createdAt = message.optString("createdAt"),
                    retracted = retracted,
                    quoteText = if (retracted) "" else message.optString("quoteText")
                )
            }
            ConversationRecord(
                id = item.optString("id"),
                title = item.optString("title").ifBlank { messages.firstOrNull { it.role == "user" && !it.retracted }?.text?.take(64) ?: "情感调解" },
                status = item.optString("status", "ai"),
                createdAt = item.optString("createdAt"),
                updatedAt = item.optString("updatedAt"),
                messages = messages,
                completedSummary = item.optString("completedSummary")
            )
        }.sortedByDescending { it.updatedAt.ifBlank { it.createdAt } }
    }

    fun createConversation(token: String, title: String = "", callback: (Result<String>) -> Unit) = requestAsync(callback) {
        // getString throws when "id" is absent, so the call fails instead of yielding an empty ID.
        request("POST", "/api/conversations", JSONObject().apply { if (title.isNotBlank()) put("title", title) }, token).getString("id")
    }

    fun deleteConversation(token: String, id: String, callback: (Result<Unit>) -> Unit) = requestAsync(callback) { request("DELETE", "/api/conversations/$id", token = token); Unit }

    /**
     * The body carries either the reply-to message ID or the trimmed email, never both. A
     * non-blank replyToMessageId wins even when an email is also set.
     */
    private fun relayRecipientBody(recipient: RelayRecipient) = JSONObject().apply { if (recipient.replyToMessageId.isNotBlank()) put("replyToMessageId", recipient.replyToMessageId) else put("recipientEmail", recipient.recipientEmail.trim()) }

    fun validateRelayRecipient(
        token: String,
        recipient: RelayRecipient,
        callback: (Result<RelayRecipient>) -> Unit
    ) = requestAsync(callback) {
        val raw = request("POST", "/api/relay/recipient", relayRecipientBody(recipient), token)
        val validated = RelayRecipient(
            recipientEmail = raw.optString("recipientEmail"),
            peerName = raw.optString("peerName"),
            replyToMessageId = raw.optString("replyToMessageId"),
            peerRegistered = if (raw.has("registered")) raw.optBoolean("registered") else null,
            deliveryChannels = relayChannels(raw)
        )
        // For a reply, only the echoed message ID is checked. For a new recipient, the returned
        // email must pass the format check and normalize to the same address that was sent. Any
        // mismatch fails the call instead of relaying to someone else.
        if (recipient.replyToMessageId.isNotBlank()) {
            if (validated.replyToMessageId != recipient.replyToMessageId) error("回复对象核对失败，请重新打开收到的消息")
        } else if (messageRelayRecipientEmailError(validated.recipientEmail).isNotEmpty() || messageRelayNormalizedEmail(validated.recipientEmail) != messageRelayNormalizedEmail(recipient.recipientEmail)) error("收件人核对失败，请重新检查邮箱")
        validated
    }

    /**
     * Only "platform" and "email" survive, without duplicates, and a missing array gives an empty
     * list. For example, ["email","sms","email"] becomes ["email"].
     */
    private fun relayChannels(result: JSONObject) = result.optJSONArray("deliveryChannels")?.let { array ->
        (0 until array.length()).mapNotNull { array.optString(it).takeIf { value -> value == "platform" || value == "email" } }.distinct()
    }.orEmpty()

}
