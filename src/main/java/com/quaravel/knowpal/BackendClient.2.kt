package com.quaravel.knowpal

import org.json.JSONArray
import org.json.JSONObject

class BackendClient {

    fun loadAssessmentSafetyQuestions(
        token: String,
        callback: (Result<List<BackendAssessmentSafetyQuestion>>) -> Unit,
    ) = requestAsync(callback) {
        val items = request("GET", "/api/assessment/safety-questions", null, token).optJSONArray("items") ?: JSONArray()
        buildList {
            for (index in 0 until items.length()) {
                // Non-object entries are skipped rather than failing the whole list.
                val item = items.optJSONObject(index) ?: continue
                val options = item.optJSONArray("options") ?: JSONArray()
                // Labels and values are built index by index, and a non-object option yields "" in
                // both, so position i in labels always matches position i in values.
                val labels = buildList { repeat(options.length()) { add(options.optJSONObject(it)?.optString("label").orEmpty()) } }
                val values = buildList { repeat(options.length()) { add(options.optJSONObject(it)?.optString("code").orEmpty()) } }
                // A question needs a non-blank id and title and at least two options; others are
                // silently left out.
                if (item.optString("id").isNotBlank() && item.optString("title").isNotBlank() && labels.size >= 2) {
                    add(BackendAssessmentSafetyQuestion(item.optString("id"), item.optString("title"), labels, values))
                }
            }
        }
    }

    fun submitAssessmentConsent(
        token: String,
        sessionId: String,
        callback: (Result<Unit>) -> Unit,
    ) = requestAsync(callback) {
        val payload = JSONObject()
        // A fixed policy version goes with every consent, and all four consent types are always
        // marked accepted.
        payload.put("policyVersion", "2026-08-18")
        payload.put("items", JSONArray().apply {
            listOf("ASSESSMENT", "AI", "SENSITIVE_DATA", "JOINT_REPORT").forEach { type ->
                put(JSONObject().put("type", type).put("accepted", true))
            }
        })
        request("POST", "/api/assessment/sessions/$sessionId/consent", payload, token)
        Unit
    }

    fun submitAssessmentSafety(
        token: String,
        sessionId: String,
        answers: Map<String, String>,
        callback: (Result<BackendAssessmentSafetyResult>) -> Unit,
    ) = requestAsync(callback) {
        val payload = JSONObject()
        payload.put("answers", JSONObject().apply { answers.forEach { (key, value) -> put(key, value) } })
        val response = request("POST", "/api/assessment/sessions/$sessionId/safety", payload, token)
        val modes = response.optJSONArray("allowedModes") ?: JSONArray()
        BackendAssessmentSafetyResult(
            riskLevel = response.optString("riskLevel", "UNKNOWN"),
            hardTriggered = response.optBoolean("hardTriggered", false),
            allowedModes = buildList { repeat(modes.length()) { add(modes.optInt(it)) } },
        )
    }

    fun pauseAssessment(token: String, sessionId: String, callback: (Result<Unit>) -> Unit) =
        requestAsync(callback) { request("POST", "/api/assessment/sessions/$sessionId/pause", JSONObject(), token); Unit }

