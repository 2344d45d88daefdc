/*
 * Turns a send-with-quote callback into a text-only one that passes no quote.
 */
package com.quaravel.knowpal

class SendWithoutQuote(
    private val onSend: (String, ChatMessage?) -> Unit
) : (String) -> Unit {
    override fun invoke(text: String) {
        onSend(text, null)
    }
}
