/*
 * Compose dispose hook that sets a shared Boolean state to false when its effect ends.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ActiveStateReset(
    private val activeDelegate: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        activeDelegate.value = false
    }
}
