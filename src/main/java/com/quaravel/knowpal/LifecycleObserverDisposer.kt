/*
 * Dispose hook that removes the captured observer from its lifecycle when the effect ends; with a
 * null lifecycle, disposal does nothing.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposer(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
