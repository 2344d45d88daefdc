/*
 * Wraps the app's backend HTTP API. Most public methods build a JSON body, run a blocking
 * `request` call on one of two single-worker executors, parse the JSON reply into app model
 * objects and post a `Result` back on the main thread. The `requestGeneration` counter is read
 * when each call is queued and checked again before delivery, so `cancelPendingRequests` drops
 * queued work and late results together. `respondStream` and `observeAssessmentSession` run on
 * their own threads and read server-sent event streams; they use the same generation check for
 * their callbacks. Errors from `request` become `BackendHttpException` carrying a user-facing
 * Chinese message chosen by the server's error code.
 */
package com.quaravel.knowpal

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connect timeout used by `request` and by the assessment event stream; `respondStream` sets its
 * own 10 s connect timeout instead.
 */
private const val CONNECTION_TIMEOUT_MS = 5_000

/**
 * Every path is appended to `baseUrl` after trailing slashes are trimmed, so a base ending in '/'
 * and a path starting with '/' join with a single slash.
 */
class BackendClient(private val baseUrl: String) {
    /**
     * All result callbacks in this class are posted through this handler, so UI code in callbacks
     * runs on the main thread even though the work runs on background threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Core size 0, max 1 and an unbounded queue give at most one worker thread: general requests
     * run one at a time in submit order. The idle thread exits after 30 s. A long call such as
     * `guestRespond` (150 s read timeout) therefore delays every general request queued after it.
     */
    private val requests = ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue())
    // 请求代号；回调只在代号未变时执行，旧请求的晚到回调被丢弃。
    private val requestGeneration = AtomicLong(0)
    /**
     * Same single-worker shape as `requests`, but only the inbox methods use it. Inbox loads and
     * mark-read calls therefore do not wait behind long general requests. Both executors are
     * guarded by the same generation counter.
     */
    private val inboxRequests = ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue())

    /**
     * The generation is bumped before the queues are cleared. A task already running keeps going
     * and its HTTP call completes, but its result fails the generation check and is never
     * delivered. Cleared tasks never run. Threads started by `endGuestExperience` and `logout` are
     * not affected.
     */
    fun cancelPendingRequests() {
        requestGeneration.incrementAndGet()
        requests.queue.clear()
        inboxRequests.queue.clear()
    }

    /**
     * Meant as the last call. After `shutdownNow`, further `requestAsync` or `inboxRequestAsync`
     * calls are rejected by the executors; with the default handler they throw
     * `RejectedExecutionException` to the caller. Streaming threads are not stopped here, but
     * their callbacks are dropped because the generation changed.
     */
    fun close() {
        cancelPendingRequests()
        requests.shutdownNow()
        inboxRequests.shutdownNow()
    }

    /**
     * Fetches the inbox on the inbox executor. Entries that are not objects, have a blank id or
     * have a kind other than "relay" or "assessment_invite" are skipped silently. An unknown kind
     * therefore hides a message rather than failing the whole load.
     */
    fun loadInbox(token: String, callback: (Result<BackendInboxPage>) -> Unit) {
        inboxRequestAsync(callback) {
            val json = request("GET", "/api/messages", token = token, readTimeoutMs = 10_000)
            // `request` wraps a top-level JSON array under "items", so this works whether the
            // server returns `{items:[...]}` or a bare array.
            val array = json.optJSONArray("items") ?: JSONArray()
            val items = buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    if (item.optString("id").isBlank()) continue
                    // Works as an allow-list. For example, a "system" entry is dropped even when
                    // every other field is valid.
                    if (item.optString("kind") !in setOf("relay", "assessment_invite")) continue
                    // A JSON null readAt means unread; optString would turn it into the text "null".
                    val readAt = if (item.isNull("readAt")) "" else item.optString("readAt")
                    // `attentionRequired` falls back to "unread and actionable" when the server
                    // omits it. Example: readAt null and actionAvailable true gives true; readAt
                    // set gives false whatever actionAvailable is.
                    add(
                        AppInboxMessage(
                            id = item.getString("id"),
                            kind = item.getString("kind"),
                            title = item.optString("title"),
                            summary = item.optString("summary"),
                            createdAt = item.optString("createdAt"),
                            readAt = readAt,
                            actionAvailable = item.optBoolean("actionAvailable", false),
                            actionLabel = item.optString("actionLabel"),
                            relayMessageId = item.optString("relayMessageId"),
                            assessmentSessionId = item.optString("assessmentSessionId"),
                            inviteCode = item.optString("inviteCode"),
                            status = item.optString("status"),
                            expiresAt = item.optString("expiresAt"),
                            attentionRequired = item.optBoolean(
                                "attentionRequired",
                                readAt.isBlank() && item.optBoolean("actionAvailable", false)
                            ),
                        )
                    )
                }
            }
            // `unreadCount` prefers the server value and otherwise counts items needing attention;
            // either way it is clamped to at least 0. Example: a server value of -3 becomes 0.
            // With no server value and two attention items, it becomes 2.
            BackendInboxPage(
                items = items,
                unreadCount = json.optInt("unreadCount", items.count { it.attentionRequired }).coerceAtLeast(0),
            )
        }
    }

    /**
     * The id is form-encoded with `URLEncoder`, so a '/' becomes %2F and the id stays one path
     * segment. Spaces become '+'. The empty JSON body still turns on `doOutput`, so a body is sent
     * with the POST. The response is discarded.
     */
    fun markInboxRead(token: String, id: String, callback: (Result<Unit>) -> Unit) {
        inboxRequestAsync(callback) {
            val encodedId = URLEncoder.encode(id, StandardCharsets.UTF_8.name())
            request(
                "POST",
                "/api/messages/$encodedId/read",
                JSONObject(),
                token = token,
                readTimeoutMs = 10_000,
            )
            Unit
        }
    }

    /**
     * Same shape as `markInboxRead`, without an id. Success is only reported after a 2xx status.
     */
    fun markAllInboxRead(token: String, callback: (Result<Unit>) -> Unit) {
        inboxRequestAsync(callback) {
            request(
                "POST",
                "/api/messages/read-all",
                JSONObject(),
                token = token,
                readTimeoutMs = 10_000,
            )
            Unit
        }
    }

    /**
     * Returns whatever "code" field the server includes. When the field is absent, `optString`
     * yields an empty string rather than failing.
     */
    fun sendVerificationCode(email: String, callback: (Result<VerificationResponse>) -> Unit) {
        requestAsync(callback) {
            val json = request(
                "POST",
                "/api/auth/send-code",
                JSONObject().put("email", email)
            )
            VerificationResponse(json.optString("code"))
        }
    }

    /**
     * `getString` throws `JSONException` when "token" is missing. `runCatching` in `requestAsync`
     * turns that into a failure `Result`.
     */
    fun startGuestExperience(callback: (Result<String>) -> Unit) {
        requestAsync(callback) {
            request("POST", "/api/guest/sessions", JSONObject()).getString("token")
        }
    }

    /**
     * The token is passed positionally as the fourth argument. The 150 s read timeout allows for a
     * slow generated reply; because the general executor has one worker, other general requests
     * wait until this finishes.
     */
    fun guestRespond(token: String, text: String, callback: (Result<String>) -> Unit) {
        requestAsync(callback) {
            request(
                "POST",
                "/api/guest/respond",
                JSONObject().put("text", text),
                token,
                readTimeoutMs = 150_000
            ).getString("reply")
        }
    }

    /**
     * Fire-and-forget on a new thread, bypassing the executor and the generation counter, so it
     * still runs after `cancelPendingRequests`. Any failure is swallowed by `runCatching`. A blank
     * token sends nothing.
     */
    fun endGuestExperience(token: String) {
        if (token.isBlank()) return
        Thread {
            runCatching {
                request("DELETE", "/api/guest/sessions/current", token = token)
            }
        }.start()
    }

    /**
     * Only `versionName` needs encoding; the Int `versionCode` is appended as digits. Missing
     * response fields fall back to the caller's own version, with `updateAvailable` and
     * `forceUpdate` false, so an empty reply reads as "no update".
     */
    fun checkAppVersion(versionName: String, versionCode: Int, callback: (Result<AppUpdateInfo>) -> Unit) {
        requestAsync(callback) {
            val query = "versionName=" + URLEncoder.encode(versionName, "UTF-8") + "&versionCode=" + versionCode
            val json = request("GET", "/api/app/version?$query")
            val rawDownloadUrl = json.optString("downloadUrl")
            // Only a URL starting with this fixed plain-http download prefix has its scheme
            // rewritten to https; host and path are kept. Any other value, including an empty one,
            // passes through unchanged.
            val downloadUrl = if (rawDownloadUrl.startsWith("http://downloads.example/")) {
                "https://" + rawDownloadUrl.removePrefix("http://")
            } else {
                rawDownloadUrl
            }
            AppUpdateInfo(
                latestVersionName = json.optString("latestVersionName", versionName),
                latestVersionCode = json.optInt("latestVersionCode", versionCode),
                updateAvailable = json.optBoolean("updateAvailable", false),
                forceUpdate = json.optBoolean("forceUpdate", false),
                downloadUrl = downloadUrl,
                releaseNotes = json.optString("releaseNotes"),
            )
        }
    }

    /**
     * The request goes out and the response body is ignored; a non-2xx status still fails through
     * `request`.
     */
    fun sendPasswordResetCode(email: String, callback: (Result<Unit>) -> Unit) {
        requestAsync(callback) {
            request("POST", "/api/auth/forgot-password/send-code", JSONObject().put("email", email))
            Unit
        }
    }

    fun resetPassword(email: String, code: String, password: String, callback: (Result<Unit>) -> Unit) {
        requestAsync(callback) {
            request(
                "POST",
                "/api/auth/reset-password",
                JSONObject().put("email", email).put("code", code).put("password", password)
            )
            Unit
        }
    }

    /**
     * Sends all five fields. The reply must carry both a user object and a non-blank token, or
     * `parseAuth` throws and the callback receives a failure.
     */
    fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        code: String,
        callback: (Result<BackendAuth>) -> Unit
    ) {
        requestAsync(callback) {
            val json = request(
                "POST",
                "/api/auth/register",
                JSONObject()
                    .put("name", name)
                    .put("email", email)
                    .put("phone", phone)
                    .put("password", password)
                    .put("code", code)
            )
            parseAuth(json)
        }
    }

    /**
     * The email argument is sent under the key "login", not "email".
     */
    fun login(email: String, password: String, callback: (Result<BackendAuth>) -> Unit) {
        requestAsync(callback) {
            val json = request(
                "POST",
                "/api/auth/login",
                JSONObject().put("login", email).put("password", password)
            )
            parseAuth(json)
        }
    }

    fun loadProfile(token: String, callback: (Result<BackendUser>) -> Unit) {
        requestAsync(callback) {
            parseUser(request("GET", "/api/user/profile", token = token))
        }
    }

    /**
     * All five profile fields are sent on every call, so a caller wanting to keep a value must
     * pass the current one. The server's reply becomes the returned user.
     */
    fun updateProfile(token: String, phone: String, nickname: String, avatar: String, gender: String, birthDate: String, callback: (Result<BackendUser>) -> Unit) {
        requestAsync(callback) {
            val json = request(
                "PUT",
                "/api/user/profile",
                JSONObject()
                    .put("phone", phone)
                    .put("nickname", nickname)
                    .put("avatar", avatar)
                    .put("gender", gender)
                    .put("birthDate", birthDate),
                token = token
            )
            parseUser(json)
        }
    }

    /**
     * `mode` 1 maps to "dual"; any other value, including 0 or 2, maps to "single".
     */
    fun loadAssessmentQuestions(token: String, mode: Int, callback: (Result<BackendAssessmentQuestions>) -> Unit) {
        requestAsync(callback) {
            val json = request(
                "POST",
                "/api/assessment/questions",
                JSONObject().put("mode", if (mode == 1) "dual" else "single"),
                token = token
            )
            // A reply without a "questions" array fails outright. A present but partly invalid
            // array is filtered item by item below.
            val array = json.optJSONArray("questions") ?: throw IllegalStateException("评估问题加载失败")
            val questions = buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val optionsArray = item.optJSONArray("options") ?: JSONArray()
                    // Blank options are dropped before the size check. Example: ["yes", "", "no"]
                    // keeps two options, so the question passes.
                    val options = buildList {
                        for (optionIndex in 0 until optionsArray.length()) {
                            val option = optionsArray.optString(optionIndex)
                            if (option.isNotBlank()) add(option)
                        }
                    }
                    // A question is kept only with a positive id, a non-blank dimension and
                    // prompt, and at least two non-blank options. Unlike
                    // `parseAssessmentQuestionArray`, this loop does not read "showIf".
                    if (item.optInt("id") <= 0 || item.optString("dimension").isBlank() || item.optString("prompt").isBlank() || options.size < 2) {
                        continue
                    }
                    add(
                        AssessmentQuestion(
                            id = item.optInt("id"),
                            dimension = item.optString("dimension"),
                            prompt = item.optString("prompt"),
                            options = options,
                            dependsOn = if (item.has("dependsOn")) item.optInt("dependsOn").takeIf { it > 0 } else null,
                            showWhen = buildSet {
                                // Non-numeric entries in "showWhen" become 0 through `optInt`.
                                // Duplicates collapse because this builds a set.
                                val showWhenArray = item.optJSONArray("showWhen")
                                if (showWhenArray != null) {
                                    for (answerIndex in 0 until showWhenArray.length()) add(showWhenArray.optInt(answerIndex))
                                }
                            },
                        )
                    )
                }
            }
            // Fails when every question was filtered out, even if the array itself was non-empty.
            if (questions.isEmpty()) throw IllegalStateException("评估问题为空")
            // A missing "usage" object yields used 0 and limit 30000.
            val usage = json.optJSONObject("usage") ?: JSONObject()
            BackendAssessmentQuestions(
                questions = questions,
                source = json.optString("source", "local-default"),
                usage = BackendUsage(
                    used = usage.optInt("used", 0),
                    limit = usage.optInt("limit", 30_000),
                )
            )
        }
    }

    /**
     * Labels and codes are read from the same options array by index, so the two lists always have
     * equal length and stay aligned. A non-object option adds "" to both. The size check counts
     * entries, not non-blank labels: [{label:"A",code:"a"}, 5] gives labels ["A",""] and is still
     * kept.
     */
    fun loadAssessmentSafetyQuestions(
        token: String,
        callback: (Result<List<BackendAssessmentSafetyQuestion>>) -> Unit,
    ) = requestAsync(callback) {
        val items = request("GET", "/api/assessment/safety-questions", null, token).optJSONArray("items") ?: JSONArray()
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val options = item.optJSONArray("options") ?: JSONArray()
                val labels = buildList { repeat(options.length()) { add(options.optJSONObject(it)?.optString("label").orEmpty()) } }
                val values = buildList { repeat(options.length()) { add(options.optJSONObject(it)?.optString("code").orEmpty()) } }
                if (item.optString("id").isNotBlank() && item.optString("title").isNotBlank() && labels.size >= 2) {
                    add(BackendAssessmentSafetyQuestion(item.optString("id"), item.optString("title"), labels, values))
                }
            }
        }
    }

    /**
     * Sends acceptance of all four consent types at once, plus a fixed policy version string.
     * `sessionId` is inserted into the path without encoding.
     */
    fun submitAssessmentConsent(
        token: String,
        sessionId: String,
        callback: (Result<Unit>) -> Unit,
    ) = requestAsync(callback) {
        val payload = JSONObject()
        payload.put("policyVersion", "2026-08-18")
        payload.put("items", JSONArray().apply {
            listOf("ASSESSMENT", "AI", "SENSITIVE_DATA", "JOINT_REPORT").forEach { type ->
                put(JSONObject().put("type", type).put("accepted", true))
            }
        })
        request("POST", "/api/assessment/sessions/$sessionId/consent", payload, token)
        Unit
    }

    /**
     * Each answer is copied into a nested "answers" object. A missing "riskLevel" reads as
     * "UNKNOWN". Non-numeric entries in "allowedModes" become 0.
     */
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

    /**
     * The empty JSON body makes this a POST with a body; the response is discarded.
     */
    fun pauseAssessment(token: String, sessionId: String, callback: (Result<Unit>) -> Unit) =
        requestAsync(callback) { request("POST", "/api/assessment/sessions/$sessionId/pause", JSONObject(), token); Unit }

    /**
     * Returns the session as the server reports it after accepting, parsed by
     * `parseAssessmentSession`.
     */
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
        // A new session is created only when no id is given. First the questions endpoint is
        // called with an empty body and its reply ignored; then the session is created with
        // version 2 and the orientation, and its "id" is required via `getString`.
        val sessionId = if (existingSessionId.isBlank()) {
            request("POST", "/api/assessment/questions", JSONObject(), token)
            val payload = JSONObject()
            payload.put("mode", mode)
            payload.put("inviteEmail", inviteEmail)
            payload.put("inviteValidHours", inviteValidHours)
            payload.put("assessmentVersion", 2)
            // Orientation keys are question numbers turned into strings, because JSON object keys
            // must be strings. `parseAssessmentSession` turns them back with `toIntOrNull`.
            payload.put("orientation", JSONObject().apply { orientation.forEach { (key, value) -> put(key.toString(), value) } })
            request("POST", "/api/assessment/sessions", payload, token).getString("id")
        } else {
            existingSessionId
        }
        // The steps run in a fixed order: consent, then safety, then facts. Any step that fails
        // throws and stops the rest. Here consent is sent as a single `{accepted: true}` body, not
        // the item list used by `submitAssessmentConsent`.
        request(
            "POST",
            "/api/assessment/sessions/$sessionId/consent",
            JSONObject().put("accepted", true),
            token,
        )
        // `JSONObject(safety)` builds the answers object straight from the map.
        val safetyResponse = request(
            "POST",
            "/api/assessment/sessions/$sessionId/safety",
            JSONObject().put("answers", JSONObject(safety)),
            token,
        )
        val safetySession = safetyResponse.optJSONObject("session")
        // Stops early when the safety answers hard-triggered and the server already returned a
        // completed version-2 session. In that case no facts are saved and no extra GET is made.
        // If any of the four conditions fails, for example status "ACTIVE", the flow continues.
        if (
            safetyResponse.optBoolean("hardTriggered") &&
            safetySession != null &&
            safetySession.optInt("assessmentVersion") == 2 &&
            safetySession.optString("status") == "COMPLETED"
        ) {
            return@requestAsync parseAssessmentSession(safetySession)
        }
        // Saves the orientation again, this time as facts, for both new and existing sessions.
        request(
            "PUT",
            "/api/assessment/sessions/$sessionId/facts",
            JSONObject().put("orientation", JSONObject().apply {
                orientation.forEach { (key, value) -> put(key.toString(), value) }
            }),
            token,
        )
        // Ends with a fresh GET, so the returned session reflects every step above rather than any
        // single intermediate reply.
        parseAssessmentSession(request("GET", "/api/assessment/sessions/$sessionId", null, token))
    }

    fun loadAssessmentSession(token: String, sessionId: String, callback: (Result<BackendAssessmentSession>) -> Unit) {
        requestAsync(callback) { parseAssessmentSession(request("GET", "/api/assessment/sessions/$sessionId", null, token)) }
    }

    /**
     * Same parsing as `loadAssessmentSession`, but from the resume endpoint. An expired resume
     * arrives as the ASSESSMENT_RESUME_EXPIRED message from `request`.
     */
    fun resumeAssessment(token: String, sessionId: String, callback: (Result<BackendAssessmentSession>) -> Unit) {
        requestAsync(callback) { parseAssessmentSession(request("GET", "/api/assessment/sessions/$sessionId/resume", null, token)) }
    }

    /**
     * Unlike the creation step in `prepareAssessment`, this sends a fixed "category" and no
     * "assessmentVersion". The invite validity defaults to 48 hours.
     */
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

    /**
     * Requires the password together with the literal confirmation word "ERASE". The user object
     * the server returns afterwards becomes the result.
     */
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

    /**
     * Both flags are sent together, so a caller changing one must pass the current value of the
     * other.
     */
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

    /**
     * Each answer becomes a top-level field, and "issues" is added last, so an answer keyed
     * "issues" is overwritten. The result is the awarded "bonusTokens", or 0 when absent.
     */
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

    /**
     * Entries that `parseExperienceFeedback` rejects are dropped silently instead of failing the
     * list.
     */
    fun loadExperienceFeedback(token: String, callback: (Result<List<ExperienceFeedbackEntry>>) -> Unit) {
        requestAsync(callback) {
            val items = request("GET", "/api/experience-feedback", null, token).optJSONArray("items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    parseExperienceFeedback(item)?.let(::add)
                }
            }
        }
    }

    /**
     * Sends the target's kind code and record id and receives a preview token plus labelled
     * sections.
     */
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
                    // Sections with a blank label or text are skipped here, but the `check` below
                    // then fails.
                    if (label.isNotBlank() && text.isNotBlank()) add(ResearchPreviewSection(label, text))
                }
            }
            // Requires a token, at least one section, and every returned item to be a valid
            // section. Example: 3 items, one with blank text, gives 2 sections, which is not 3, so
            // `check` throws `IllegalStateException` with the retry message.
            check(
                previewToken.isNotBlank() &&
                    sections.isNotEmpty() &&
                    sections.size == items.length(),
            ) { "未能完整显示样本，请重新查看" }
            ResearchPreview(previewToken, sections)
        }
    }

    /**
     * When `researchConsent` is true, a preview token must be given. `requireNotNull` throws
     * before any request is sent, and the callback receives that failure.
     */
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
                body.put("researchPreviewToken", requireNotNull(researchPreviewToken))
            }
            // A reply that does not parse into a full entry becomes a failure rather than null.
            parseExperienceFeedback(request("POST", "/api/experience-feedback", body, token))
                ?: error("反馈响应不完整，请刷新反馈记录")
        }
    }

    /**
     * The entry id is URL-encoded before being placed in the path, as in `markInboxRead`.
     */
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
            Unit
        }
    }

    /**
     * Returns null instead of throwing, so list loads can skip bad rows. It rejects an unknown
     * kind code, a blank id or recordId, or a score outside 0..10. A missing score reads as -1, so
     * it is rejected too; a score of 11 is rejected as well.
     */
    private fun parseExperienceFeedback(json: JSONObject): ExperienceFeedbackEntry? {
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

    /**
     * `sessionId` is inserted into the path as given.
     */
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

    /**
     * Every object entry is parsed without filtering, so a row without an id yields a session with
     * an empty id.
     */
    fun loadAssessmentHistory(
        token: String,
        callback: (Result<List<BackendAssessmentSession>>) -> Unit,
    ) {
        requestAsync(callback) {
            val items = request("GET", "/api/assessment/sessions", null, token).optJSONArray("items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    items.optJSONObject(index)?.let { add(parseAssessmentSession(it)) }
                }
            }
        }
    }

    /**
     * Streams session updates over server-sent events and returns a stop function the caller must
     * keep. The generation is captured now; once it changes, updates and errors are no longer
     * delivered, even though the stream thread keeps running until the connection ends.
     */
    fun observeAssessmentSession(
        token: String,
        sessionId: String,
        onUpdate: (BackendAssessmentSession) -> Unit,
        onError: (Throwable) -> Unit = {},
    ): () -> Unit {
        val generation = requestGeneration.get()
        val cancelled = AtomicBoolean(false)
        // Shared between the stream thread and the returned stop function. It stays null until the
        // connection is opened, which is why the stop function uses a null-safe disconnect.
        var connection: HttpURLConnection? = null
        Thread {
            runCatching {
                val url = URL(baseUrl.trimEnd('/') + "/api/assessment/sessions/$sessionId/events")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECTION_TIMEOUT_MS
                    // A read timeout of 0 means the read never times out. The stream stays open
                    // until the server closes it, an error occurs, or the stop function
                    // disconnects it.
                    readTimeout = 0
                    setRequestProperty("Accept", "text/event-stream")
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Authorization", "Bearer $token")
                }
                val activeConnection = connection ?: error("评估同步连接不存在")
                // A non-2xx status ends the thread through `onFailure`, with the status in the
                // message.
                if (activeConnection.responseCode !in 200..299) error("评估同步连接失败（${activeConnection.responseCode}）")
                BufferedReader(InputStreamReader(activeConnection.inputStream, StandardCharsets.UTF_8), 8192).use { reader ->
                    // Server-sent events: "data:" lines accumulate until a blank line ends the event.
                    val data = StringBuilder()
                    // After cancellation, lines are still read but ignored until the stream ends
                    // or the disconnect breaks the read.
                    reader.lineSequence().forEach { line ->
                        if (cancelled.get()) return@forEach
                        when {
                            // The parts of a multi-line event are joined with no separator after
                            // trimming. Example: "data: {\"a\":" followed by "data: 1}" gives
                            // {"a":1}.
                            line.startsWith("data:") -> data.append(line.removePrefix("data:").trim())
                            // Non-data lines such as "event:" or "id:" are ignored. So is a blank
                            // line with nothing buffered, which means repeated blank lines do not
                            // produce empty events.
                            line.isNotBlank() || data.isEmpty() -> Unit
                            else -> {
                                // Parsing happens on the stream thread. Malformed JSON throws,
                                // which ends the whole stream through `onFailure` rather than
                                // skipping one event.
                                val json = JSONObject(data.toString())
                                data.setLength(0)
                                // The buffer was cleared above before posting, so the next event
                                // starts empty. `parseAssessmentSession` then runs on the main
                                // thread inside the posted block.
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
                    // A normal end of stream calls neither `onUpdate` nor `onError`, so the caller
                    // is not told when the server closes the stream cleanly.
                    if (!cancelled.get() && generation == requestGeneration.get()) onError(failure)
                }
            }
            // Runs after both normal completion and failure, because `runCatching` has already
            // absorbed any exception.
            connection?.disconnect()
        }.start()
        // The caller must invoke this to stop observing. It can run before the connection exists,
        // in which case only the flag stops delivery. Disconnecting waits for a read in progress,
        // so it runs on its own thread, not the caller's (the main thread).
        return {
            cancelled.set(true)
            Thread { connection?.disconnect() }.start()
        }
    }

    /**
     * Answer keys are question ids turned into strings. The full question list is sent back
     * through `assessmentQuestionsJson`. `reviewQuestionId` is sent as a string and only when
     * non-null.
     */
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
                .put("answers", JSONObject().also { answersJson ->
                    answers.forEach { (id, score) -> answersJson.put(id.toString(), score) }
                })
                .put("questions", assessmentQuestionsJson(questions))
            if (reviewQuestionId != null) body.put("reviewQuestionId", reviewQuestionId.toString())
            parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/answers", body, token))
        }
    }

    /**
     * `JSONObject(facts)` builds the nested object directly from the map.
     */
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

    /**
     * Sends the same answers and questions body as `saveAssessmentAnswers`. The returned
     * follow-ups pass through the same filter as session questions, so invalid ones are dropped.
     */
    fun requestAdaptiveAssessmentFollowUps(
        token: String,
        sessionId: String,
        answers: Map<Int, Int>,
        questions: List<AssessmentQuestion>,
        callback: (Result<List<AssessmentQuestion>>) -> Unit,
    ) {
        requestAsync(callback) {
            val body = JSONObject()
                .put("answers", JSONObject().also { answersJson ->
                    answers.forEach { (id, score) -> answersJson.put(id.toString(), score) }
                })
                .put("questions", assessmentQuestionsJson(questions))
            val response = request("POST", "/api/assessment/sessions/$sessionId/follow-ups", body, token)
            parseAssessmentQuestionArray(response.optJSONArray("followUps") ?: JSONArray())
        }
    }

    /**
     * `assessmentVersion` defaults to 1, while `prepareAssessment` creates version-2 sessions, so
     * callers finishing those pass the version explicitly.
     */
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
                .put("answers", JSONObject().also { answersJson ->
                    answers.forEach { (id, score) -> answersJson.put(id.toString(), score) }
                })
                .put("facts", JSONObject(facts))
            parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/complete", body, token))
        }
    }

    /**
     * Runs synchronously on the calling thread, with no executor and no generation check. With
     * `step` 2 or more, it only finalizes with the answers. Otherwise it saves answers and facts,
     * reloads the session, and returns it as is for a non-owner. For an owner, it finalizes and
     * then returns the report endpoint's session.
     */
    internal fun completeAssessmentRequest(token: String, sessionId: String, step: Int, answers: Map<Int, Int>, facts: Map<String, Any?>): BackendAssessmentSession {
        return if (step >= 2) {
            val answerJson = JSONObject(answers.mapKeys { (key, _) -> key.toString() })
            parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/finalize", JSONObject().put("answers", answerJson), token))
        } else {
            val answerJson = JSONObject(answers.mapKeys { (key, _) -> key.toString() })
            val factsJson = JSONObject(facts)
            request("POST", "/api/assessment/sessions/$sessionId/answers", JSONObject()
                .put("answers", answerJson)
                .put("facts", factsJson), token)
            val currentSession = parseAssessmentSession(request("GET", "/api/assessment/sessions/$sessionId", null, token))
            // `isOwner` defaults to true in `parseAssessmentSession`, so a reply without that flag
            // takes the finalize path.
            if (!currentSession.isOwner) {
                currentSession
            } else {
                request("POST", "/api/assessment/sessions/$sessionId/finalize", JSONObject(), token)
                parseAssessmentSession(request("POST", "/api/assessment/sessions/$sessionId/report", JSONObject(), token))
            }
        }
    }

    /**
     * Non-streaming chat reply; parsing mirrors `parseAgentReply`.
     */
    fun respond(token: String, userId: String, text: String, dialogueMode: String = "listen", callback: (Result<BackendAgentReply>) -> Unit) {
        requestAsync(callback) {
            val payload = request("POST", "/api/agent/respond", JSONObject()
                .put("userId", userId)
                .put("text", text)
                .put("dialogueMode", dialogueMode), token)
            val usage = payload.optJSONObject("usage") ?: JSONObject()
            // When "reply" is absent, a fixed comforting sentence is used as the reply.
            val fallbackReply = payload.optString("reply", "我会陪你继续梳理这件事。")
            val responses = mutableListOf<String>()
            val array = payload.optJSONArray("replies")
            if (array != null) {
                for (index in 0 until array.length()) {
                    array.optString(index).takeIf { it.isNotBlank() }?.let(responses::add)
                }
            }
            // Example: "replies" of ["", " "] leaves nothing after filtering, so `replies` becomes
            // the single fallback reply.
            if (responses.isEmpty()) {
                responses.add(fallbackReply)
            }
            // Tags get one "<scene> · 情绪线索" entry only for a non-blank scene. Usage prefers
            // userUsed, then used, then 0, with a default limit of 30000.
            BackendAgentReply(
                reply = fallbackReply,
                replies = responses,
                tags = payload.optString("scene").takeIf { it.isNotBlank() }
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

    /**
     * Streams a chat reply on its own thread. Thinking, delta and replace events go to
     * `onThinking`, `onDelta` and `onReplace` on the main thread, and the final reply goes to
     * `callback`. Every post is dropped once the generation captured here has changed.
     */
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
        val generation = requestGeneration.get()
        Thread {
            var result: Result<BackendAgentReply>? = null
            var attempt = 0
            // One retry after a failed attempt; the UI is told to drop partial text before it
            while (result == null) {
                // Each attempt opens a new connection, so the retry resends the whole request
                // body.
                val outcome = runCatching {
                    val connection = URL("${baseUrl.trimEnd('/')}/api/agent/respond/stream").openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "POST"
                        connection.connectTimeout = 10000
                        connection.readTimeout = 150000
                        connection.doOutput = true
                        connection.setRequestProperty("Accept", "text/event-stream")
                        connection.setRequestProperty("Cache-Control", "no-cache")
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Unlike the guest and account calls, the token is optional here; a blank
                        // token sends no Authorization header.
                        if (token.isNotBlank()) {
                            connection.setRequestProperty("Authorization", "Bearer $token")
                        }
                        val body = JSONObject()
                            .put("userId", userId)
                            .put("text", text)
                        // Optional fields are omitted when blank. "dialogueMode" is always sent,
                        // defaulting to "listen".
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
                        // Reading `responseCode` sends the request and waits for the status line.
                        val statusCode = connection.responseCode
                        if (statusCode !in 200..299) {
                            // The server's "error" text is used when the error body is JSON;
                            // otherwise a generic message carrying the status is used. Unlike
                            // `request`, error codes are not mapped and no `BackendHttpException`
                            // is thrown.
                            val errorBody = connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                            val errorMessage = runCatching { JSONObject(errorBody ?: "").optString("error") }.getOrDefault("")
                            throw IllegalStateException(errorMessage.ifBlank { "流式请求失败（$statusCode）" })
                        }
                        BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8)).use { reader ->
                            var eventName = ""
                            var finalReply: BackendAgentReply? = null
                            reader.lineSequence().forEach { line ->
                                when {
                                    // The event name persists across data lines until a blank line
                                    // resets it.
                                    line.startsWith("event:") -> eventName = line.substringAfter(':').trim()
                                    line.startsWith("data:") -> {
                                        // Each data line is parsed as a complete JSON object by
                                        // itself. A line that is not valid JSON throws and fails
                                        // the attempt.
                                        val data = JSONObject(line.substringAfter(':').trim())
                                        when (eventName) {
                                            "delta" -> {
                                                val text = data.optString("text")
                                                // Empty delta text is not posted.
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
                            // A stream that ends without a "done" event counts as a failure.
                            return@use finalReply ?: throw IllegalStateException("AI 流式回复未正常完成")
                        }
                    } finally {
                        // Runs on success and failure alike, before the retry decision.
                        connection.disconnect()
                    }
                }
                // At most two attempts. Any failure, whether an HTTP error, an error event or a
                // missing "done", retries once. `onReplace("")` is posted first so the UI clears
                // partial text. Example: the first attempt fails, `attempt` becomes 1 and the loop
                // runs again; if the second fails, that failure becomes the result.
                if (!outcome.isSuccess && attempt < 1) {
                    attempt++
                    mainHandler.post {
                        if (requestGeneration.get() == generation) onReplace("")
                    }
                    continue
                }
                result = outcome
            }
            // The callback fires once, after the final attempt, and only if the generation is
            // unchanged.
            mainHandler.post {
                if (requestGeneration.get() == generation) result?.let(callback)
            }
        }.start()
    }

    /**
     * The transfer id is taken from "conversationId" or, failing that, from "conversation.id"; if
     * both are blank the call fails. The request's "conversationId" is omitted when blank.
     */
    fun createTransfer(token: String, userId: String, reason: String, conversationId: String = "", callback: (Result<BackendTransfer>) -> Unit) = requestAsync(callback) {
        val result = request("POST", "/api/transfer", JSONObject().apply { put("userId", userId); put("reason", reason); if (conversationId.isNotBlank()) put("conversationId", conversationId) }, token)
        val transferId = result.optString("conversationId").ifBlank { result.optJSONObject("conversation")?.optString("id").orEmpty() }
        if (transferId.isBlank()) error("人工会话创建失败")
        BackendTransfer(transferId)
    }

    /**
     * A missing "count" reads as 0.
     */
    fun loadTransferQueueCount(token: String, callback: (Result<Int>) -> Unit) = requestAsync(callback) { request("GET", "/api/transfer/queue-count", token = token).optInt("count", 0) }

    /**
     * Returns the new message's id; a blank id fails the call.
     */
    fun sendConversationMessage(token: String, conversationId: String, text: String, callback: (Result<String>) -> Unit) = requestAsync(callback) {
        val result = request("POST", "/api/conversations/$conversationId/messages", JSONObject().apply { put("role", "user"); put("text", text) }, token)
        result.optString("id").ifBlank { error("消息 ID 缺失") }
    }

    fun retractMessage(token: String, conversationId: String, messageId: String, callback: (Result<Unit>) -> Unit) = requestAsync(callback) { request("POST", "/api/conversations/$conversationId/messages/$messageId/retract", JSONObject(), token); Unit }

    fun setMessageFeedback(token: String, conversationId: String, messageId: String, feedback: String, callback: (Result<Unit>) -> Unit) = requestAsync(callback) { request("PUT", "/api/conversations/$conversationId/messages/$messageId/feedback", JSONObject().apply { put("feedback", feedback) }, token); Unit }

    fun deleteMessage(token: String, conversationId: String, messageId: String, callback: (Result<Unit>) -> Unit) = requestAsync(callback) { request("DELETE", "/api/conversations/$conversationId/messages/$messageId", token = token); Unit }

    /**
     * A message counts as retracted when either the flag is set or "retractedAt" is non-blank.
     * Messages deleted for the user are kept here with their flag, unlike
     * `loadConversationRecords`. A missing status reads as "ai".
     */
    fun loadConversation(token: String, conversationId: String, callback: (Result<BackendConversationState>) -> Unit) = requestAsync(callback) {
        val result = request("GET", "/api/conversations/$conversationId", token = token)
        val messagesArray = result.optJSONArray("messages") ?: JSONArray()
        BackendConversationState(
            status = result.optString("status", "ai"),
            messages = (0 until messagesArray.length()).mapNotNull { messagesArray.optJSONObject(it) }.map { m ->
                BackendConversationMessage(m.optString("id"), m.optString("role"), m.optString("text"), m.optBoolean("retracted") || m.optString("retractedAt").isNotBlank(), m.optString("feedback"), m.optBoolean("deletedForUser"), m.optString("quoteText"))
            },
            completedAt = result.optString("completedAt"),
            completedSummary = result.optString("completedSummary"),
            title = result.optString("title")
        )
    }

    /**
     * Builds the conversation list sorted newest first.
     */
    fun loadConversationRecords(token: String, callback: (Result<List<ConversationRecord>>) -> Unit) = requestAsync(callback) {
        val result = request("GET", "/api/conversations", token = token)
        val items = result.optJSONArray("items") ?: JSONArray()
        (0 until items.length()).mapNotNull { index -> items.optJSONObject(index) }.map { item ->
            val messagesArray = item.optJSONArray("messages") ?: JSONArray()
            // Messages deleted for the user are removed. Retracted messages keep their row but
            // lose their text and quote.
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
                    quotedText = if (retracted) "" else message.optString("quoteText")
                )
            }
            // A blank title falls back to the first non-retracted user message, cut to 64
            // characters, and then to a fixed default title. Sorting compares updatedAt, or
            // createdAt when that is blank, as strings, so the order follows time only when all
            // timestamps share one fixed-width format.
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

    /**
     * The title is omitted when blank. The reply must include "id", or `getString` fails the call.
     */
    fun createConversation(token: String, title: String = "", callback: (Result<String>) -> Unit) = requestAsync(callback) {
        request("POST", "/api/conversations", JSONObject().apply { if (title.isNotBlank()) put("title", title) }, token).getString("id")
    }

    fun deleteConversation(token: String, id: String, callback: (Result<Unit>) -> Unit) = requestAsync(callback) { request("DELETE", "/api/conversations/$id", token = token); Unit }

    /**
     * Sends exactly one of the two keys: the reply-to id when set, otherwise the trimmed recipient
     * email.
     */
    private fun relayRecipientBody(recipient: RelayRecipient) = JSONObject().apply { if (recipient.replyToMessageId.isNotBlank()) put("replyToMessageId", recipient.replyToMessageId) else put("recipientEmail", recipient.recipientEmail.trim()) }

    /**
     * The server's answer is checked against what was asked, so a reply for a different recipient
     * is rejected. "registered" is null when the server omits the key, which is different from
     * false.
     */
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
            registered = if (raw.has("registered")) raw.optBoolean("registered") else null,
            deliveryChannels = relayChannels(raw)
        )
        // In reply mode, the returned reply id must match exactly. In email mode, the returned
        // email must pass `messageRelayRecipientEmailError` (any non-empty result fails) and
        // normalise to the same value as the requested email.
        if (recipient.replyToMessageId.isNotBlank()) {
            if (validated.replyToMessageId != recipient.replyToMessageId) error("回复对象核对失败，请重新打开收到的消息")
        } else if (messageRelayRecipientEmailError(validated.recipientEmail).isNotEmpty() || messageRelayNormalizedEmail(validated.recipientEmail) != messageRelayNormalizedEmail(recipient.recipientEmail)) error("收件人核对失败，请重新检查邮箱")
        validated
    }

    /**
     * Only "platform" and "email" are kept, duplicates are removed, and the order of first
     * appearance is kept. Example: ["email","sms","email","platform"] becomes
     * ["email","platform"]. A missing array gives an empty list.
     */
    private fun relayChannels(result: JSONObject) = result.optJSONArray("deliveryChannels")?.let { array ->
        (0 until array.length()).mapNotNull { array.optString(it).takeIf { value -> value == "platform" || value == "email" } }.distinct()
    }.orEmpty()

    /**
     * "id" is required through `getString`. Both delivery statuses default to "unknown".
     */
    private fun relayDelivery(result: JSONObject): RelayDeliveryResult =
        RelayDeliveryResult(
            id = result.getString("id"),
            deliveryChannels = relayChannels(result),
            platformStatus = result.optString("platformStatus", "unknown"),
            emailStatus = result.optString("emailStatus", "unknown"),
            emailRetryAllowed = result.optBoolean("emailRetryAllowed", false),
            emailUpdatedAt = result.optString("emailUpdatedAt"),
            recipientEmail = result.optString("recipientEmail"),
            deduplicated = result.optBoolean("deduplicated", false),
        )

    /**
     * Sends the recipient, text, details and earlier variants, and uses a 150 s read timeout.
     */
    fun generateRelayDraft(
        token: String,
        draftRequest: RelayDraftRequest,
        callback: (Result<RelayDraftResult>) -> Unit,
    ) {
        requestAsync(callback) {
            val previousVariants =
                JSONArray().apply {
                    // At most the first three previous variants are sent; later ones are dropped.
                    draftRequest.previousVariants.take(3).forEach { variant ->
                        put(
                            JSONObject()
                                .put("title", variant.title)
                                .put("text", variant.text),
                        )
                    }
                }
            val json =
                request(
                    method = "POST",
                    path = "/api/relay/draft",
                    body =
                        relayRecipientBody(draftRequest.recipient)
                            .put("text", draftRequest.text)
                            .put("details", draftRequest.details)
                            .put("previousVariants", previousVariants)
                            .put("conversationId", draftRequest.conversationId)
                            .put("clientDraftId", draftRequest.clientDraftId),
                    token = token,
                    readTimeoutMs = 150_000,
                )
            // Entries that are not objects are skipped, and a null variant id becomes "".
            // `relayDraftId` is kept only when `relaySafetyId` accepts it, otherwise "".
            val variants = json.optJSONArray("variants") ?: JSONArray()
            RelayDraftResult(
                draft = json.optString("draft"),
                variants =
                    buildList {
                        for (index in 0 until variants.length()) {
                            val item = variants.optJSONObject(index) ?: continue
                            add(
                                RelayDraftVariant(
                                    id = if (item.isNull("id")) "" else item.optString("id"),
                                    title = item.optString("title"),
                                    text = item.optString("text"),
                                ),
                            )
                        }
                    },
                relayDraftId = json.optString("relayDraftId").relaySafetyId() ?: "",
            )
        }
    }

    /**
     * A successful result only means no error came back. A safety block arrives as
     * `BackendHttpException` from `request`, with a `RelaySafetyNotice` when the status is 409 and
     * the code is RELAY_SAFETY_REQUIRED.
     */
    fun checkRelaySafety(
        token: String,
        check: RelaySafetyCheck,
        callback: (Result<Unit>) -> Unit,
    ) {
        requestAsync(callback) {
            request(
                method = "POST",
                path = "/api/relay/draft/safety-check",
                body =
                    JSONObject()
                        .put("text", check.text)
                        .put("details", check.details)
                        .put("clientDraftId", check.clientDraftId),
                token = token,
                readTimeoutMs = 10_000,
            )
            Unit
        }
    }

    fun acknowledgeRelaySafety(
        token: String,
        id: String,
        callback: (Result<Unit>) -> Unit,
    ) {
        requestAsync(callback) {
            // An id that `relaySafetyId` rejects makes `requireNotNull` throw before any request,
            // and the callback receives that failure.
            val safetyId = requireNotNull(id.relaySafetyId())
            request(
                method = "POST",
                path = "/api/relay/safety/$safetyId/ack",
                body = JSONObject(),
                token = token,
            )
            Unit
        }
    }

    /**
     * The same text is sent as both "text" and "confirmedText", with "confirmed" set to true. The
     * draft and variant ids are sent only when both are non-blank. The 60 s read timeout covers
     * the delivery step.
     */
    fun sendRelayMessage(
        token: String,
        preview: RelaySendPreview,
        callback: (Result<RelayDeliveryResult>) -> Unit,
    ) {
        requestAsync(callback) {
            val body =
                relayRecipientBody(preview.recipient)
                    .put("text", preview.text)
                    .put("confirmedText", preview.text)
                    .put("confirmed", true)
                    .put("clientMessageId", preview.clientMessageId)
            if (preview.relayDraftId.isNotBlank() && preview.relayVariantId.isNotBlank()) {
                body
                    .put("relayDraftId", preview.relayDraftId)
                    .put("relayVariantId", preview.relayVariantId)
            }
            relayDelivery(
                request("POST", "/api/relay/messages", body, token, readTimeoutMs = 60_000),
            )
        }
    }

    /**
     * Polls the delivery state of one sent message and parses it like the send result.
     */
    fun relayMessageStatus(
        token: String,
        id: String,
        callback: (Result<RelayDeliveryResult>) -> Unit,
    ) {
        requestAsync(callback) {
            relayDelivery(
                request(
                    method = "GET",
                    path = "/api/relay/messages/$id/status",
                    token = token,
                ),
            )
        }
    }

    /**
     * Allowed only while the server reports email retries as permitted; otherwise the mapped retry
     * messages come back from `request`.
     */
    fun retryRelayEmail(
        token: String,
        id: String,
        callback: (Result<RelayDeliveryResult>) -> Unit,
    ) {
        requestAsync(callback) {
            relayDelivery(
                request(
                    method = "POST",
                    path = "/api/relay/messages/$id/email/retry",
                    body = JSONObject(),
                    token = token,
                    readTimeoutMs = 60_000,
                ),
            )
        }
    }

    /**
     * Object entries are required to have an "id" through `getString`, so a single row without one
     * fails the whole list.
     */
    fun loadRelayMessages(
        token: String,
        callback: (Result<List<RelayMessageRecord>>) -> Unit,
    ) {
        requestAsync(callback) {
            val result = request("GET", "/api/relay/messages", token = token)
            val items = result.optJSONArray("items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    add(
                        RelayMessageRecord(
                            id = item.getString("id"),
                            direction = item.optString("direction"),
                            text = item.optString("text"),
                            createdAt = item.optString("createdAt"),
                            peerName = item.optString("peerName"),
                            readAt = if (item.isNull("readAt")) "" else item.optString("readAt"),
                            canReply = item.optBoolean("canReply", false),
                            replyToMessageId = item.optString("replyToMessageId"),
                            deliveryChannels = relayChannels(item),
                            platformStatus = item.optString("platformStatus", "unknown"),
                            emailStatus = item.optString("emailStatus", "unknown"),
                            emailRetryAllowed = item.optBoolean("emailRetryAllowed", false),
                            emailUpdatedAt = item.optString("emailUpdatedAt"),
                            recipientEmail =
                                if (item.optString("direction") == "sent") {
                                    // The recipient email is kept only for sent messages; received
                                    // ones get "".
                                    item.optString("recipientEmail")
                                } else {
                                    ""
                                },
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returns the server's "readAt" timestamp; a missing field fails the call.
     */
    fun markRelayMessageRead(
        token: String,
        id: String,
        callback: (Result<String>) -> Unit,
    ) {
        requestAsync(callback) {
            val result =
                request(
                    method = "POST",
                    path = "/api/relay/messages/$id/read",
                    body = JSONObject(),
                    token = token,
                )
            result.getString("readAt")
        }
    }

    fun deleteRelayMessage(
        token: String,
        id: String,
        callback: (Result<Unit>) -> Unit,
    ) {
        requestAsync(callback) {
            request("DELETE", "/api/relay/messages/$id", token = token)
            Unit
        }
    }

    fun cancelTransfer(
        token: String,
        conversationId: String,
        callback: (Result<Unit>) -> Unit,
    ) {
        requestAsync(callback) {
            request(
                method = "POST",
                path = "/api/transfer/cancel",
                body = JSONObject().put("conversationId", conversationId),
                token = token,
            )
            Unit
        }
    }

    /**
     * Sends the user id in the body while also authenticating with the token.
     */
    fun clearUserData(
        token: String,
        userId: String,
        callback: (Result<Unit>) -> Unit,
    ) {
        requestAsync(callback) {
            request(
                method = "POST",
                path = "/api/user/data/clear",
                body = JSONObject().put("userId", userId),
                token = token,
            )
            Unit
        }
    }

    fun usage(
        token: String,
        callback: (Result<BackendUsage>) -> Unit,
    ) {
        requestAsync(callback) {
            // A missing "used" reads as 0 and a missing "limit" as 30000.
            val result = request("GET", "/api/usage/me", token = token)
            BackendUsage(used = result.optInt("used", 0), limit = result.optInt("limit", 30_000))
        }
    }

    /**
     * A DELETE with a JSON body carrying the password and the literal confirmation word "DELETE".
     */
    fun deleteAccount(
        token: String,
        password: String,
        callback: (Result<Unit>) -> Unit,
    ) {
        requestAsync(callback) {
            request(
                method = "DELETE",
                path = "/api/user/account",
                body =
                    JSONObject()
                        .put("password", password)
                        .put("confirmation", "DELETE"),
                token = token,
            )
            Unit
        }
    }

    /**
     * Fire-and-forget on a new thread, like `endGuestExperience`. It is not tied to the generation
     * counter, and failures are swallowed.
     */
    fun logout(token: String) {
        Thread {
            runCatching {
                request("POST", "/api/auth/logout", body = JSONObject(), token = token)
            }
        }.start()
    }

    // Work queued under an older request generation is skipped and its result dropped.
    private fun <T> requestAsync(
        callback: (Result<T>) -> Unit,
        block: () -> T,
    ) {
        // Captured on the caller's thread at submit time, so a `cancelPendingRequests` that
        // happens afterwards invalidates this call.
        val generation = requestGeneration.get()
        requests.execute {
            // Skips work that was already dequeued but not yet started when the generation
            // changed, so `queue.clear()` is not the only guard.
            if (generation != requestGeneration.get()) return@execute
            // `runCatching` catches any thrown exception, including JSON and HTTP errors, so the
            // callback always receives a `Result` rather than the worker thread dying.
            val result = runCatching(block)
            mainHandler.post {
                // Checked again on the main thread, because a cancel can happen between finishing
                // the block and running the posted callback.
                if (generation == requestGeneration.get()) {
                    callback(result)
                }
            }
        }
    }

    /**
     * Identical to `requestAsync` except for the executor. Since both share `requestGeneration`,
     * one cancel drops general and inbox work together.
     */
    private fun <T> inboxRequestAsync(
        callback: (Result<T>) -> Unit,
        block: () -> T,
    ) {
        val generation = requestGeneration.get()
        inboxRequests.execute {
            if (generation != requestGeneration.get()) return@execute
            val result = runCatching(block)
            mainHandler.post {
                if (generation == requestGeneration.get()) {
                    callback(result)
                }
            }
        }
    }

    private fun parseAuth(json: JSONObject): BackendAuth {
        // Both the nested user object and a non-blank token are required; either one missing fails
        // the login or registration.
        val user = json.optJSONObject("user") ?: throw IllegalStateException("服务端未返回用户信息")
        val token = json.optString("token")
        if (token.isBlank()) throw IllegalStateException("服务端未返回登录凭证")
        return BackendAuth(token = token, user = parseUser(user))
    }

    /**
     * Every string field defaults to "" and every flag to false when absent, so a sparse reply
     * still yields a user.
     */
    private fun parseUser(json: JSONObject): BackendUser =
        BackendUser(
            id = json.optString("id"),
            name = json.optString("name"),
            email = json.optString("email"),
            phone = json.optString("phone"),
            nickname = json.optString("nickname"),
            avatar = json.optString("avatar"),
            gender = json.optString("gender"),
            birthDate = json.optString("birthDate"),
            profileCompleted = json.optBoolean("profileCompleted", false),
            researchChat = json.optBoolean("researchChat", false),
            researchAssessment = json.optBoolean("researchAssessment", false),
        )

    /**
     * Builds the app's session model from the several reply shapes the assessment endpoints
     * return. Absent parts get defaults rather than failing: empty maps, -1 for the score,
     * "active" for the status.
     */
    private fun parseAssessmentSession(payload: JSONObject): BackendAssessmentSession {
        val report = payload.optJSONObject("report")
        val answers = payload.optJSONObject("answers")
        val consentPayload = payload.optJSONObject("consent")
        // Takes whichever value in the consent object that is itself an object comes first in the
        // key iterator; non-object values are skipped.
        val consent = consentPayload?.let { consents ->
            sequence {
                val keys = consents.keys()
                while (keys.hasNext()) {
                    consents.optJSONObject(keys.next())?.let { yield(it) }
                }
            }.firstOrNull()
        }
        // `mySafetyComplete` below needs non-blank answers to all six keys Q_SAFE_001 to
        // Q_SAFE_006. When this object is absent, every key reads as blank, so it is false.
        val safetyAnswers = payload.optJSONObject("safetyAnswers")
        // Keys that are not integers are dropped. Values that are not numbers read as 0.
        val answeredMap = buildMap {
            if (answers != null) {
                val keys = answers.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    key.toIntOrNull()?.let { put(it, answers.optInt(key)) }
                }
            }
        }
        // The report is parsed into a result only when it carries a "score".
        val reportJson = report?.takeIf { it.has("score") }
        // `score` comes from the report whenever a report object exists, falling back to -1 there,
        // and only otherwise from the top-level field. `answeredCount` falls back to the number of
        // answer keys, and `ownerAnsweredCount` falls back to `answeredCount`.
        return BackendAssessmentSession(
            id = payload.optString("id"),
            mode = payload.optInt("mode", 0),
            status = payload.optString("status", "active"),
            inviteEmail = payload.optString("inviteEmail"),
            createdAt = payload.optString("createdAt"),
            completedAt = payload.optString("completedAt"),
            score = report?.optInt("score", -1) ?: payload.optInt("score", -1),
            answeredCount = payload.optInt("answeredCount", answers?.length() ?: 0),
            riskLevel = payload.optString("riskLevel", "UNKNOWN"),
            hardTriggered = payload.optBoolean("hardTriggered", false),
            inviteCode = payload.optString("inviteCode"),
            inviteStatus = payload.optString("inviteStatus"),
            jointStatus = report?.optJSONObject("jointReport")?.optString("status").orEmpty(),
            ownerAnsweredCount = payload.optInt("ownerAnsweredCount", payload.optInt("answeredCount", 0)),
            partnerAnsweredCount = payload.optInt("partnerAnsweredCount", 0),
            isOwner = payload.optBoolean("isOwner", true),
            questions = parseAssessmentQuestionArray(payload.optJSONArray("questions") ?: JSONArray()),
            answers = answeredMap,
            facts = buildMap {
                payload.optJSONObject("facts")?.let { json ->
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, json.optString(key))
                    }
                }
            },
            result = reportJson?.let { parseAssessmentReport(it) },
            expiresAt = payload.optString("expiresAt"),
            myConsentAccepted = consent?.let {
                // All three base consents must be true, and in mode 1 "jointReport" must be true
                // as well. Example: mode 1 with jointReport false gives false. No consent object
                // gives false.
                listOf("assessment", "ai", "sensitiveData").all { key -> it.optBoolean(key) } &&
                    (payload.optInt("mode") != 1 || it.optBoolean("jointReport"))
            } ?: false,
            mySafetyComplete = (1..6).none { index ->
                safetyAnswers?.optString("Q_SAFE_00$index").isNullOrBlank()
            },
            safetyAnswers = buildMap {
                if (safetyAnswers != null) {
                    val keys = safetyAnswers.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, safetyAnswers.optString(key))
                    }
                }
            },
            orientation = buildMap {
                payload.optJSONObject("orientation")?.let { json ->
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        key.toIntOrNull()?.let { put(it, json.optString(key)) }
                    }
                }
            },
            assessmentVersion = payload.optInt("assessmentVersion", 1),
            mySubmitted = payload.optBoolean("mySubmitted"),
            partnerSubmitted = payload.optBoolean("partnerSubmitted"),
            submissionState = payload.optString("submissionState"),
            reviewQuestion = payload.optJSONObject("reviewQuestion")?.let {
                // The question id arrives as a string. A non-numeric or non-positive value yields
                // no review question.
                it.optString("questionId").toIntOrNull()?.takeIf { questionId -> questionId > 0 }
                    ?.let { questionId ->
                        AssessmentReviewQuestion(
                            questionId = questionId,
                            message = it.optString("message")
                        )
                    }
            }
        )
    }

    /**
     * Applies the same filter as `loadAssessmentQuestions` (positive id, non-blank dimension and
     * prompt, at least two non-blank options) and also reads "showIf".
     */
    private fun parseAssessmentQuestionArray(array: JSONArray): List<AssessmentQuestion> {
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val options = item.optJSONArray("options") ?: JSONArray()
                val optionList = buildList<String> {
                    for (optionIndex in 0 until options.length()) {
                        options.optString(optionIndex).takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
                if (item.optInt("id") <= 0 ||
                    item.optString("dimension").isBlank() ||
                    item.optString("prompt").isBlank() ||
                    optionList.size < 2
                ) {
                    continue
                }
                add(
                    AssessmentQuestion(
                        id = item.optInt("id"),
                        dimension = item.optString("dimension"),
                        prompt = item.optString("prompt"),
                        options = optionList,
                        dependsOn = item.takeIf { it.has("dependsOn") }?.optInt("dependsOn")?.takeIf { it > 0 },
                        showWhen = item.optJSONArray("showWhen")?.let { whenArray ->
                            (0 until whenArray.length()).map(whenArray::optInt).toSet()
                        }.orEmpty(),
                        showIf = buildList {
                            val showIfArray = item.optJSONArray("showIf") ?: JSONArray()
                            for (condIndex in 0 until showIfArray.length()) {
                                // A condition is kept only with a positive id and a "values"
                                // array. Example: {id: 3, values: [1,2]} gives condition 3 with
                                // {1,2}; {id: 0, values: [1]} is skipped.
                                val condItem = showIfArray.optJSONObject(condIndex) ?: continue
                                val qid = condItem.optInt("id")
                                val valuesArray = condItem.optJSONArray("values") ?: continue
                                if (qid <= 0) continue
                                add(AssessmentQuestionCondition(
                                    id = qid,
                                    values = (0 until valuesArray.length()).map(valuesArray::optInt).toSet()
                                ))
                            }
                        }
                    )
                )
            }
        }
    }

    /**
     * Turns questions back into JSON for the answer and follow-up bodies. "dependsOn" is omitted
     * when null and "showWhen" when empty; "showIf" is not written.
     */
    private fun assessmentQuestionsJson(questions: List<AssessmentQuestion>): JSONArray {
        return JSONArray().apply {
            questions.forEach { question ->
                put(JSONObject().apply {
                    put("id", question.id)
                    put("dimension", question.dimension)
                    put("prompt", question.prompt)
                    put("options", JSONArray(question.options))
                    question.dependsOn?.let { put("dependsOn", it) }
                    if (question.showWhen.isNotEmpty()) {
                        put("showWhen", JSONArray(question.showWhen.toList()))
                    }
                })
            }
        }
    }

    /**
     * Parses the final "done" event of `respondStream`. The fallback rules match `respond`: a
     * default reply text, replies reduced to non-blank entries or to the reply alone, and usage
     * preferring "userUsed".
     */
    private fun parseAgentReply(payload: JSONObject): BackendAgentReply {
        val usage = payload.optJSONObject("usage") ?: JSONObject()
        val reply = payload.optString("reply", "我会陪你继续梳理这件事。")
        val suggestions = buildList<String> {
            val replies = payload.optJSONArray("replies")
            if (replies != null) {
                for (index in 0 until replies.length()) {
                    replies.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            if (isEmpty()) add(reply)
        }
        return BackendAgentReply(
            reply = reply,
            replies = suggestions,
            tags = if (payload.optString("scene").isBlank()) {
                emptyList()
            } else {
                listOf(payload.optString("scene") + " · 情绪线索")
            },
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

    /**
     * Blocking HTTP call used by every backend method. It must run off the main thread: the async
     * wrappers, the stream thread or the caller of `completeAssessmentRequest` provide that. A 2xx
     * status returns the parsed JSON; anything else throws `BackendHttpException`.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
        readTimeoutMs: Int = 30_000
    ): JSONObject {
        val requestUrl = baseUrl.trimEnd('/') + path
        val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECTION_TIMEOUT_MS
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The Authorization header is added only for a non-blank token, so anonymous calls
            // simply omit it.
            if (!token.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
        }

        // A body is written only when one is given. GETs pass null, which leaves `doOutput` off.
        body?.let {
            connection.doOutput = true
            connection.outputStream.use { stream ->
                stream.write(it.toString().toByteArray(Charsets.UTF_8))
            }
        }

        // Reading the status sends the request if it has not gone out yet.
        val status = connection.responseCode
        // The error stream can be null, in which case `raw` becomes "" and the parse below yields
        // an empty object.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        // The whole body has been read by this point, so disconnecting does not lose data.
        connection.disconnect()

        // A top-level JSON array is wrapped under "items"; unparsable bodies become an empty object.
        val json = when {
            raw.trimStart().startsWith("[") -> JSONObject().put("items", JSONArray(raw))
            else -> runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        }
        // Only a 2xx status returns. A success reply that cannot be parsed still returns an empty
        // object, so callers see defaults or their own missing-field errors.
        if (status in 200..299) return json

        val code = json.optString("error")
        // Known codes map to fixed user messages; an unknown code is shown as is. A blank code
        // falls back to a message with the status. Example: a 502 with an HTML body parses to {},
        // the code is blank, and the message becomes "请求失败（502）".
        val fallbackMessage = when (code) {
            "RELAY_PREVIOUS_INVALID" -> "上轮草稿信息无效，请修改原文后重新生成"
            "RELAY_RECIPIENT_DISABLED" -> "该账号当前无法接收传话"
            "AI_TOKEN_LIMIT_REACHED" -> "当前 AI 额度已用完"
            "ASSESSMENT_CONSENT_REQUIRED" -> "请先完成本次评估的知情同意"
            "ASSESSMENT_NOT_READY" -> "评估尚未完整；双人模式需要双方完成同意、安全筛查和答题"
            "AI_UNAVAILABLE" -> "AI 暂时不可用，请稍后重试"
            "RELAY_CONFIRMATION_REQUIRED" -> "发送内容已改变，请重新核对并确认"
            "ASSESSMENT_SAFETY_REQUIRED" -> "请先完成本次评估的安全筛查"
            "RELAY_MESSAGE_INVALID" -> "发送文字无效，请检查内容及字数"
            "EXPERIENCE_FEEDBACK_INVALID" -> "请填写 0–10 分并选择是否授权"
            "EXPERIENCE_RESEARCH_PREVIEW_UNAVAILABLE" -> "本次没有适合分享的内容，可以仅提交评分"
            "RELAY_EMAIL_NOT_AVAILABLE" -> "这条记录没有可重试的邮件，请刷新发送状态"
            "RELAY_RECIPIENT_INVALID" -> "收件邮箱无效或当前无法接收，请检查后重试"
            "RELAY_RECIPIENT_RATE_LIMIT" -> "核对收件人过于频繁，请稍后再试"
            "RELAY_FORBIDDEN" -> "无法访问或回复这条消息，请确认当前账号"
            "INTERNAL_SERVER_ERROR" -> "服务暂时不可用，请稍后重试"
            "RELAY_SAFETY_REQUIRED" -> "当前表达涉及安全风险，请先保障安全，暂缓传话"
            "CONVERSATION_TITLE_INVALID" -> "对话名称最多 64 个字符，请去掉控制字符"
            "ASSESSMENT_INVITE_NOT_ISSUED" -> "这份邀请当前不可参与，请刷新消息查看状态"
            "RELAY_RATE_LIMIT" -> "传话过于频繁，请稍后再试"
            "ASSESSMENT_PREPARATION_REQUIRED" -> "请先完成本人的同意和安全筛查"
            "ASSESSMENT_QUESTION_NOT_VISIBLE" -> "适用题目已变化，请刷新评估后继续"
            "ASSESSMENT_INVITE_INVALID" -> "这份邀请当前不可参与，请刷新消息查看状态"
            "RELAY_EMAIL_RETRY_NOT_ALLOWED" -> "当前邮件不允许再次重试，请刷新发送状态"
            "ASSESSMENT_RESUME_EXPIRED" -> "评估恢复期限已过，请开始新的评估"
            "RELAY_EMAIL_RETRY_LIMIT" -> "当前邮件不允许再次重试，请刷新发送状态"
            "ASSESSMENT_REVIEW_STALE" -> "待复核题已变化，请刷新后重试"
            "EXPERIENCE_FEEDBACK_NOT_FOUND" -> "反馈记录已不存在，请刷新"
            "ASSESSMENT_INVITE_NOT_READY" -> "这份邀请当前不可参与，请刷新消息查看状态"
            "RELAY_NOT_FOUND" -> "原消息已不可用，请重新查看传话筒消息"
            "RELAY_SELF_SEND" -> "接收邮箱不能是自己的账号"
            "MESSAGE_NOT_FOUND" -> "这条消息已不可用，请刷新消息列表"
            "RELAY_IDEMPOTENCY_CONFLICT" -> "本次确认的内容已变化，请返回修改后重新确认"
            "EXPERIENCE_FEEDBACK_ALREADY_SUBMITTED" -> "这次使用已提交过反馈，请查看反馈记录"
            "ASSESSMENT_INVITE_EXPIRED" -> "这份评估邀请已过期，请联系发起人重新邀请"
            "RELAY_INVALID_PREVIOUS_VARIANTS" -> "上轮草稿信息无效，请修改原文后重新生成"
            "ASMT_40004" -> "评估尚未完整；双人模式需要双方完成同意、安全筛查和答题"
            "RELAY_IDEMPOTENCY_INVALID" -> "本次确认已失效，请重新打开传话筒"
            "RELAY_DETAILS_INVALID" -> "补充内容无效或过长，请检查后重新生成"
            "RELAY_REPLY_INVALID" -> "原消息已不可用，请重新查看传话筒消息"
            "RELAY_DRAFT_INVALID" -> "暂未生成可用的传话方案，请重试或补充细节"
            "ASSESSMENT_INVITE_NOT_ACCEPTED" -> "请先确认接受邀请，再开始本人的评估"
            "EXPERIENCE_RESEARCH_PREVIEW_STALE" -> "样本已失效，请重新查看后再确认"
            "RELAY_SEND_FAILED" -> "提交暂未完成，请保留本次确认并查看发送状态"
            "ASSESSMENT_INVALID_STATE" -> "评估状态已变化，请返回历史记录查看"
            else -> code.ifBlank { "请求失败（$status）" }
        }
        // A safety notice is attached only for a 409 status with code RELAY_SAFETY_REQUIRED. JSON
        // null fields become "", and a draft id that `relaySafetyId` rejects becomes "".
        val safetyNotice = if (
            status == HttpURLConnection.HTTP_CONFLICT && code == "RELAY_SAFETY_REQUIRED"
        ) RelaySafetyNotice(
            guidance = if (json.isNull("guidance")) "" else json.optString("guidance"),
            safetyKind = if (json.isNull("safetyKind")) "" else json.optString("safetyKind"),
            templateVersion = if (json.isNull("templateVersion")) "" else json.optString("templateVersion"),
            relayDraftId = json.optString("relayDraftId").relaySafetyId().orEmpty()
        ) else null
        // Carries the status, the raw code, the chosen message and the optional notice, so callers
        // can branch on the code rather than the text.
        throw BackendHttpException(status, code, fallbackMessage, safetyNotice)
    }
}
