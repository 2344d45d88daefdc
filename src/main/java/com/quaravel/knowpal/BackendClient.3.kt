package com.quaravel.knowpal

import android.os.Handler
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class BackendClient(
    private val baseUrl: String,
    private val mainHandler: Handler,
    private val requestGeneration: AtomicLong,
) {
    fun submitExperienceFeedback(
        token: String,
        target: ExperienceTarget,
        score: Int,
        researchConsent: Boolean,
        researchPreviewToken: String?,
        callback: (Result<ExperienceFeedbackEntry>) -> Unit,
    ) {
        requestAsync(callback) {
            val body = JSONObject()
                .put("kind", target.kind.code)
                .put("recordId", target.recordId)
                .put("score", score)
                .put("researchConsent", researchConsent)
            if (researchConsent) {
                // Consent requires a preview token. A null token throws here, before any request
                // is sent.
                body.put("researchPreviewToken", requireNotNull(researchPreviewToken))
            }
            parseExperienceFeedback(request("POST", "/api/experience-feedback", body, token))
                ?: error("反馈响应不完整，请刷新反馈记录")
        }
    }

    fun withdrawExperienceResearch(
        token: String,
        entryId: String,
        callback: (Result<Unit>) -> Unit,
    ) {
        requestAsync(callback) {
            request(
                "DELETE",
                "/api/experience-feedback/${URLEncoder.encode(entryId, StandardCharsets.UTF_8.name())}/research-consent",
                null,
                token,
            )
            // The response body is discarded. Only success or failure matters.
            Unit
        }
    }

    private fun parseExperienceFeedback(json: JSONObject): ExperienceFeedbackEntry? {
        // Returns null for an unknown kind, a blank id or recordId, or a score outside 0..10. A
        // missing score defaults to -1 and so fails the range check. The remaining fields fall
        // back to empty strings.
        val kind = ExperienceKind.entries.firstOrNull { it.code == json.optString("kind") } ?: return null
        val id = json.optString("id").takeIf { it.isNotBlank() } ?: return null
        val recordId = json.optString("recordId").takeIf { it.isNotBlank() } ?: return null
        val score = json.optInt("score", -1).takeIf { it in 0..10 } ?: return null
        return ExperienceFeedbackEntry(
            id = id,
            target = ExperienceTarget(kind, recordId),
            score = score,
            researchState = json.optString("researchState"),
            createdAt = json.optString("createdAt"),
            researchScope = json.optString("researchScope"),
        )
    }

    fun deleteAssessment(
        token: String,
        sessionId: String,
        callback: (Result<Unit>) -> Unit,
    ) {
        requestAsync(callback) {
            request("DELETE", "/api/assessment/sessions/$sessionId", null, token)
            Unit
        }
    }

    fun loadAssessmentHistory(
        token: String,
        callback: (Result<List<BackendAssessmentSession>>) -> Unit,
    ) {
        requestAsync(callback) {
            // A missing "items" array yields an empty list.
            val items = request("GET", "/api/assessment/sessions", null, token).optJSONArray("items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    // Entries that are not JSON objects are skipped.
                    items.optJSONObject(index)?.let { add(parseAssessmentSession(it)) }
                }
            }
        }
    }

    fun observeAssessmentSession(
        token: String,
        sessionId: String,
        onUpdate: (BackendAssessmentSession) -> Unit,
        onError: (Throwable) -> Unit = {},
    ): () -> Unit {
        // Snapshot of the generation. Updates and errors are delivered only while the shared
        // counter still holds this value.
        val generation = requestGeneration.get()
        val cancelled = AtomicBoolean(false)
        var connection: HttpURLConnection? = null
        Thread {
            runCatching {
                // Trimming avoids a double slash when baseUrl ends with "/".
                val url = URL(baseUrl.trimEnd('/') + "/api/assessment/sessions/$sessionId/events")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 5000
                    // A read timeout of zero means no timeout. The stream stays open until the
                    // server closes it or the returned cancel function disconnects it.
                    readTimeout = 0
                    setRequestProperty("Accept", "text/event-stream")
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Authorization", "Bearer $token")
                }
                val stream = connection ?: error("评估同步连接不存在")
                val response = stream.responseCode
                if (response !in 200..299) error("评估同步连接失败（${stream.responseCode}）")
                BufferedReader(InputStreamReader(stream.inputStream, StandardCharsets.UTF_8), 8192).use { reader ->
                    // Server-sent events: "data:" lines accumulate until a blank line ends the event.
                    val data = StringBuilder()
                    reader.lineSequence().forEach { line ->
                        if (cancelled.get()) return@forEach
                        when {
                            line.startsWith("data:") -> data.append(line.removePrefix("data:").trim())
                            // Non-data fields such as "event:" or ":" comment lines are ignored,
                            // as is a blank line with no pending data.
                            line.isNotBlank() || data.isEmpty() -> Unit
                            else -> {
                                // Parsed on the worker thread. A malformed payload throws, which
                                // ends the stream and goes to onError.
                                val json = JSONObject(data.toString())
                                data.setLength(0)
                                mainHandler.post {
                                    // Drop updates after cancellation or once a newer request generation started.
                                    if (!cancelled.get() && generation == requestGeneration.get()) {
                                        onUpdate(parseAssessmentSession(json))
                                    }
                                }
                            }
                        }
                    }
                }
            }.onFailure { failure ->
                mainHandler.post {
                    // Failures after cancellation, including the one caused by disconnecting
                    // mid-read, are not reported.
                    if (!cancelled.get() && generation == requestGeneration.get()) onError(failure)
                }
            }
            // Runs after both a normal end of stream and a failure.
            connection?.disconnect()
        }.start()
        // The caller must invoke this to stop observing. It can run before the connection exists,
        // in which case only the flag stops delivery.
        return {
            cancelled.set(true)
            connection?.disconnect()
        }
    }

    fun saveAssessmentAnswers(
        token: String,
        sessionId: String,
        answers: Map<Int, Int>,
        questions: List<AssessmentQuestion>,
        reviewQuestionId: Int? = null,
        callback: (Result<BackendAssessmentSession>) -> Unit,
    ) {
        requestAsync(callback) {
            val body = JSONObject()
                .put("answers", JSONObject().also { object_ ->
                    answers.forEach { (id, score) -> object_.put(id.toString(), score) }
                })
                .put("questions", assessmentQuestionsJson(questions))
            // Sent as a string, and omitted entirely when null.
            if (reviewQuestionId != null) body.put("reviewQuestionId", reviewQuestionId.toString())
            parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/answers", body, token))
        }
    }

    fun saveAssessmentFacts(
        token: String,
        sessionId: String,
        facts: Map<String, String>,
        callback: (Result<BackendAssessmentSession>) -> Unit,
    ) {
        requestAsync(callback) {
            parseAssessmentSession(
                request(
                    "PUT",
                    "/api/assessment/sessions/$sessionId/facts",
                    JSONObject().put("facts", JSONObject(facts)),
                    token,
                )
            )
        }
    }

    fun requestAdaptiveAssessmentFollowUps(
        token: String,
        sessionId: String,
        answers: Map<Int, Int>,
        questions: List<AssessmentQuestion>,
        callback: (Result<List<AssessmentQuestion>>) -> Unit,
    ) {
        requestAsync(callback) {
            val body = JSONObject()
                .put("answers", JSONObject().also { object_ ->
                    answers.forEach { (id, score) -> object_.put(id.toString(), score) }
                })
                .put("questions", assessmentQuestionsJson(questions))
            val response = request("POST", "/api/assessment/sessions/$sessionId/follow-ups", body, token)
            // A missing "followUps" array yields no follow-up questions.
            parseAssessmentQuestionArray(response.optJSONArray("followUps") ?: JSONArray())
        }
    }

    fun completeAssessment(
        token: String,
        sessionId: String,
        answers: Map<Int, Int>,
        questions: List<AssessmentQuestion>,
        facts: Map<String, String>,
        assessmentVersion: Int = 1,
        callback: (Result<BackendAssessmentSession>) -> Unit,
    ) {
        requestAsync(callback) {
            val body = JSONObject()
                .put("assessmentVersion", assessmentVersion)
                .put("answers", JSONObject().also { object_ ->
                    answers.forEach { (id, score) -> object_.put(id.toString(), score) }
                })
                .put("facts", JSONObject(facts))
            parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/complete", body, token))
        }
    }

}
