/*
 * Callback that stores the given message in shared state, replacing any earlier quoted message.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.MutableState

class SetQuotedMessage(
    private val state: MutableState<ChatMessage?>
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        state.value = message
    }
}
