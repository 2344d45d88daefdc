/*
 * Keeps the app's local state in one private SharedPreferences file: agreement and settings flags,
 * the login session, and per-account chat history, conversation id, chat-open time and shown
 * reminder ids. Per-account keys are built from sessionIdentifier(), so they follow whichever
 * identifier saveSession last stored. The session token and chat text are written through
 * LocalDataCipher.encrypted and read back through sensitiveValue, which passes the same key name.
 * pushTransferToBackend reads the backend URL, identifier and token from this store and posts them
 * on a background thread.
 */
package com.quaravel.knowpal

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class KnowPalStore(context: Context) {
    private val prefs = context.getSharedPreferences("knowpal_store", Context.MODE_PRIVATE)

    fun isAgreementAccepted(): Boolean = prefs.getBoolean(KEY_AGREEMENT, false)

    fun markAgreementAccepted() {
        prefs.edit().putBoolean(KEY_AGREEMENT, true).apply()
    }

    /**
     * Both the flag and a non-blank token are required, so saveSession called with its default
     * empty token leaves this false. Reading the token can also rewrite or remove the stored
     * value, as sensitiveValue does.
     */
    fun hasSession(): Boolean = prefs.getBoolean(KEY_SESSION, false) && sessionToken().isNotBlank()

    /**
     * Uses commit rather than apply, so the session is written before the call returns and
     * per-account keys computed right after see the new identifier.
     */
    fun saveSession(identifier: String, token: String = "") {
        prefs.edit()
            .putBoolean(KEY_SESSION, true)
            .putString(KEY_IDENTIFIER, identifier)
            .putString(KEY_SESSION_TOKEN, LocalDataCipher.encrypted(token, KEY_SESSION_TOKEN))
            .commit()
    }

    fun clearSession() {
        prefs.edit().remove(KEY_SESSION).remove(KEY_IDENTIFIER).remove(KEY_SESSION_TOKEN).apply()
    }

    /**
     * Only the current identifier's chat, chat-open, conversation and reminder keys are removed,
     * together with the assessment score and invite; the session itself stays.
     */
    fun clearBusinessCache() {
        prefs.edit()
            .remove(chatKey())
            .remove(chatOpenKey())
            .remove(conversationKey())
            .remove(notificationKey())
            .remove(KEY_ASSESSMENT_SCORE)
            .remove(KEY_ASSESSMENT_INVITE)
            .commit()
    }

    /**
     * The per-account keys must be removed before clearSession, because once the identifier is
     * gone sessionIdentifier() returns the default and the derived keys would name another
     * account's entries.
     */
    fun clearAccountData() {
        prefs.edit()
            .remove(chatKey())
            .remove(chatOpenKey())
            .remove(conversationKey())
            .remove(notificationKey())
            .commit()
        clearSession()
    }

    fun sessionIdentifier(): String {
        // Without a stored identifier every caller gets this same default, so all such sessions
        // share one set of per-account keys.
        return prefs.getString(KEY_IDENTIFIER, "知伴用户") ?: "知伴用户"
    }

    fun sessionToken(): String {
        return sensitiveValue(KEY_SESSION_TOKEN)
    }

    /**
     * The stored value is trimmed; a blank value, or one specific stored value, falls back to the
     * built-in default URL.
     */
    fun backendUrl(): String {
        return prefs
            .getString(KEY_BACKEND_URL, "")
            ?.trim()
            .orEmpty()
            .takeUnless { it.isBlank() || it == "http://192.168.1.187:8080" } ?: "https://knowpal.example"
    }

    fun notificationsEnabled(): Boolean {
        return prefs.getBoolean(KEY_NOTIFICATIONS, true)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply()
    }

    fun shownMessageReminderIds(): Set<String> =
        runCatching {
            // Malformed JSON yields an empty set through getOrDefault, and blank entries are
            // skipped.
            val array = JSONArray(prefs.getString(notificationKey(), "[]"))
            buildSet {
                for (index in 0 until array.length()) {
                    val id = array.optString(index)
                    if (id.isNotBlank()) add(id)
                }
            }
        }.getOrDefault(emptySet())

    fun saveShownMessageReminderIds(ids: Set<String>) {
        val array = JSONArray()
        // At most 5000 ids are kept, the last ones in the set's iteration order, so an
        // insertion-ordered set loses its oldest ids first.
        ids.toList().takeLast(5000).forEach {
            array.put(it)
        }
        prefs.edit().putString(notificationKey(), array.toString()).apply()
    }

    fun researchEnabled(): Boolean {
        return prefs.getBoolean(KEY_RESEARCH, false)
    }

    fun setResearchEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_RESEARCH, enabled).apply()
    }

    fun clearChat() {
        prefs.edit().remove(chatKey()).apply()
    }

    fun shouldShowChatCheckIn(now: Long = System.currentTimeMillis()): Boolean {
        val lastOpen = prefs.getLong(chatOpenKey(), 0L)
        // A stored time of 0 means the chat was never opened and gives false. The threshold is
        // 21,600,000 ms: opened at 10:00 and checked at 16:00 gives true, while 15:59 gives false.
        return lastOpen > 0L && now - lastOpen >= 6 * 60 * 60 * 1000L
    }

    fun markChatOpened(now: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(chatOpenKey(), now).apply()
    }

    fun conversationId(): String {
        return prefs.getString(conversationKey(), "") ?: ""
    }

    fun saveConversationId(conversationId: String) {
        prefs.edit().putString(conversationKey(), conversationId).apply()
    }

    // One message per line; fields are Base64-encoded and joined by the record separator.
    fun saveChat(messages: List<StoredChatMessage>) {
        // loadChat reads fields by position, so new fields must go at the end. Base64 with NO_WRAP
        // keeps newlines and separator characters inside the text from splitting lines or fields.
        val raw = messages.joinToString("\n") { message ->
            listOf(
                message.text,
                message.role,
                message.tags.joinToString("\u001F"),
                message.quickReplies.joinToString("\u001F"),
                message.id,
                message.source,
                message.retracted.toString(),
                message.feedback,
                message.quotedText,
            ).joinToString("\u001E") { encode(it) }
        }
        prefs.edit().putString(chatKey(), LocalDataCipher.encrypted(raw, chatKey())).apply()
    }

    fun loadChat(): List<StoredChatMessage> {
        val raw = sensitiveValue(chatKey())
        if (raw.isBlank()) return emptyList()
        return raw.lineSequence().mapNotNull { line ->
            val parts = line.split("\u001E")
            // Lines with fewer than four fields are dropped. Fields 4 to 8 are optional, and a
            // missing one becomes an empty string or false.
            if (parts.size < 4) return@mapNotNull null
            StoredChatMessage(
                text = decode(parts[0]),
                role = decode(parts[1]),
                tags = decode(parts[2]).split("\u001F").filter { it.isNotBlank() },
                quickReplies = decode(parts[3]).split("\u001F").filter { it.isNotBlank() },
                id = parts.getOrNull(4)?.let(::decode).orEmpty(),
                source = parts.getOrNull(5)?.let(::decode).orEmpty(),
                retracted = parts.getOrNull(6)?.let(::decode)?.toBoolean() ?: false,
                feedback = parts.getOrNull(7)?.let(::decode).orEmpty(),
                quotedText = parts.getOrNull(8)?.let(::decode).orEmpty(),
            )
        }.toList()
    }

    fun enqueueTransfer(reason: String) {
        prefs
            .edit()
            .putString(KEY_TRANSFER_REASON, reason)
            .putLong(KEY_TRANSFER_TIME, System.currentTimeMillis())
            .apply()
    }

    fun startAssessment(mode: Int) {
        prefs
            .edit()
            .putInt(KEY_ASSESSMENT_MODE, mode)
            .putLong(KEY_ASSESSMENT_TIME, System.currentTimeMillis())
            .apply()
    }

    fun saveAssessmentResult(score: Int) {
        prefs.edit().putInt(KEY_ASSESSMENT_SCORE, score).apply()
    }

    fun createAssessmentInvite(): String {
        // The code is "ZB-" followed by a number from 100000 to 999999 inclusive, for example
        // "ZB-482913", and it replaces any earlier invite.
        val invite = "ZB-${(100000..999999).random()}"
        prefs.edit().putString(KEY_ASSESSMENT_INVITE, invite).apply()
        return invite
    }

    fun pushTransferToBackend(reason: String) {
        // The request runs on a new thread and runCatching swallows every failure, so the caller
        // never learns whether it was delivered.
        Thread {
            runCatching {
                val url = URL("${backendUrl().trimEnd('/')}/api/transfer")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // Each of the connect and read timeouts is 1500 ms.
                connection.connectTimeout = 1500
                connection.readTimeout = 1500
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The Authorization header is sent only when a non-blank token is stored.
                sessionToken().takeIf { it.isNotBlank() }?.let { token ->
                    connection.setRequestProperty("Authorization", "Bearer $token")
                }
                val body = JSONObject().put("userId", sessionIdentifier()).put("reason", reason)
                connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
                // Opening the input stream makes the request complete. For an HTTP error status it
                // throws, and runCatching catches that.
                connection.inputStream.close()
                connection.disconnect()
            }
        }.start()
    }

    fun mediatorWebUrl(): String {
        return prefs.getString(KEY_MEDIATOR_URL, "https://knowpal.example/mediator.html")
            ?: "https://knowpal.example/mediator.html"
    }

    private fun encode(value: String): String =
        Base64.encodeToString(value.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

    /**
     * Invalid Base64 decodes to an empty string instead of failing the whole chat load.
     */
    private fun decode(value: String): String =
        runCatching { String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8) }.getOrDefault("")

    // Decrypts a stored value, re-saving legacy plain values encrypted; unreadable values are dropped.
    private fun sensitiveValue(key: String): String {
        val stored = prefs.getString(key, "").orEmpty()
        // A missing or blank value returns early, so nothing is decrypted or rewritten.
        if (stored.isBlank()) return ""
        return runCatching {
            val value = LocalDataCipher.decrypted(stored, key)
            if (!LocalDataCipher.isEncrypted(stored)) {
                prefs.edit().putString(key, LocalDataCipher.encrypted(value, key)).commit()
            }
            value
        }.getOrElse {
            prefs.edit().remove(key).commit()
            ""
        }
    }

    /**
     * The chat, chat-open and conversation keys append the exact identifier in Base64, so any
     * difference in case or spacing gives separate entries.
     */
    private fun chatKey(): String =
        "$KEY_CHAT_PREFIX${Base64.encodeToString(sessionIdentifier().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)}"

    private fun chatOpenKey(): String =
        "$KEY_CHAT_OPEN_PREFIX${Base64.encodeToString(sessionIdentifier().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)}"

    private fun conversationKey(): String =
        "$KEY_CONVERSATION_PREFIX${Base64.encodeToString(sessionIdentifier().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)}"

    /**
     * The reminder key uses the SHA-256 hex of the trimmed, lowercased identifier, so " Alice" and
     * "alice" share reminder ids but not chat history.
     */
    private fun notificationKey(): String =
        "message_reminders_" + MessageDigest.getInstance("SHA-256")
            .digest(sessionIdentifier().trim().lowercase(Locale.ROOT).toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Changing any of these strings leaves data already stored under the old key unread.
     */
    private companion object {
        const val KEY_AGREEMENT = "agreement_accepted"
        const val KEY_SESSION = "session_active"
        const val KEY_IDENTIFIER = "session_identifier"
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_CHAT_PREFIX = "chat_messages_"
        const val KEY_CHAT_OPEN_PREFIX = "chat_opened_"
        const val KEY_CONVERSATION_PREFIX = "conversation_id_"
        const val KEY_MEDIATOR_URL = "mediator_web_url"
        const val KEY_BACKEND_URL = "backend_url"
        const val KEY_NOTIFICATIONS = "notifications_enabled"
        const val KEY_RESEARCH = "research_enabled"
        const val KEY_TRANSFER_REASON = "last_transfer_reason"
        const val KEY_TRANSFER_TIME = "last_transfer_time"
        const val KEY_ASSESSMENT_MODE = "assessment_mode"
        const val KEY_ASSESSMENT_TIME = "assessment_time"
        const val KEY_ASSESSMENT_SCORE = "assessment_score"
        const val KEY_ASSESSMENT_INVITE = "assessment_invite"
    }

}
