/*
 * Ends the guest experience on the backend and empties the guest token on dispose, but only when
 * built with leavingGuest set.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class GuestTokenDisposer(
    private val leavingGuest: Boolean,
    private val backendClient: BackendClient,
    private val guestTokenDelegate: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // This flag is fixed at construction, not read at dispose time.
        if (leavingGuest) {
            // The token is sent before it is cleared, so this order matters.
            backendClient.endGuestExperience(guestTokenDelegate.value)
            guestTokenDelegate.value = ""
        }
    }
}
