package com.quaravel.knowpal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quaravel.knowpal.stubs.StandInBackend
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
