package com.quaravel.knowpal

import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

// This file is one part of the BackendClient class. It holds the class's fields, its constructor,
// and the public calls that send requests to the backend (inbox, guest, account, profile and
// assessment), which run their work through helpers declared in the other parts.
// Members used here but declared in other parts:
//   private fun <T> requestAsync(callback: (Result<T>) -> Unit, task: () -> T)
//   private fun <T> inboxRequestAsync(callback: (Result<T>) -> Unit, task: () -> T)
//   private fun parseAuth(json: JSONObject): BackendAuth
//   private fun parseUser(json: JSONObject): BackendUser
//   private fun request(method: String, path: String, body: JSONObject?, token: String?, readTimeoutMs: Int): JSONObject
//     (body, token and readTimeoutMs have default values)
class BackendClient(private val baseUrl: String) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most one worker and an unbounded queue, so these requests run one at a time in submission
     * order. The idle thread ends after 30 seconds and a new one starts on the next task.
     */
    private val requests = ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Only changed here, by cancelPendingRequests. Each call moves it to a new value.
     */
    private val requestGeneration = AtomicLong(0)
    /**
     * A separate single-thread queue, so inbox calls never wait behind a slow request on the other
     * queue, such as guestRespond with its 150-second read timeout.
     */
    private val inboxRequests = ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue())

    /**
     * Tasks still waiting in either queue are dropped and never run. A task already running is not
     * interrupted.
     */
    fun cancelPendingRequests() {
        requestGeneration.incrementAndGet()
        requests.queue.clear()
        inboxRequests.queue.clear()
    }

    /**
     * shutdownNow also interrupts a running worker. After this, both executors reject new tasks,
     * so the client cannot be reused.
     */
    fun close() {
        cancelPendingRequests()
        requests.shutdownNow()
        inboxRequests.shutdownNow()
    }

    fun loadInbox(token: String, callback: (Result<BackendInboxPage>) -> Unit) {
        inboxRequestAsync(callback) {
            val json = request("GET", "/api/messages", token = token, readTimeoutMs = 10_000)
            val array = json.optJSONArray("items") ?: JSONArray()
            val items = buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    if (item.optString("id").isBlank()) continue
                    // Items that are not objects, have a blank id, or have a kind other than these
                    // two are skipped instead of failing the whole page.
                    if (item.optString("kind") !in setOf("relay", "assessment_invite")) continue
                    add(
                        AppInboxMessage(
                            id = item.getString("id"),
                            kind = item.getString("kind"),
                            title = item.optString("title"),
                            summary = item.optString("summary"),
                            createdAt = item.optString("createdAt"),
                            readAt = item.optString("readAt"),
                            actionAvailable = item.optBoolean("actionAvailable", false),
                            actionLabel = item.optString("actionLabel"),
                            relayMessageId = item.optString("relayMessageId"),
                            assessmentSessionId = item.optString("assessmentSessionId"),
                            inviteCode = item.optString("inviteCode"),
                            status = item.optString("status"),
                            expiresAt = item.optString("expiresAt"),
                            attentionRequired = item.optBoolean(
                                "attentionRequired",
                                item.optString("readAt").isBlank() && item.optBoolean("actionAvailable", false)
                            ),
                        )
                    )
                }
            }
            // If unreadCount is absent, it falls back to the number of items needing attention. A
            // negative value is clamped, so -3 becomes 0.
            BackendInboxPage(
                items = items,
                unreadCount = json.optInt("unreadCount", items.count { it.attentionRequired }).coerceAtLeast(0),
            )
        }
    }

    fun markInboxRead(token: String, id: String, callback: (Result<Unit>) -> Unit) {
        inboxRequestAsync(callback) {
            // URLEncoder uses form encoding. A "/" in the id becomes %2F, so the id stays one path
            // segment.
            val encodedId = URLEncoder.encode(id, StandardCharsets.UTF_8.name())
            request(
                "POST",
                "/api/messages/$encodedId/read",
                JSONObject(),
                token = token,
                readTimeoutMs = 10_000,
            )
            // The response body is ignored. Only success or failure reaches the callback.
            Unit
        }
    }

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

    fun startGuestExperience(callback: (Result<String>) -> Unit) {
        requestAsync(callback) {
            // getString throws when "token" is absent, unlike the optString reads elsewhere.
            request("POST", "/api/guest/sessions", JSONObject()).getString("token")
        }
    }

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
     * Runs on its own thread instead of the executors, so cancelPendingRequests and close cannot
     * drop it. Any failure is swallowed, and nothing reports back.
     */
    fun endGuestExperience(token: String) {
        if (token.isBlank()) return
        Thread {
            runCatching {
                request("DELETE", "/api/guest/sessions/current", token = token)
            }
        }.start()
    }

    fun checkAppVersion(versionName: String, versionCode: Int, callback: (Result<AppUpdateInfo>) -> Unit) {
        requestAsync(callback) {
            val query = "versionName=" + URLEncoder.encode(versionName, "UTF-8") + "&versionCode=" + versionCode
            val json = request("GET", "/api/app/version?$query")
            val rawDownloadUrl = json.optString("downloadUrl")
            val downloadUrl = if (rawDownloadUrl.startsWith("http://downloads.example/")) {
                "https://" + rawDownloadUrl.removePrefix("http://")
            } else {
                rawDownloadUrl
            }
            // Missing version fields fall back to the installed version, and missing flags fall
            // back to false, so a sparse reply reads as no update.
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

    fun loadAssessmentQuestions(token: String, mode: Int, callback: (Result<BackendAssessmentQuestions>) -> Unit) {
        requestAsync(callback) {
            val json = request(
                "POST",
                "/api/assessment/questions",
                JSONObject().put("mode", if (mode == 1) "dual" else "single"),
                token = token
            )
            // A missing questions array fails the whole call.
            val array = json.optJSONArray("questions") ?: throw IllegalStateException("评估问题加载失败")
            val questions = buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val optionsArray = item.optJSONArray("options") ?: JSONArray()
                    val options = buildList {
                        for (optionIndex in 0 until optionsArray.length()) {
                            val option = optionsArray.optString(optionIndex)
                            if (option.isNotBlank()) add(option)
                        }
                    }
                    // A question is kept only with a positive id, a non-blank dimension and
                    // prompt, and at least two non-blank options.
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
                                // An absent showWhen gives an empty set.
                                val showWhenArray = item.optJSONArray("showWhen")
                                if (showWhenArray != null) {
                                    for (answerIndex in 0 until showWhenArray.length()) add(showWhenArray.optInt(answerIndex))
                                }
                            },
                        )
                    )
                }
            }
            // If every question was filtered out, the call fails instead of returning an empty
            // list.
            if (questions.isEmpty()) throw IllegalStateException("评估问题为空")
            // A missing usage object reads as 0 used with a limit of 30,000.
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

}
