package com.quaravel.knowpal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quaravel.knowpal.stubs.StandInBackend
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in backend on a free localhost port and writes its URL as the app's
 * `backend_url` setting. Put it outside the compose rule (RuleChain or a lower `order`)
 * so the setting is written before MainActivity starts.
 */
class StandInBackendRule(val backend: StandInBackend = StandInBackend()) : ExternalResource() {
    override fun before() {
        val url = backend.start()
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("knowpal_store", Context.MODE_PRIVATE)
            .edit().putString("backend_url", url).commit()
    }

    override fun after() = backend.stop()
}

internal fun store() = KnowPalStore(ApplicationProvider.getApplicationContext<Context>())

/** Calls the stand-in's HTTP API as [token] (none when blank); the reply carries the response code as `httpStatus`. */
internal fun api(method: String, path: String, token: String = "", body: JSONObject? = null): JSONObject {
    val connection = URL(store().backendUrl() + path).openConnection() as HttpURLConnection
    connection.requestMethod = method
    if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
    return JSONObject(stream.bufferedReader().use { it.readText() }).put("httpStatus", connection.responseCode)
}

/** Registers [email] through the stand-in's HTTP API and returns its token. */
internal fun registerAccount(email: String, name: String = email.substringBefore('@')): String {
    val code = api("POST", "/api/auth/send-code", body = JSONObject().put("email", email)).getString("code")
    val body = JSONObject().put("name", name).put("email", email).put("password", "secret1").put("code", code)
    return api("POST", "/api/auth/register", body = body).getString("token")
}

/** Registers [email] and stores its session the way sign-in does, the agreement accepted; returns the token. */
internal fun registerAndSignIn(email: String, name: String = email.substringBefore('@')): String {
    val token = registerAccount(email, name)
    store().markAgreementAccepted()
    store().saveSession(email, token)
    return token
}
