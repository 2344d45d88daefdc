package com.quaravel.knowpal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class BackendClient(
    private val baseUrl: String,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Two workers with a queue of 16. When all 16 slots are full, DiscardOldestPolicy silently
     * drops the oldest queued task, and that task's callback is never called.
     */
    private val requests =
        ThreadPoolExecutor(
            2,
            2,
            45L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(16),
            ThreadPoolExecutor.DiscardOldestPolicy(),
        )
    private val requestGeneration = AtomicLong(0L)
    /**
     * One worker with a single queue slot. A new inbox task replaces one still waiting, so at most
     * one runs and one waits.
     */
    private val inboxRequests =
        ThreadPoolExecutor(
            1,
            1,
            45L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(1),
            ThreadPoolExecutor.DiscardOldestPolicy(),
        )

    /**
     * A missing "id" makes getString throw, so the whole call reports a failure. Missing status
     * fields fall back to "unknown" and missing flags to false.
     */
    private fun relayDelivery(result: JSONObject): RelayDeliveryResult =
        RelayDeliveryResult(
            id = result.getString("id"),
            channels = relayChannels(result),
            platformStatus = result.optString("platformStatus", "unknown"),
            emailStatus = result.optString("emailStatus", "unknown"),
            emailRetryAllowed = result.optBoolean("emailRetryAllowed", false),
            emailUpdatedAt = result.optString("emailUpdatedAt"),
            recipientEmail = result.optString("recipientEmail"),
            deduplicated = result.optBoolean("deduplicated", false),
        )

    fun generateRelayDraft(
        token: String,
        draftRequest: RelayDraftRequest,
        callback: (Result<RelayDraftResult>) -> Unit,
    ) {
        requestAsync(callback) {
            val previousVariants =
                JSONArray().apply {
                    // Only the first three earlier variants are sent. With five in the list,
                    // variants 4 and 5 are left out.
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
            // An absent "variants" array yields an empty list. Entries that are not objects are
            // skipped.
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
                relaySafetyId = json.optString("relayDraftId").relaySafetyId() ?: "",
            )
        }
    }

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
            // If the id yields no safety id, this throws before any request is sent, and the
            // caller gets a failure.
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
            // Draft and variant ids are sent only as a pair. If either one is blank, neither is
            // sent.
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
                            readAt = item.optString("readAt"),
                            canReply = item.optBoolean("canReply", false),
                            replyToMessageId = item.optString("replyToMessageId"),
                            channels = relayChannels(item),
                            platformStatus = item.optString("platformStatus", "unknown"),
                            emailStatus = item.optString("emailStatus", "unknown"),
                            emailRetryAllowed = item.optBoolean("emailRetryAllowed", false),
                            emailUpdatedAt = item.optString("emailUpdatedAt"),
                            recipientEmail =
                                if (item.optString("direction") == "sent") {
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
            // A response without "readAt" fails the call instead of returning an empty timestamp.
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
            val result = request("GET", "/api/usage/me", token = token)
            // When fields are absent, used defaults to 0 and limit to 30,000.
            BackendUsage(used = result.optInt("used", 0), limit = result.optInt("limit", 30_000))
        }
    }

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

    fun logout(token: String) {
        // This runs on its own thread, outside both pools and the generation check. Logout is sent
        // even when the queue is full or the generation has moved on. Errors are swallowed and no
        // result is reported.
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
        // The generation is captured at submit time and checked twice. It is checked before the
        // block runs, so stale work costs no network call. It is checked again on the main thread,
        // so a bump that happens during the request still suppresses the callback.
        val generation = requestGeneration.get()
        requests.execute {
            if (generation != requestGeneration.get()) return@execute
            // Any exception from the block, including JSONException from getString, is delivered
            // as Result.failure rather than thrown.
            val result = runCatching(block)
            // Callbacks always run on the main looper.
            mainHandler.post {
                if (generation == requestGeneration.get()) {
                    callback(result)
                }
            }
        }
    }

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
        // A missing user object or a blank token throws IllegalStateException, so a partial login
        // response never produces a BackendAuth.
        val user = json.optJSONObject("user") ?: throw IllegalStateException("服务端未返回用户信息")
        val token = json.optString("token")
        if (token.isBlank()) throw IllegalStateException("服务端未返回登录凭证")
        return BackendAuth(token = token, user = parseUser(user))
    }

    /**
     * Absent fields become "" or false rather than failing the parse.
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
}
