/*
 * Dispose hook with an empty dispose, so disposal has no effect.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.DisposableEffectResult

private class NoopDisposer : DisposableEffectResult {
    override fun dispose() {
    }
}
