package com.quaravel.knowpal

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicLong

internal class BackendClient(
    baseUrl: String
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val requestGeneration = AtomicLong(0L)
    private val baseUrl = baseUrl

    internal fun completeAssessmentRequest(token: String, sessionId: String, step: Int, answers: Map<Int, Int>, facts: Map<String, Any?>): BackendAssessmentSession {
        // From step 2 on, the answers go straight to finalize. Earlier steps post answers and
        // facts, then finalize and fetch the report only if the caller owns the session.
        return if (step >= 2) {
            // JSON object keys must be strings, so answer ids are stringified, e.g. {3: 1} becomes
            // {"3": 1}.
            val answerJson = JSONObject(answers.mapKeys { (key, _) -> key.toString() })
            parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/finalize", JSONObject().put("answers", answerJson), token))
        } else {
            val answerJson = JSONObject(answers.mapKeys { (key, _) -> key.toString() })
            val factsJson = JSONObject(facts)
            request("POST", "/api/assessment/sessions/$sessionId/answers", JSONObject()
                .put("answers", answerJson)
                .put("facts", factsJson), token)
            val status = parseAssessmentSession(request("GET", "/api/assessment/sessions/$sessionId", null, token))
            // A non-owner gets the current session status back, and finalize and report are never
            // called for them.
            if (!status.isOwner) {
                status
            } else {
                request("POST", "/api/assessment/sessions/$sessionId/finalize", JSONObject(), token)
                parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/report", JSONObject(), token))
            }
        }
    }

    fun respond(token: String, userId: String, text: String, dialogueMode: String = "listen", callback: (Result<BackendAgentReply>) -> Unit) {
        requestAsync(callback) {
            val payload = request("POST", "/api/agent/respond", JSONObject()
                .put("userId", userId)
                .put("text", text)
                .put("dialogueMode", dialogueMode), token)
            val usage = payload.optJSONObject("usage") ?: JSONObject()
            // The reply field always holds this top-level value. The replies list falls back to it
            // only when every entry is missing or blank.
            val fallbackReply = payload.optString("reply", "我会陪你继续梳理这件事。")
            val responses = mutableListOf<String>()
            val array = payload.optJSONArray("replies")
            if (array != null) {
                for (index in 0 until array.length()) {
                    array.optString(index).takeIf { it.isNotBlank() }?.let(responses::add)
                }
            }
            if (responses.isEmpty()) {
                responses.add(fallbackReply)
            }
            // Crisis gets one "<scene> · 情绪线索" entry only for a non-blank scene. Usage prefers
            // userUsed, then used, then 0, with a default limit of 30000.
            BackendAgentReply(
                reply = fallbackReply,
                replies = responses,
                crisis = payload.optString("scene").takeIf { it.isNotBlank() }
                    ?.let { listOf("${payload.optString("scene")} · 情绪线索") }
                    ?: emptyList(),
                transfer = payload.optBoolean("transfer", false),
                professionalIntervention = payload.optBoolean("professionalIntervention", false),
                scene = payload.optString("scene", "未分类"),
                usage = BackendUsage(
                    used = usage.optInt("userUsed", usage.optInt("used", 0)),
                    limit = usage.optInt("limit", 30000)
                ),
                conversationId = payload.optString("conversationId"),
                userMessageId = payload.optString("userMessageId"),
                aiMessageId = payload.optString("aiMessageId")
            )
        }
    }

    fun respondStream(
        token: String,
        userId: String,
        text: String,
        requestId: String = "",
        quoteMessageId: String = "",
        quoteText: String = "",
        dialogueMode: String = "listen",
        conversationId: String = "",
        onThinking: () -> Unit,
        onDelta: (String) -> Unit,
        onReplace: (String) -> Unit,
        callback: (Result<BackendAgentReply>) -> Unit
    ) {
        // Captured before the worker starts. Every main-thread callback below fires only while the
        // counter still equals this value.
        val generation = requestGeneration.get()
        Thread {
            var result: Result<BackendAgentReply>? = null
            var attempt = 0
            // One retry after a failed attempt; the UI is told to drop partial text before it
            while (result == null) {
                val outcome = runCatching {
                    val connection = URL("${baseUrl.trimEnd('/')}/api/agent/respond/stream").openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "POST"
                        connection.connectTimeout = 10000
                        // This is a per-read timeout, so it allows a long silent gap between
                        // events rather than capping the whole stream.
                        connection.readTimeout = 150000
                        connection.doOutput = true
                        connection.setRequestProperty("Accept", "text/event-stream")
                        connection.setRequestProperty("Cache-Control", "no-cache")
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        if (token.isNotBlank()) {
                            connection.setRequestProperty("Authorization", "Bearer $token")
                        }
                        val body = JSONObject()
                            .put("userId", userId)
                            .put("text", text)
                        // Optional fields are sent only when non-blank, so empty strings never
                        // reach the server.
                        if (requestId.isNotBlank()) body.put("requestId", requestId)
                        body.put("dialogueMode", dialogueMode)
                        if (conversationId.isNotBlank()) body.put("conversationId", conversationId)
                        if (quoteMessageId.isNotBlank()) body.put("quoteMessageId", quoteMessageId)
                        if (quoteText.isNotBlank()) {
                            body.put("quoteText", quoteText)
                        }
                        connection.outputStream.use { stream ->
                            stream.write(body.toString().toByteArray(StandardCharsets.UTF_8))
                        }
                        val statusCode = connection.responseCode
                        // A non-2xx response uses the body's "error" field as the message. An
                        // unreadable or non-JSON body falls back to the status-code text.
                        if (statusCode !in 200..299) {
                            val text = connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                            val error = runCatching { JSONObject(text ?: "").optString("error") }.getOrDefault("")
                            throw IllegalStateException(error.ifBlank { "流式请求失败（$statusCode）" })
                        }
                        BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8)).use { reader ->
                            var eventName = ""
                            var finalReply: BackendAgentReply? = null
                            // The event name stays set until a blank line resets it. A data line
                            // that is not valid JSON throws and fails this attempt.
                            reader.lineSequence().forEach { line ->
                                when {
                                    line.startsWith("event:") -> eventName = line.substringAfter(':').trim()
                                    line.startsWith("data:") -> {
                                        val data = JSONObject(line.substringAfter(':').trim())
                                        when (eventName) {
                                            "delta" -> {
                                                val text = data.optString("text")
                                                // Empty deltas are dropped before posting to the
                                                // main thread.
                                                if (text.isNotEmpty()) mainHandler.post {
                                                    if (requestGeneration.get() == generation) onDelta(text)
                                                }
                                            }
                                            "replace" -> mainHandler.post {
                                                if (requestGeneration.get() == generation) onReplace(data.optString("text"))
                                            }
                                            "done" -> finalReply = parseAgentReply(data)
                                            "thinking" -> mainHandler.post {
                                                if (requestGeneration.get() == generation) onThinking()
                                            }
                                            "error" -> throw IllegalStateException(
                                                data.optString("message").ifBlank { data.optString("error", "AI 回复失败") }
                                            )
                                        }
                                    }
                                    line.isBlank() -> eventName = ""
                                }
                            }
                            // A stream that ends without a done event counts as a failure.
                            return@use finalReply ?: throw IllegalStateException("AI 流式回复未正常完成")
                        }
                    } finally {
                        // This runs for every attempt, including ones that threw, so a retry
                        // always opens a fresh connection.
                        connection.disconnect()
                    }
                }
                if (!outcome.isSuccess && attempt < 1) {
                    attempt++
                    mainHandler.post {
                        if (requestGeneration.get() == generation) onReplace("")
                    }
                    continue
                }
                // Success or the second failure ends the loop. The callback receives exactly one
                // result.
                result = outcome
            }
            mainHandler.post {
                if (requestGeneration.get() == generation) result?.let(callback)
            }
        }.start()
    }
}
