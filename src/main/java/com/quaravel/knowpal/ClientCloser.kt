/*
 * Compose dispose hook that closes the captured backend client when its effect ends.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.DisposableEffectResult

internal class ClientCloser(
    private val backendClient: BackendClient
) : DisposableEffectResult {
    override fun dispose() {
        backendClient.close()
    }
}
