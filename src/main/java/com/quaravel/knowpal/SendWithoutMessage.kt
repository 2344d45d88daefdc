package com.quaravel.knowpal

/**
 * Adapts onSend to one argument, always passing no quoted message.
 */
class SendWithoutMessage(
    private val onSend: (String, ChatMessage?) -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        onSend(it, null)
    }
}