    fun acceptAssessmentInvite(token: String, sessionId: String, callback: (Result<BackendAssessmentSession>) -> Unit) =
        requestAsync(callback) { parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/invite/accept", JSONObject(), token)) }

    fun cancelAssessmentInvite(token: String, sessionId: String, callback: (Result<Unit>) -> Unit) =
        requestAsync(callback) { request("POST", "/api/assessment/sessions/$sessionId/invite/cancel", JSONObject(), token); Unit }

    /** Creates a session unless one is given, then submits consent, safety answers and orientation. */
    fun prepareAssessment(
        token: String,
        mode: Int,
        inviteEmail: String,
        inviteValidHours: Int,
        orientation: Map<Int, String>,
        safety: Map<String, String>,
        existingSessionId: String = "",
        callback: (Result<BackendAssessmentSession>) -> Unit,
    ) = requestAsync(callback) {
        // A whitespace-only id also counts as absent and creates a new session.
        val sessionId = if (existingSessionId.isBlank()) {
            // Its response is discarded; only the session creation below yields the id.
            request("POST", "/api/assessment/questions", JSONObject(), token)
            val payload = JSONObject()
            payload.put("mode", mode)
            payload.put("inviteEmail", inviteEmail)
            payload.put("inviteValidHours", inviteValidHours)
            payload.put("assessmentVersion", 2)
            // JSON keys must be strings, so {1: "A"} is sent as {"1": "A"}.
            payload.put("orientation", JSONObject().apply { orientation.forEach { (key, value) -> put(key.toString(), value) } })
            // getString throws when "id" is absent, so a response without an id fails the flow
            // instead of using a blank id.
            request("POST", "/api/assessment/sessions", payload, token).getString("id")
        } else {
            existingSessionId
        }
        // This path sends a single accepted flag, not the four typed items that
        // submitAssessmentConsent sends.
        request(
            "POST",
            "/api/assessment/sessions/$sessionId/consent",
            JSONObject().put("accepted", true),
            token,
        )
        val safetyResponse = request(
            "POST",
            "/api/assessment/sessions/$sessionId/safety",
            JSONObject().put("answers", JSONObject(safety)),
            token,
        )
        val safetySession = safetyResponse.optJSONObject("session")
        // A hard safety trigger that already completed a version 2 session ends the flow here, so
        // orientation facts are never uploaded for it.
        if (
            safetyResponse.optBoolean("hardTriggered") &&
            safetySession != null &&
            safetySession.optInt("assessmentVersion") == 2 &&
            safetySession.optString("status") == "COMPLETED"
        ) {
            return@requestAsync parseAssessmentSession(safetySession)
        }
        request(
            "PUT",
            "/api/assessment/sessions/$sessionId/facts",
            JSONObject().put("orientation", JSONObject().apply {
                orientation.forEach { (key, value) -> put(key.toString(), value) }
            }),
            token,
        )
        // Re-fetched so the result reflects consent, safety and facts together.
        parseAssessmentSession(request("GET", "/api/assessment/sessions/$sessionId", null, token))
    }

    fun loadAssessmentSession(token: String, sessionId: String, callback: (Result<BackendAssessmentSession>) -> Unit) {
        requestAsync(callback) { parseAssessmentSession(request("GET", "/api/assessment/sessions/$sessionId", null, token)) }
    }

    fun resumeAssessment(token: String, sessionId: String, callback: (Result<BackendAssessmentSession>) -> Unit) {
        requestAsync(callback) { parseAssessmentSession(request("GET", "/api/assessment/sessions/$sessionId/resume", null, token)) }
    }

    fun createAssessmentSession(
        token: String,
        mode: Int,
        inviteEmail: String,
        inviteValidHours: Int = 48,
        orientation: Map<Int, String> = emptyMap(),
        callback: (Result<BackendAssessmentSession>) -> Unit,
    ) {
        requestAsync(callback) {
            parseAssessmentSession(
                request(
                    "POST",
                    "/api/assessment/sessions",
                    JSONObject().apply {
                        put("category", "divorce")
                        put("mode", mode)
                        put("inviteEmail", inviteEmail)
                        put("inviteValidHours", inviteValidHours)
                        put("orientation", JSONObject().apply {
                            orientation.forEach { (key, value) -> put(key.toString(), value) }
                        })
                    },
                    token,
                ),
            )
        }
    }

    fun eraseAccountData(token: String, password: String, callback: (Result<BackendUser>) -> Unit) {
        requestAsync(callback) {
            parseUser(
                request(
                    "POST",
                    "/api/user/data/erase",
                    JSONObject().put("password", password).put("confirmation", "ERASE"),
                    token,
                ),
            )
        }
    }

    fun setResearchConsent(token: String, chat: Boolean, assessment: Boolean, callback: (Result<BackendUser>) -> Unit) {
        requestAsync(callback) {
            parseUser(
                request(
                    "PUT",
                    "/api/user/research-consent",
                    JSONObject().put("chat", chat).put("assessment", assessment),
                    token,
                ),
            )
        }
    }

    fun submitFeedback(
        token: String,
        answers: Map<String, String>,
        issues: List<String>,
        callback: (Result<Int>) -> Unit,
    ) {
        requestAsync(callback) {
            request(
                "POST",
                "/api/feedback",
                JSONObject(answers).put("issues", JSONArray(issues)),
                token,
            ).optInt("bonusTokens", 0)
        }
    }

    fun loadExperienceFeedback(token: String, callback: (Result<List<ExperienceFeedbackEntry>>) -> Unit) {
        requestAsync(callback) {
            val items = request("GET", "/api/experience-feedback", null, token).optJSONArray("items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    // Entries that parseExperienceFeedback rejects with null are skipped.
                    parseExperienceFeedback(item)?.let(::add)
                }
            }
        }
    }

    fun loadExperienceResearchPreview(
        token: String,
        target: ExperienceTarget,
        callback: (Result<ResearchPreview>) -> Unit,
    ) {
        requestAsync(callback) {
            val response = request(
                "POST",
                "/api/experience-feedback/research-preview",
                JSONObject().put("kind", target.kind.code).put("recordId", target.recordId),
                token,
            )
            val previewToken = response.optString("previewToken")
            val items = response.optJSONArray("sections") ?: JSONArray()
            val sections = buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val label = item.optString("label")
                    val text = item.optString("text")
                    if (label.isNotBlank() && text.isNotBlank()) add(ResearchPreviewSection(label, text))
                }
            }
            // Any section dropped above, whether not an object or blank in label or text, fails
            // the whole preview, as does a missing token or an empty list. A partial sample is
            // never returned, and the message reaches the callback as a failure.
            check(
                previewToken.isNotBlank() &&
                    sections.isNotEmpty() &&
                    sections.size == items.length(),
            ) { "未能完整显示样本，请重新查看" }
            ResearchPreview(previewToken, sections)
        }
    }

}
