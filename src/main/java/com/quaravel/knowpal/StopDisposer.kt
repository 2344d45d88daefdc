/*
 * Dispose hook that runs the captured stop callback when the effect ends.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.DisposableEffectResult

internal class StopDisposer(
    private val stop: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        stop()
    }
}
