// Stand-in for the real KnowPal backend, which can't be had. It answers every call BackendClient
// (and KnowPalStore.pushTransferToBackend) makes, keeping everything in memory, on a free localhost
// port of the JDK's HttpServer. Its AI replies, relay drafts, follow-up questions, assessment reports
// (StandInReports.kt) and e-mail delivery are plain rules computed from each request, not the real services.
package com.quaravel.knowpal.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StandInBackend(var latestVersionName: String = "1.6.5", var latestVersionCode: Int = 20, var forceUpdate: Boolean = false) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var baseUrl = ""
    @Volatile private var running = false
    private val lock = Any()
    private var lastId = 0
    private var tickets = 0L

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val guests = mutableMapOf<String, Guest>()
    private val conversations = mutableListOf<Conversation>()
    private val streamed = mutableMapOf<String, JSONObject>()
    private val relays = mutableListOf<Relay>()
    private val safetyEvents = mutableMapOf<String, Boolean>()
    private val mails = mutableListOf<JSONObject>()
    private val sessions = mutableListOf<Session>()
    private val feedback = mutableListOf<JSONObject>()
    private val experiences = mutableListOf<Experience>()
    private val previews = mutableMapOf<String, String>()

    /** Binds 127.0.0.1 on a free port and returns the base URL, e.g. "http://127.0.0.1:40123". */
    fun start(): String {
        val pool = Executors.newCachedThreadPool { Thread(it, "stand-in-backend").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { handle(it) }
        http.executor = pool
        running = true
        http.start()
        server = http
        executor = pool
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    fun stop() {
        running = false
        server?.stop(0)
        executor?.shutdown()
        server = null
    }

    /** The last verification code issued to this e-mail (send-code or forgot-password). */
    fun lastCode(email: String): String? = synchronized(lock) { codes[norm(email)]?.first }

    // ---- plumbing ----

    private class ApiError(val status: Int, val code: String, val extra: JSONObject = JSONObject()) : RuntimeException(code)

    private class Stream(val write: (OutputStream) -> Unit)

    private class Call(val exchange: HttpExchange, val body: JSONObject, val query: Map<String, String>) {
        val segments = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        val params = mutableListOf<String>()

        fun at(method: String, pattern: String): Boolean {
            val parts = pattern.trim('/').split('/')
            if (exchange.requestMethod != method || parts.size != segments.size) return false
            if (parts.indices.any { parts[it] != "*" && parts[it] != segments[it] }) return false
            params.clear()
            params += parts.indices.filter { parts[it] == "*" }.map { segments[it] }
            return true
        }

        operator fun get(index: Int) = params[index]
        fun text(name: String) = body.optString(name).trim()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            when (val result = synchronized(lock) { route(Call(exchange, body, query)) }) {
                is Stream -> {
                    exchange.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
                    exchange.responseHeaders.add("Cache-Control", "no-cache")
                    exchange.sendResponseHeaders(200, 0)
                    runCatching { exchange.responseBody.use { result.write(it) } }
                }
                is ByteArray -> send(exchange, 200, result, "application/vnd.android.package-archive")
                else -> send(exchange, 200, result.toString().toByteArray(), "application/json; charset=utf-8")
            }
        } catch (error: ApiError) {
            send(exchange, error.status, error.extra.put("error", error.code).toString().toByteArray(), "application/json; charset=utf-8")
        } catch (error: Exception) {
            runCatching { send(exchange, 500, JSONObject().put("error", "INTERNAL_SERVER_ERROR").toString().toByteArray(), "application/json; charset=utf-8") }
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun event(out: OutputStream, name: String, data: JSONObject) {
        out.write("event: $name\ndata: $data\n\n".toByteArray())
        out.flush()
    }

    private fun newId(prefix: String) = "$prefix${++lastId}"
    private fun norm(email: String) = email.trim().lowercase()
    private fun validEmail(email: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+").matches(email.trim())
    private fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)
    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
    private fun strings(json: JSONObject?) = json?.keys()?.asSequence()?.associateWith { json.optString(it) }.orEmpty()

    private fun user(call: Call): User = tokens[call.token]?.let { id -> users.firstOrNull { it.id == id } } ?: fail(401, "USER_SESSION_REQUIRED")

    // ---- routes ----

    private fun route(c: Call): Any = when {
        c.at("POST", "/api/auth/send-code") || c.at("POST", "/api/auth/forgot-password/send-code") -> {
            val email = norm(c.text("email"))
            if (!validEmail(email)) fail(400, "EMAIL_INVALID")
            val code = (100000 + (Math.random() * 900000).toInt()).toString()
            codes[email] = code to System.currentTimeMillis()
            JSONObject().put("code", code).put("expiresInSeconds", 600)
        }
        c.at("POST", "/api/auth/register") -> {
            val email = norm(c.text("email"))
            if (c.text("name").isBlank() || email.isBlank() || c.body.optString("password").isBlank() || c.text("code").isBlank()) fail(400, "FIELD_REQUIRED")
            if (!validEmail(email)) fail(400, "EMAIL_INVALID")
            if (users.any { it.email == email }) fail(409, "EMAIL_ALREADY_REGISTERED")
            checkCode(email, c.text("code"))
            val user = User(newId("u"), c.text("name"), email, c.text("phone"), c.body.optString("password"))
            users += user
            auth(user)
        }
        c.at("POST", "/api/auth/login") -> {
            val login = c.text("login")
            val user = users.firstOrNull { (it.email == norm(login) || (it.phone.isNotBlank() && it.phone == login)) && it.password == c.body.optString("password") }
            auth(user ?: fail(401, "INVALID_CREDENTIALS"))
        }
        c.at("POST", "/api/auth/logout") -> JSONObject().put("loggedOut", tokens.remove(c.token) != null)
        c.at("POST", "/api/auth/reset-password") -> {
            val email = norm(c.text("email"))
            if (c.text("code").isBlank() || c.body.optString("password").isBlank()) fail(400, "FIELD_REQUIRED")
            val user = users.firstOrNull { it.email == email } ?: fail(404, "USER_NOT_FOUND")
            checkCode(email, c.text("code"))
            user.password = c.body.optString("password")
            tokens.values.removeAll { it == user.id }
            JSONObject().put("reset", true)
        }
        c.at("GET", "/api/user/profile") -> user(c).json()
        c.at("PUT", "/api/user/profile") -> user(c).apply {
            phone = c.text("phone"); nickname = c.text("nickname"); avatar = c.text("avatar")
            gender = c.text("gender"); birthDate = c.text("birthDate")
        }.json()
        c.at("PUT", "/api/user/research-consent") -> user(c).apply {
            researchChat = c.body.optBoolean("chat"); researchAssessment = c.body.optBoolean("assessment")
        }.json()
        c.at("POST", "/api/user/data/erase") -> {
            val user = confirmed(c, "ERASE")
            erase(user)
            user.apply { nickname = ""; avatar = ""; gender = ""; birthDate = ""; researchChat = false; researchAssessment = false }.json()
        }
        c.at("POST", "/api/user/data/clear") -> {
            val user = user(c)
            if (c.text("userId") != user.id) fail(403, "FORBIDDEN")
            conversations.removeAll { it.userId == user.id }
            JSONObject().put("cleared", true)
        }
        c.at("DELETE", "/api/user/account") -> {
            val user = confirmed(c, "DELETE")
            erase(user)
            users.remove(user)
            tokens.values.removeAll { it == user.id }
            JSONObject().put("deleted", true)
        }
        c.at("GET", "/api/usage/me") -> user(c).let { JSONObject().put("used", it.used).put("limit", it.limit) }

        c.at("POST", "/api/guest/sessions") -> {
            val guest = Guest("guest-" + UUID.randomUUID(), System.currentTimeMillis())
            guests[guest.token] = guest
            JSONObject().put("token", guest.token).put("limit", GUEST_TURNS).put("expiresAt", time(guest.created + GUEST_MILLIS))
        }
        c.at("POST", "/api/guest/respond") -> {
            val guest = guests[c.token] ?: fail(401, "GUEST_EXPIRED")
            if (System.currentTimeMillis() - guest.created > GUEST_MILLIS) { guests.remove(c.token); fail(401, "GUEST_EXPIRED") }
            if (guest.turns >= GUEST_TURNS) fail(429, "GUEST_LIMIT")
            if (c.text("text").isBlank()) fail(400, "MESSAGE_INVALID")
            guest.turns++
            JSONObject().put("reply", chatReply(c.text("text"), "listen").getString("reply")).put("remaining", GUEST_TURNS - guest.turns)
        }
        c.at("DELETE", "/api/guest/sessions/current") -> JSONObject().put("ended", guests.remove(c.token) != null)

        c.at("GET", "/api/app/version") -> {
            val installed = c.query["versionCode"]?.toIntOrNull() ?: 0
            val update = latestVersionCode > installed
            JSONObject().put("latestVersionName", latestVersionName).put("latestVersionCode", latestVersionCode)
                .put("updateAvailable", update).put("forceUpdate", update && forceUpdate)
                .put("downloadUrl", "$baseUrl/download/knowpal.apk")
                .put("releaseNotes", if (update) "知伴 $latestVersionName 已发布（当前 ${c.query["versionName"].orEmpty()}），建议更新。" else "已是最新版本 $latestVersionName")
        }
        c.at("GET", "/download/knowpal.apk") -> "KnowPal stand-in package $latestVersionName ($latestVersionCode)\n".toByteArray()

        c.at("POST", "/api/agent/respond") -> respond(c, user(c))
        c.at("POST", "/api/agent/respond/stream") -> {
            val reply = respond(c, user(c))
            Stream { out ->
                event(out, "thinking", JSONObject())
                if (reply.optBoolean("transfer")) {
                    event(out, "replace", JSONObject().put("text", reply.getString("reply")))
                } else {
                    reply.getString("reply").chunked(8).forEach { Thread.sleep(15); event(out, "delta", JSONObject().put("text", it)) }
                }
                event(out, "done", reply)
            }
        }

        c.at("GET", "/api/conversations") -> {
            val user = user(c)
            JSONObject().put("items", JSONArray(conversations.filter { it.userId == user.id }.reversed().sortedByDescending { it.updatedAt }.map { it.json() }))
        }
        c.at("POST", "/api/conversations") -> {
            val title = c.text("title")
            if (title.codePointCount(0, title.length) > 64 || title.any { it.isISOControl() }) fail(400, "CONVERSATION_TITLE_INVALID")
            newConversation(user(c), title).json()
        }
        c.at("GET", "/api/conversations/*") -> conversation(c).json()
        c.at("DELETE", "/api/conversations/*") -> conversation(c).let { conversations.remove(it); JSONObject().put("deleted", true) }
        c.at("POST", "/api/conversations/*/messages") -> {
            val conversation = conversation(c)
            if (c.text("text").isBlank()) fail(400, "MESSAGE_INVALID")
            conversation.add("user", c.text("text")).json()
        }
        c.at("POST", "/api/conversations/*/messages/*/retract") ->
            message(c).takeIf { it.role == "user" }?.apply { retractedAt = now() }?.json() ?: fail(404, "MESSAGE_NOT_FOUND")
        c.at("PUT", "/api/conversations/*/messages/*/feedback") -> message(c).apply { feedback = c.text("feedback") }.json()
        c.at("DELETE", "/api/conversations/*/messages/*") -> message(c).apply { deletedForUser = true }.json()

        c.at("POST", "/api/transfer") -> {
            val user = user(c)
            val id = c.text("conversationId")
            val conversation = if (id.isNotBlank()) conversation(c, id) else conversations.lastOrNull { it.userId == user.id && it.status == "ai" } ?: newConversation(user, "人工调解")
            conversation.status = "waiting"
            conversation.waitingSince = ++tickets
            conversation.add("system", "已申请转接人工调解员" + c.text("reason").takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty())
            JSONObject().put("conversationId", conversation.id).put("status", conversation.status)
                .put("queuePosition", waitingAhead(user))
        }
        c.at("GET", "/api/transfer/queue-count") -> JSONObject().put("count", waitingAhead(user(c)))
        c.at("POST", "/api/transfer/cancel") -> {
            val conversation = conversation(c, c.text("conversationId"))
            if (conversation.status !in setOf("waiting", "human")) fail(409, "TRANSFER_NOT_ACTIVE")
            conversation.status = "ai"
            conversation.add("system", "已取消人工调解，继续与知伴对话")
            JSONObject().put("conversationId", conversation.id).put("status", conversation.status)
        }

        c.at("GET", "/api/messages") -> {
            val items = inbox(user(c))
            JSONObject().put("items", JSONArray(items)).put("unreadCount", items.count { it.optBoolean("attentionRequired") })
        }
        c.at("POST", "/api/messages/*/read") -> {
            val user = user(c)
            if (inbox(user).none { it.optString("id") == c[0] }) fail(404, "MESSAGE_NOT_FOUND")
            markRead(user, c[0])
            JSONObject().put("id", c[0]).put("read", true)
        }
        c.at("POST", "/api/messages/read-all") -> {
            val user = user(c)
            inbox(user).forEach { markRead(user, it.optString("id")) }
            JSONObject().put("unreadCount", 0)
        }

        c.at("POST", "/api/relay/recipient") -> {
            val user = user(c)
            val replyTo = c.text("replyToMessageId")
            if (replyTo.isNotBlank()) {
                val original = incoming(user, replyTo)
                JSONObject().put("replyToMessageId", replyTo).put("peerName", users.firstOrNull { it.id == original.senderId }?.display.orEmpty())
                    .put("recipientEmail", "").put("registered", true).put("deliveryChannels", JSONArray(listOf("platform")))
            } else {
                val email = recipientEmail(user, c.text("recipientEmail"))
                val peer = users.firstOrNull { it.email == email }
                JSONObject().put("recipientEmail", email).put("peerName", peer?.display.orEmpty()).put("registered", peer != null)
                    .put("deliveryChannels", JSONArray(if (peer != null) listOf("platform", "email") else listOf("email")))
            }
        }
        c.at("POST", "/api/relay/draft") -> {
            val user = user(c)
            if (c.text("replyToMessageId").isNotBlank()) incoming(user, c.text("replyToMessageId")) else recipientEmail(user, c.text("recipientEmail"))
            if (c.text("text").isBlank() || c.text("text").length > 2000) fail(400, "RELAY_MESSAGE_INVALID")
            if (c.text("details").length > 1000) fail(400, "RELAY_DETAILS_INVALID")
            safetyCheck(c.text("text") + "\n" + c.text("details"))
            val previous = objects(c.body.optJSONArray("previousVariants"))
            if (previous.any { it.optString("text").isBlank() }) fail(400, "RELAY_INVALID_PREVIOUS_VARIANTS")
            val variants = relayVariants(c.text("text"), c.text("details"), previous.map { it.optString("text") })
            JSONObject().put("draft", variants.first().getString("text")).put("variants", JSONArray(variants)).put("relayDraftId", "draft-" + UUID.randomUUID())
        }
        c.at("POST", "/api/relay/draft/safety-check") -> {
            user(c)
            safetyCheck(c.text("text") + "\n" + c.text("details"))
            JSONObject().put("status", "ok")
        }
        c.at("POST", "/api/relay/safety/*/ack") -> {
            user(c)
            if (safetyEvents.put(c[0], true) == null) { safetyEvents.remove(c[0]); fail(404, "RELAY_NOT_FOUND") }
            JSONObject().put("acknowledged", true)
        }
        c.at("POST", "/api/relay/messages") -> sendRelay(c, user(c))
        c.at("GET", "/api/relay/messages") -> {
            val user = user(c)
            JSONObject().put("items", JSONArray(relays.reversed().mapNotNull {
                when {
                    it.senderId == user.id && !it.deletedBySender -> it.delivery().put("direction", "sent").put("text", it.text)
                        .put("createdAt", it.createdAt).put("peerName", it.peerName()).put("readAt", it.readAt.ifBlank { JSONObject.NULL }).put("canReply", false).put("replyToMessageId", it.replyTo)
                    it.recipientId == user.id && !it.deletedByRecipient -> JSONObject().put("id", it.id).put("direction", "incoming").put("text", it.text)
                        .put("createdAt", it.createdAt).put("peerName", users.firstOrNull { u -> u.id == it.senderId }?.display ?: "已注销用户")
                        .put("readAt", it.readAt.ifBlank { JSONObject.NULL }).put("canReply", users.any { u -> u.id == it.senderId }).put("replyToMessageId", it.id)
                        .put("deliveryChannels", JSONArray(listOf("platform"))).put("platformStatus", "delivered")
                    else -> null
                }
            }))
        }
        c.at("GET", "/api/relay/messages/*/status") -> sent(c).apply { advanceEmail() }.delivery()
        c.at("POST", "/api/relay/messages/*/email/retry") -> {
            val relay = sent(c)
            relay.advanceEmail()
            when {
                "email" !in relay.channels -> fail(409, "RELAY_EMAIL_NOT_AVAILABLE")
                relay.emailStatus != "failed" -> fail(409, "RELAY_EMAIL_RETRY_NOT_ALLOWED")
                !relay.emailRetryAllowed -> fail(409, "RELAY_EMAIL_RETRY_LIMIT")
            }
            relay.retries++
            relay.queueEmail()
            relay.delivery()
        }
        c.at("POST", "/api/relay/messages/*/read") -> {
            val relay = incoming(user(c), c[0])
            if (relay.readAt.isBlank()) relay.readAt = now()
            JSONObject().put("id", relay.id).put("readAt", relay.readAt)
        }
        c.at("DELETE", "/api/relay/messages/*") -> {
            val user = user(c)
            val relay = relays.firstOrNull { it.id == c[0] } ?: fail(404, "RELAY_NOT_FOUND")
            if (user.id != relay.senderId && user.id != relay.recipientId) fail(403, "RELAY_FORBIDDEN")
            // Either side's delete removes the message from both lists.
            relays.remove(relay)
            JSONObject().put("deleted", true)
        }

        c.at("POST", "/api/feedback") -> {
            val user = user(c)
            val bonus = if (feedback.none { it.optString("userId") == user.id }) 2000 else 0
            feedback += JSONObject(c.body.toString()).put("userId", user.id).put("createdAt", now())
            user.bonus += bonus
            JSONObject().put("bonusTokens", bonus)
        }
        c.at("GET", "/api/experience-feedback") -> user(c).let { user -> JSONObject().put("items", JSONArray(experiences.filter { it.userId == user.id }.reversed().map { it.json() })) }
        c.at("POST", "/api/experience-feedback/research-preview") -> {
            val user = user(c)
            val sections = previewSections(user, c.text("kind"), c.text("recordId"))
            if (sections.isEmpty()) fail(409, "EXPERIENCE_RESEARCH_PREVIEW_UNAVAILABLE")
            val token = "preview-" + UUID.randomUUID()
            previews[token] = listOf(user.id, c.text("kind"), c.text("recordId")).joinToString("|")
            JSONObject().put("previewToken", token).put("sections", JSONArray(sections))
        }
        c.at("POST", "/api/experience-feedback") -> {
            val user = user(c)
            val kind = c.text("kind"); val recordId = c.text("recordId"); val score = c.body.optInt("score", -1)
            if (kind !in setOf("chat", "assessment", "relay") || recordId.isBlank() || score !in 0..10 || !c.body.has("researchConsent")) fail(400, "EXPERIENCE_FEEDBACK_INVALID")
            if (experiences.any { it.userId == user.id && it.kind == kind && it.recordId == recordId }) fail(409, "EXPERIENCE_FEEDBACK_ALREADY_SUBMITTED")
            val consent = c.body.optBoolean("researchConsent")
            if (consent && previews.remove(c.text("researchPreviewToken")) != listOf(user.id, kind, recordId).joinToString("|")) fail(409, "EXPERIENCE_RESEARCH_PREVIEW_STALE")
            Experience(newId("fb"), user.id, kind, recordId, score, if (consent) "granted" else "declined", if (consent) "reviewed_text" else "", now())
                .also { experiences += it }.json()
        }
        c.at("DELETE", "/api/experience-feedback/*/research-consent") -> {
            val user = user(c)
            val entry = experiences.firstOrNull { it.id == c[0] && it.userId == user.id } ?: fail(404, "EXPERIENCE_FEEDBACK_NOT_FOUND")
            if (entry.researchState == "granted") entry.researchState = "withdrawn"
            entry.json()
        }

        else -> assessmentRoute(c) ?: fail(404, "NOT_FOUND")
    }

    // ---- accounts ----

    private class User(val id: String, var name: String, val email: String, var phone: String, var password: String) {
        var nickname = ""; var avatar = ""; var gender = ""; var birthDate = ""
        var researchChat = false; var researchAssessment = false
        var used = 0; var bonus = 0
        val limit get() = 30_000 + bonus
        val display get() = nickname.ifBlank { name }

        fun json() = JSONObject().put("id", id).put("name", name).put("email", email).put("phone", phone).put("nickname", nickname)
            .put("avatar", avatar).put("gender", gender).put("birthDate", birthDate)
            .put("profileCompleted", nickname.isNotBlank() && gender.isNotBlank() && birthDate.isNotBlank())
            .put("researchChat", researchChat).put("researchAssessment", researchAssessment)
    }

    private fun auth(user: User): JSONObject {
        val token = "token-" + UUID.randomUUID()
        tokens[token] = user.id
        return JSONObject().put("token", token).put("user", user.json())
    }

    private fun checkCode(email: String, code: String) {
        val issued = codes[email] ?: fail(400, "VERIFICATION_CODE_INVALID")
        if (issued.first != code) fail(400, "VERIFICATION_CODE_INVALID")
        if (System.currentTimeMillis() - issued.second > 10 * 60_000) fail(400, "VERIFICATION_CODE_EXPIRED")
        codes.remove(email)
    }

    private fun confirmed(c: Call, word: String): User {
        val user = user(c)
        if (c.text("confirmation") != word) fail(400, "CONFIRMATION_REQUIRED")
        if (c.body.optString("password") != user.password) fail(401, "INVALID_CREDENTIALS")
        return user
    }

    private fun erase(user: User) {
        conversations.removeAll { it.userId == user.id }
        sessions.removeAll { it.ownerId == user.id }
        sessions.forEach { it.hiddenFor += user.id }
        relays.forEach { if (it.senderId == user.id) it.deletedBySender = true; if (it.recipientId == user.id) it.deletedByRecipient = true }
        experiences.removeAll { it.userId == user.id }
        feedback.removeAll { it.optString("userId") == user.id }
    }

    private class Guest(val token: String, val created: Long) { var turns = 0 }

    // ---- chat ----

    private inner class Conversation(val id: String, val userId: String, var title: String) {
        var status = "ai"; val createdAt = now(); var updatedAt = createdAt
        var waitingSince = 0L; var completedAt = ""; var completedSummary = ""
        val messages = mutableListOf<Message>()

        fun add(role: String, text: String, quote: String = "") = Message(newId("m"), role, text, quote).also { messages += it; updatedAt = it.createdAt }

        fun json() = JSONObject().put("id", id).put("title", title).put("status", status).put("createdAt", createdAt).put("updatedAt", updatedAt)
            .put("completedAt", completedAt).put("completedSummary", completedSummary).put("messages", JSONArray(messages.map { it.json() }))
    }

    private inner class Message(val id: String, val role: String, val text: String, val quoteText: String) {
        val createdAt = now(); var retractedAt = ""; var feedback = ""; var deletedForUser = false

        fun json() = JSONObject().put("id", id).put("role", role).put("text", if (retractedAt.isBlank()) text else "").put("createdAt", createdAt)
            .put("retracted", retractedAt.isNotBlank()).put("retractedAt", retractedAt).put("feedback", feedback)
            .put("deletedForUser", deletedForUser).put("quoteText", if (retractedAt.isBlank()) quoteText else "")
    }

    /** The conversations waiting for a mediator ahead of the user's own waiting one (all of them when it has none). */
    private fun waitingAhead(user: User): Int {
        val own = conversations.filter { it.userId == user.id && it.status == "waiting" }.maxOfOrNull { it.waitingSince } ?: Long.MAX_VALUE
        return conversations.count { it.status == "waiting" && it.userId != user.id && it.waitingSince < own }
    }

    /** The mediator's side: writing takes the conversation (status `human`) and adds a mediator message. */
    fun mediatorWrites(conversationId: String, text: String) = synchronized(lock) {
        val conversation = conversations.first { it.id == conversationId }
        conversation.status = "human"
        conversation.add("mediator", text).id
    }

    /** The mediator ends the conversation (status `closed`) with a summary of it. */
    fun mediatorEnds(conversationId: String, summary: String) = synchronized(lock) {
        val conversation = conversations.first { it.id == conversationId }
        conversation.status = "closed"
        conversation.completedAt = now()
        conversation.completedSummary = summary
    }

    private fun newConversation(user: User, title: String) = Conversation(newId("c"), user.id, title).also { conversations += it }

    private fun conversation(c: Call, id: String = c[0]): Conversation {
        val user = user(c)
        return conversations.firstOrNull { it.id == id && it.userId == user.id } ?: fail(404, "NOT_FOUND")
    }

    private fun message(c: Call): Message = conversation(c).messages.firstOrNull { it.id == c[1] } ?: fail(404, "MESSAGE_NOT_FOUND")

    /** Stores the exchange in its conversation and returns the reply object; a repeated requestId gets the stored reply. */
    private fun respond(c: Call, user: User): JSONObject {
        val text = c.text("text")
        if (text.isBlank()) fail(400, "MESSAGE_INVALID")
        val key = user.id + "|" + c.text("requestId")
        if (c.text("requestId").isNotBlank()) streamed[key]?.let { return it }
        if (user.used >= user.limit) fail(429, "AI_TOKEN_LIMIT_REACHED")
        val id = c.text("conversationId")
        val conversation = if (id.isNotBlank()) conversation(c, id) else conversations.lastOrNull { it.userId == user.id && it.status == "ai" } ?: newConversation(user, text.take(20))
        val reply = chatReply(text, c.text("dialogueMode").ifBlank { "listen" }, c.text("quoteText"))
        val question = conversation.add("user", text, c.text("quoteText"))
        val answer = conversation.add("assistant", reply.getString("reply"))
        user.used += text.length + answer.text.length
        reply.put("usage", JSONObject().put("userUsed", user.used).put("limit", user.limit))
            .put("conversationId", conversation.id).put("userMessageId", question.id).put("aiMessageId", answer.id)
        if (c.text("requestId").isNotBlank()) streamed[key] = reply
        return reply
    }

    // ---- inbox ----

    private fun inbox(user: User): List<JSONObject> {
        val relayItems = relays.filter { it.recipientId == user.id && !it.deletedByRecipient }.map {
            JSONObject().put("id", "relay-${it.id}").put("kind", "relay").put("title", "${users.firstOrNull { u -> u.id == it.senderId }?.display ?: "对方"} 给你传话")
                .put("summary", it.text.take(40)).put("createdAt", it.createdAt).put("readAt", it.readAt.ifBlank { JSONObject.NULL }).put("actionAvailable", true)
                .put("actionLabel", "查看消息").put("relayMessageId", it.id).put("status", "").put("attentionRequired", it.readAt.isBlank())
        }
        val inviteItems = sessions.filter { it.mode == 1 && it.inviteEmail == user.email && user.id !in it.hiddenFor }.map {
            val status = it.inviteStatusNow()
            val actionable = status in setOf("pending", "accepted") && it.status != "COMPLETED"
            JSONObject().put("id", "invite-${it.id}").put("kind", "assessment_invite")
                .put("title", "${users.firstOrNull { u -> u.id == it.ownerId }?.display ?: "对方"} 邀请你参与双人评估")
                .put("summary", "邀请码 ${it.inviteCode}，请在有效期内接受邀请并完成本人的评估").put("createdAt", it.createdAt).put("readAt", it.inviteReadAt)
                .put("actionAvailable", actionable).put("actionLabel", "").put("assessmentSessionId", it.id).put("inviteCode", it.inviteCode)
                .put("status", if (it.status == "PAUSED" && status == "pending") "paused" else status).put("expiresAt", it.expiresAt)
                .put("attentionRequired", it.inviteReadAt.isBlank() && actionable)
        }
        return (relayItems + inviteItems).sortedByDescending { it.optString("createdAt") }
    }

    private fun markRead(user: User, id: String) {
        relays.firstOrNull { "relay-${it.id}" == id && it.recipientId == user.id && it.readAt.isBlank() }?.readAt = now()
        sessions.firstOrNull { "invite-${it.id}" == id && it.inviteReadAt.isBlank() }?.inviteReadAt = now()
    }

    // ---- relay ----

    private inner class Relay(val id: String, val senderId: String, val recipientEmail: String, val recipientId: String?, val text: String, val replyTo: String, val clientMessageId: String) {
        val createdAt = now()
        val channels = if (replyTo.isNotBlank()) listOf("platform") else if (recipientId != null) listOf("platform", "email") else listOf("email")
        var emailStatus = ""; var emailRetryAllowed = false; var emailUpdatedAt = ""; var retries = 0
        var readAt = ""; var deletedBySender = false; var deletedByRecipient = false

        fun peerName() = users.firstOrNull { it.id == recipientId }?.display ?: recipientEmail

        /** The stand-in mail service: records the mail now and settles it on the next status query. */
        fun queueEmail() {
            emailStatus = "pending"; emailRetryAllowed = false; emailUpdatedAt = now()
            mails += JSONObject().put("relayId", id).put("to", recipientEmail).put("text", text).put("at", emailUpdatedAt)
        }

        fun advanceEmail() {
            if (emailStatus != "pending") return
            val undeliverable = recipientEmail.endsWith(".invalid")
            emailStatus = if (undeliverable) "failed" else "sent"
            emailRetryAllowed = undeliverable && retries < 2
            emailUpdatedAt = now()
        }

        fun delivery() = JSONObject().put("id", id).put("deliveryChannels", JSONArray(channels))
            .put("platformStatus", if ("platform" in channels) "delivered" else "not_applicable")
            .put("emailStatus", if ("email" in channels) emailStatus else "not_applicable").put("emailRetryAllowed", emailRetryAllowed)
            .put("emailUpdatedAt", emailUpdatedAt).put("recipientEmail", recipientEmail).put("deduplicated", false)
    }

    private fun recipientEmail(user: User, raw: String): String {
        val email = norm(raw)
        if (!validEmail(email)) fail(400, "RELAY_RECIPIENT_INVALID")
        if (email == user.email) fail(400, "RELAY_SELF_SEND")
        return email
    }

    private fun incoming(user: User, id: String): Relay {
        val relay = relays.firstOrNull { it.id == id } ?: fail(404, "RELAY_NOT_FOUND")
        if (relay.recipientId != user.id || relay.deletedByRecipient) fail(403, "RELAY_FORBIDDEN")
        return relay
    }

    private fun sent(c: Call): Relay {
        val user = user(c)
        val relay = relays.firstOrNull { it.id == c[0] } ?: fail(404, "RELAY_NOT_FOUND")
        if (relay.senderId != user.id) fail(403, "RELAY_FORBIDDEN")
        return relay
    }

    private fun safetyCheck(text: String) {
        val word = riskWords.find(text)?.value ?: return
        val id = "safety-" + UUID.randomUUID()
        safetyEvents[id] = false
        val selfHarm = Regex("自杀|自残|不想活").containsMatchIn(text)
        throw ApiError(409, "RELAY_SAFETY_REQUIRED", JSONObject()
            .put("guidance", "特别安全提示：你的文字里出现了「$word」。在对方情绪不稳定时发送这类内容可能让冲突升级。请先确认自己处在安全环境；如遇紧急危险请拨打 110" + if (selfHarm) "，也可拨打心理援助热线 12356。" else "。")
            .put("safetyKind", if (selfHarm) "self_harm" else "violence").put("templateVersion", "stand-in-1").put("relayDraftId", id))
    }

    private fun sendRelay(c: Call, user: User): JSONObject {
        val text = c.text("text")
        if (!c.body.optBoolean("confirmed") || c.text("confirmedText") != text) fail(409, "RELAY_CONFIRMATION_REQUIRED")
        if (text.isBlank() || text.length > 2000) fail(400, "RELAY_MESSAGE_INVALID")
        val clientId = c.text("clientMessageId")
        if (clientId.isBlank()) fail(400, "RELAY_IDEMPOTENCY_INVALID")
        relays.firstOrNull { it.senderId == user.id && it.clientMessageId == clientId }?.let {
            if (it.text != text) fail(409, "RELAY_IDEMPOTENCY_CONFLICT")
            return it.delivery().put("deduplicated", true)
        }
        safetyCheck(text)
        val replyTo = c.text("replyToMessageId")
        val relay = if (replyTo.isNotBlank()) {
            val original = incoming(user, replyTo)
            val sender = users.firstOrNull { it.id == original.senderId } ?: fail(409, "RELAY_RECIPIENT_DISABLED")
            Relay(newId("r"), user.id, sender.email, sender.id, text, replyTo, clientId)
        } else {
            val email = recipientEmail(user, c.text("recipientEmail"))
            Relay(newId("r"), user.id, email, users.firstOrNull { it.email == email }?.id, text, "", clientId)
        }
        if ("email" in relay.channels) relay.queueEmail()
        relays += relay
        return relay.delivery()
    }

    // ---- experience feedback ----

    private class Experience(val id: String, val userId: String, val kind: String, val recordId: String, val score: Int, var researchState: String, val researchScope: String, val createdAt: String) {
        fun json() = JSONObject().put("id", id).put("kind", kind).put("recordId", recordId).put("score", score)
            .put("researchState", researchState).put("createdAt", createdAt).put("researchScope", researchScope)
    }

    /** The sample that would be shared for research, built from the stored record, with long digit runs and e-mails masked. */
    private fun previewSections(user: User, kind: String, recordId: String): List<JSONObject> {
        fun mask(text: String) = text.replace(Regex("[^@\\s]+@[^@\\s]+"), "***@***").replace(Regex("\\d{5,}"), "****")
        fun section(label: String, text: String) = JSONObject().put("label", label).put("text", mask(text))
        return when (kind) {
            "chat" -> conversations.firstOrNull { it.id == recordId && it.userId == user.id }?.messages
                ?.filter { !it.deletedForUser && it.retractedAt.isBlank() && it.role in setOf("user", "assistant") && it.text.isNotBlank() }
                ?.map { section(if (it.role == "user") "我" else "知伴", it.text) }
            "relay" -> relays.firstOrNull { it.id == recordId && it.senderId == user.id }?.let { listOf(section("传话内容", it.text)) }
            "assessment" -> sessions.firstOrNull { it.id == recordId }?.let { session ->
                val side = session.sideOf(user) ?: return@let null
                if (!side.submitted) return@let null
                val report = sideReport(session, side)
                objects(report.optJSONArray("dimensions")).map { section(it.optString("title"), "风险参考分 ${it.optInt("score")}") } +
                    section("综合结果", "综合风险参考分 ${report.optInt("score")}")
            }
            else -> null
        } ?: fail(404, "EXPERIENCE_RESEARCH_PREVIEW_UNAVAILABLE")
    }

    // ---- assessment ----

    private class Side(val userId: String) {
        var consent: JSONObject? = null
        var safety = mapOf<String, String>()
        var riskLevel = "UNKNOWN"; var hardTriggered = false
        val answers = linkedMapOf<Int, Int>()
        val facts = linkedMapOf<String, String>()
        val orientation = linkedMapOf<String, String>()
        var submitted = false
        var review: Int? = null
        val reviewed = mutableSetOf<Int>()
    }

    private inner class Session(val id: String, val ownerId: String, val mode: Int, val inviteEmail: String, var version: Int, validHours: Int) {
        val createdAt = now()
        val inviteCode = if (mode == 1) UUID.randomUUID().toString().take(6).uppercase() else ""
        val expiresAt = if (mode == 1) time(System.currentTimeMillis() + validHours * 3_600_000L) else ""
        var inviteStatus = if (mode == 1) "pending" else ""
        var inviteReadAt = ""
        var status = "IN_PROGRESS"; var completedAt = ""
        val owner = Side(ownerId); var partner: Side? = null
        val questions = linkedMapOf<Int, JSONObject>()
        val hiddenFor = mutableSetOf<String>()

        fun inviteStatusNow() = if (inviteStatus == "pending" && Instant.parse(expiresAt).isBefore(Instant.now())) "expired" else inviteStatus
        fun invited(user: User) = mode == 1 && user.email == inviteEmail
        fun sideOf(user: User) = if (user.id == ownerId) owner else partner?.takeIf { it.userId == user.id }
    }

    private fun session(c: Call): Pair<Session, User> {
        val user = user(c)
        val session = sessions.firstOrNull { it.id == c[0] && user.id !in it.hiddenFor && (it.ownerId == user.id || it.invited(user)) } ?: fail(404, "NOT_FOUND")
        return session to user
    }

    /** The caller's side, ready for answers: invitation accepted, consent given and safety screened. */
    private fun preparedSide(session: Session, user: User, needSafety: Boolean = true): Side {
        val side = session.sideOf(user) ?: fail(409, "ASSESSMENT_INVITE_NOT_ACCEPTED")
        if (needSafety && side.consent == null) fail(409, "ASSESSMENT_CONSENT_REQUIRED")
        if (needSafety && side.safety.isEmpty()) fail(409, "ASSESSMENT_SAFETY_REQUIRED")
        if (needSafety && side.submitted) fail(409, "ASSESSMENT_INVALID_STATE")
        return side
    }

    private fun changed(session: Session): Session {
        if (session.status == "PAUSED") session.status = "IN_PROGRESS"
        val inviteActive = session.mode == 1 && session.inviteStatusNow() in setOf("pending", "accepted")
        if (session.status != "COMPLETED" && session.owner.submitted && (!inviteActive || session.partner?.submitted == true)) {
            session.status = "COMPLETED"
            session.completedAt = now()
            if (inviteActive) session.inviteStatus = "completed"
        }
        return session
    }

    private fun readQuestions(session: Session, array: JSONArray?) = objects(array).forEach { if (it.optInt("id") > 0) session.questions[it.optInt("id")] = it }

    private fun putAnswers(side: Side, answers: JSONObject?) {
        if (answers == null || answers.length() == 0) return
        side.answers.clear()
        answers.keys().forEach { key -> key.toIntOrNull()?.let { side.answers[it] = answers.optInt(key) } }
    }

    private fun submit(session: Session, side: Side, c: Call): JSONObject {
        putAnswers(side, c.body.optJSONObject("answers"))
        side.facts += strings(c.body.optJSONObject("facts"))
        if (c.body.has("assessmentVersion")) session.version = c.body.optInt("assessmentVersion", session.version)
        if (side.answers.isEmpty()) fail(409, "ASSESSMENT_NOT_READY")
        side.submitted = true
        return view(changed(session), side.userId)
    }

    private fun sideReport(session: Session, side: Side): JSONObject {
        if (side.hardTriggered && session.version >= 2) return safetyReport(session.questions, side.answers, side.safety, session.version)
        val partner = session.partner
        val joint = if (partner != null && partner.submitted && session.owner.submitted && !partner.hardTriggered && !session.owner.hardTriggered) {
            jointReport(session.questions, session.owner.answers, partner.answers, session.version)
        } else null
        return assessmentReport(session.questions, side.answers, side.facts, side.orientation, session.version, side.riskLevel, joint)
    }

    private fun view(session: Session, viewerId: String): JSONObject {
        val isOwner = viewerId == session.ownerId
        val side = if (isOwner) session.owner else session.partner?.takeIf { it.userId == viewerId }
        val other = if (isOwner) session.partner else session.owner
        val report = side?.takeIf { it.submitted }?.let { sideReport(session, it) }
        return JSONObject().put("id", session.id).put("category", "divorce").put("mode", session.mode).put("status", session.status)
            .put("inviteEmail", session.inviteEmail).put("inviteCode", session.inviteCode).put("inviteStatus", session.inviteStatusNow())
            .put("expiresAt", session.expiresAt).put("createdAt", session.createdAt).put("completedAt", session.completedAt)
            .put("isOwner", isOwner).put("assessmentVersion", session.version)
            .put("answers", JSONObject().apply { side?.answers?.forEach { (id, value) -> put(id.toString(), value) } })
            .put("answeredCount", side?.answers?.size ?: 0).put("ownerAnsweredCount", session.owner.answers.size)
            .put("partnerAnsweredCount", session.partner?.answers?.size ?: 0)
            .put("riskLevel", side?.riskLevel ?: "UNKNOWN").put("hardTriggered", side?.hardTriggered ?: false)
            .put("questions", JSONArray(session.questions.values.toList()))
            .put("facts", JSONObject(side?.facts.orEmpty().toMap())).put("safetyAnswers", JSONObject(side?.safety.orEmpty()))
            .put("orientation", JSONObject(side?.orientation.orEmpty().toMap()))
            .put("consent", side?.consent?.let { JSONObject().put(if (isOwner) "owner" else "partner", it) } ?: JSONObject())
            .put("mySubmitted", side?.submitted ?: false).put("partnerSubmitted", other?.submitted ?: false)
            .put("submissionState", when {
                side?.submitted == true && session.status == "COMPLETED" -> "SUBMITTED"
                side?.submitted == true -> "WAITING_PARTNER"
                other?.submitted == true -> "PARTNER_SUBMITTED"
                else -> "NOT_SUBMITTED"
            })
            .put("reviewQuestion", side?.review?.let { id ->
                JSONObject().put("questionId", id).put("message", "「${session.questions[id]?.optString("prompt") ?: "第 $id 题"}」与同一方面的其他回答差别较大，请再确认一次")
            })
            .put("score", report?.optInt("score") ?: -1).put("report", report)
    }

    private fun assessmentRoute(c: Call): Any? = when {
        c.at("POST", "/api/assessment/questions") -> {
            val user = user(c)
            JSONObject().put("questions", JSONArray(questionBank(c.text("mode") == "dual"))).put("source", "stand-in")
                .put("usage", JSONObject().put("used", user.used).put("limit", user.limit))
        }
        c.at("GET", "/api/assessment/safety-questions") -> { user(c); JSONObject().put("items", JSONArray(safetyQuestions())) }
        c.at("POST", "/api/assessment/sessions") -> {
            val user = user(c)
            val mode = if (c.body.optInt("mode") == 1) 1 else 0
            val email = norm(c.text("inviteEmail"))
            if (mode == 1 && (!validEmail(email) || email == user.email)) fail(400, "ASSESSMENT_INVITE_INVALID")
            val session = Session(newId("s"), user.id, mode, if (mode == 1) email else "", c.body.optInt("assessmentVersion", 2),
                c.body.optInt("inviteValidHours", 48).coerceIn(1, 168))
            session.owner.orientation += strings(c.body.optJSONObject("orientation"))
            questionBank(mode == 1).forEach { session.questions[it.getInt("id")] = it }
            sessions += session
            view(session, user.id)
        }
        c.at("GET", "/api/assessment/sessions") -> {
            val user = user(c)
            JSONObject().put("items", JSONArray(sessions.filter { user.id !in it.hiddenFor && (it.ownerId == user.id || it.invited(user)) }
                .reversed().map { view(it, user.id) }))
        }
        c.at("GET", "/api/assessment/sessions/*") || c.at("POST", "/api/assessment/sessions/*/report") -> {
            val (session, user) = session(c)
            if (c.exchange.requestMethod == "POST" && session.sideOf(user)?.submitted != true) fail(409, "ASSESSMENT_NOT_READY")
            view(session, user.id)
        }
        c.at("DELETE", "/api/assessment/sessions/*") -> {
            val (session, user) = session(c)
            if (session.ownerId == user.id) sessions.remove(session) else session.hiddenFor += user.id
            JSONObject().put("deleted", true)
        }
        c.at("GET", "/api/assessment/sessions/*/resume") -> {
            val (session, user) = session(c)
            if (session.status == "PAUSED") changed(session)
            view(session, user.id)
        }
        c.at("GET", "/api/assessment/sessions/*/events") -> {
            val (session, user) = session(c)
            Stream { out -> watch(out, session, user.id) }
        }
        c.at("POST", "/api/assessment/sessions/*/consent") -> {
            val (session, user) = session(c)
            val side = preparedSide(session, user, needSafety = false)
            val items = objects(c.body.optJSONArray("items")).filter { it.optBoolean("accepted") }.map { it.optString("type") }
            val all = c.body.optBoolean("accepted")
            if (!all && items.isEmpty()) fail(400, "ASSESSMENT_CONSENT_REQUIRED")
            side.consent = JSONObject().put("assessment", all || "ASSESSMENT" in items).put("ai", all || "AI" in items)
                .put("sensitiveData", all || "SENSITIVE_DATA" in items).put("jointReport", all || "JOINT_REPORT" in items)
                .put("policyVersion", c.text("policyVersion")).put("acceptedAt", now())
            view(changed(session), user.id)
        }
        c.at("POST", "/api/assessment/sessions/*/safety") -> {
            val (session, user) = session(c)
            val side = preparedSide(session, user, needSafety = false)
            if (side.consent == null) fail(409, "ASSESSMENT_CONSENT_REQUIRED")
            val answers = strings(c.body.optJSONObject("answers"))
            if ((1..5).any { answers["Q_SAFE_00$it"].isNullOrBlank() }) fail(400, "ASSESSMENT_SAFETY_REQUIRED")
            side.safety = answers
            side.hardTriggered = listOf(1, 2, 4, 5).any { answers["Q_SAFE_00$it"] == "YES" } || answers["Q_SAFE_003"] == "YES"
            side.riskLevel = when {
                side.hardTriggered -> "RED"
                answers.values.any { it in setOf("UNSURE", "SOMETIMES") } || answers["Q_SAFE_006"] == "NO" -> "YELLOW"
                else -> "GREEN"
            }
            if (side.hardTriggered && session.version >= 2) {
                if (session.inviteStatusNow() == "pending" && side === session.owner) session.inviteStatus = "cancelled"
                side.submitted = true
            }
            val allowed = if (side.hardTriggered) listOf(0) else if (answers["Q_SAFE_006"] == "YES") listOf(0, 1) else listOf(0)
            JSONObject().put("riskLevel", side.riskLevel).put("hardTriggered", side.hardTriggered).put("allowedModes", JSONArray(allowed))
                .put("session", view(changed(session), user.id))
        }
        c.at("POST", "/api/assessment/sessions/*/pause") -> {
            val (session, user) = session(c)
            if (session.status == "IN_PROGRESS") session.status = "PAUSED"
            view(session, user.id)
        }
        c.at("POST", "/api/assessment/sessions/*/answers") -> {
            val (session, user) = session(c)
            val side = preparedSide(session, user)
            val reviewId = c.text("reviewQuestionId").toIntOrNull()
            if (c.body.has("reviewQuestionId") && (reviewId == null || reviewId != side.review)) fail(409, "ASSESSMENT_REVIEW_STALE")
            reviewId?.let { side.reviewed += it; side.review = null }
            readQuestions(session, c.body.optJSONArray("questions"))
            putAnswers(side, c.body.optJSONObject("answers"))
            side.facts += strings(c.body.optJSONObject("facts"))
            side.review = reviewCandidate(session.questions, side.answers, side.reviewed)
            view(changed(session), user.id)
        }
        c.at("PUT", "/api/assessment/sessions/*/facts") -> {
            val (session, user) = session(c)
            val side = preparedSide(session, user, needSafety = false)
            side.facts += strings(c.body.optJSONObject("facts"))
            side.orientation += strings(c.body.optJSONObject("orientation"))
            view(changed(session), user.id)
        }
        c.at("POST", "/api/assessment/sessions/*/follow-ups") -> {
            val (session, user) = session(c)
            val side = preparedSide(session, user)
            readQuestions(session, c.body.optJSONArray("questions"))
            putAnswers(side, c.body.optJSONObject("answers"))
            val followUps = followUpQuestions(session.questions, side.answers)
            followUps.forEach { session.questions[it.getInt("id")] = it }
            changed(session)
            JSONObject().put("followUps", JSONArray(followUps))
        }
        c.at("POST", "/api/assessment/sessions/*/complete") || c.at("POST", "/api/assessment/sessions/*/finalize") -> {
            val (session, user) = session(c)
            if (session.sideOf(user)?.submitted == true) view(session, user.id) else submit(session, preparedSide(session, user), c)
        }
        c.at("POST", "/api/assessment/sessions/*/invite/accept") -> {
            val (session, user) = session(c)
            if (session.mode != 1) fail(409, "ASSESSMENT_INVITE_NOT_ISSUED")
            if (!session.invited(user)) fail(403, "ASSESSMENT_INVITE_INVALID")
            when (session.inviteStatusNow()) {
                "expired" -> fail(409, "ASSESSMENT_INVITE_EXPIRED")
                "pending" -> { session.inviteStatus = "accepted"; session.partner = Side(user.id); changed(session) }
                "accepted" -> Unit
                else -> fail(409, "ASSESSMENT_INVITE_INVALID")
            }
            view(session, user.id)
        }
        c.at("POST", "/api/assessment/sessions/*/invite/cancel") -> {
            val (session, user) = session(c)
            if (session.inviteStatusNow() !in setOf("pending", "accepted")) fail(409, "ASSESSMENT_INVALID_STATE")
            session.inviteStatus = if (user.id == session.ownerId) "cancelled" else "declined"
            view(changed(session), user.id)
        }
        else -> null
    }

    /** Sends the session as one event now and again whenever the viewer's copy changes, until it is deleted or the client goes away. */
    private fun watch(out: OutputStream, session: Session, viewerId: String) {
        var last = ""
        var quiet = 0L
        while (running) {
            val current = synchronized(lock) { if (session in sessions && viewerId !in session.hiddenFor) view(session, viewerId).toString() else null } ?: return
            if (current != last) {
                out.write("event: session\ndata: $current\n\n".toByteArray())
                out.flush()
                last = current
                quiet = 0
            } else if (++quiet % 100 == 0L) {
                out.write(": keep-alive\n\n".toByteArray())
                out.flush()
            }
            Thread.sleep(100)
        }
    }

    private companion object {
        const val GUEST_TURNS = 5
        const val GUEST_MILLIS = 30 * 60_000L
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC)
        fun time(millis: Long): String = FORMAT.format(Instant.ofEpochMilli(millis))
        fun now(): String = time(System.currentTimeMillis())
    }
}
