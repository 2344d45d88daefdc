/*
 * Draws one chat row for a lazy list: it casts the item at the index to ChatMessage and hands it
 * to ChatMessageItem with the callbacks, adapted so that sending drops the quote and quoting
 * writes the shared quoted-message state.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ChatItemContent(
    private val items: List<Any?>,
    private val onSend: (String, ChatMessage?) -> Unit,
    private val onRetractMessage: (ChatMessage) -> Unit,
    private val onDeleteMessage: (ChatMessage) -> Unit,
    private val onMessageFeedback: (ChatMessage, String) -> Unit,
    private val quotedMessage: MutableState<ChatMessage?>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Throws ClassCastException if that item is not a ChatMessage.
        val message = items[index] as ChatMessage
        val sendWithoutQuote: (String) -> Unit = androidx.compose.runtime.remember(onSend) {
            SendWithoutQuote(onSend)
        }
        // There are no remember keys, so the setter keeps the first quotedMessage state across
        // recompositions.
        val setQuoted: (ChatMessage) -> Unit = androidx.compose.runtime.remember {
            SetQuotedMessage(quotedMessage)
        }
        ChatMessageItem(
            message, sendWithoutQuote, onRetractMessage, setQuoted,
            onDeleteMessage, onMessageFeedback
        )
    }
}
