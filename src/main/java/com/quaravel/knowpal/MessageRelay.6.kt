package com.quaravel.knowpal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun EmojiLabel(emoji: String) {
    Text(emoji)
}

@Composable
private fun ConfirmTitleText(preview: RelaySendPreview) {
    Text("确认发送给 ${preview.recipient.label}")
}

@Composable
private fun PreviewContent(preview: RelaySendPreview, errorState: MutableState<String>) {
    // Height is capped at 360dp and the column scrolls, so a draft near 2000 characters and an
    // error message stay reachable inside that height.
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(preview.text)
        Text(relayRecipientChannels(preview.recipient), style = MaterialTheme.typography.bodySmall)
        Text(
            "仅发送以上文字。原文、其他草稿和调解对话不会额外发送给对方。邮件会说明内容来自知伴APP。",
            style = MaterialTheme.typography.bodySmall,
        )
        // An empty or whitespace-only value means there is no error, and nothing is drawn.
        if (errorState.value.isNotBlank()) {
            Text(
                errorState.value,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun ConfirmButton(
    preview: RelaySendPreview,
    onSend: suspend (RelaySendPreview) -> RelayDeliveryResult,
    sending: MutableState<Boolean>,
    vararg relayStates: MutableState<*>,
) {
    // The button is disabled while sending is true, so repeated taps cannot start a second send of
    // the same preview.
    TextButton(
        onClick = { confirmSend(preview, onSend, sending, *relayStates) },
        enabled = !sending.value,
    ) {
        ConfirmButtonLabel(sending)
    }
}

private fun selectVariant(
    variant: RelayDraftVariant,
    variantId: MutableState<String>,
    draftText: MutableState<String>,
    sourceText: MutableState<String>,
    tone: MutableState<String>,
    style: MutableState<String>,
    length: MutableState<String>,
    mode: MutableState<String>,
    status: MutableState<String>,
    flag: MutableState<Boolean>,
    error: MutableState<String>,
    extra: MutableState<String>,
) {
    variantId.value = variant.id
    // The chosen variant's text goes through the same changeDraft path as typed edits and emoji,
    // so it updates the same ten states.
    changeDraft(draftText, sourceText, tone, style, length, mode, status, flag, error, extra, variant.text)
}

private fun requestGenerate(
    flagOn: Boolean,
    generate: suspend (String) -> Unit,
    relayState1: MutableState<*>,
    relayState2: MutableState<*>,
    relayState3: MutableState<*>,
    relayState4: MutableState<*>,
    relayState5: MutableState<*>,
    relayState6: MutableState<*>,
    relayState7: MutableState<*>,
    relayState8: MutableState<*>,
    followUp: suspend (String) -> Unit,
    relayState9: MutableState<*>,
    relayState10: MutableState<*>,
    relayState11: MutableState<*>,
    relayState12: MutableState<*>,
    relayState13: MutableState<*>,
    relayState14: MutableState<*>,
    relayState15: MutableState<*>,
    relayState16: MutableState<*>,
    relayState17: MutableState<*>,
    relayState18: MutableState<*>,
    relayState19: MutableState<*>,
    relayState20: MutableState<*>,
    relayState21: MutableState<*>,
    notify: (String) -> Unit,
    relayState22: MutableState<*>,
    relayState23: MutableState<*>,
    relayState24: MutableState<*>,
    finish: suspend (String) -> Unit,
    relayState25: MutableState<*>,
    relayState26: MutableState<*>,
    relayState27: MutableState<*>,
    input: String,
    relayState28: MutableState<*>,
) {
    // Arguments are passed by position, and many share the type MutableState<*>. Their order must
    // match generateDraft's parameters exactly, because a swap still compiles and quietly hands
    // the wrong state to that slot.
    generateDraft(
        flagOn, generate,
        relayState1, relayState2, relayState3, relayState4, relayState5, relayState6, relayState7, relayState8,
        followUp,
        relayState9, relayState10, relayState11, relayState12, relayState13, relayState14, relayState15,
        relayState16, relayState17, relayState18, relayState19, relayState20, relayState21,
        notify,
        relayState22, relayState23, relayState24,
        finish,
        relayState25, relayState26, relayState27,
        input, relayState28,
    )
}

private fun onDraftTextChanged(
    draftText: MutableState<String>,
    sourceText: MutableState<String>,
    tone: MutableState<String>,
    style: MutableState<String>,
    length: MutableState<String>,
    mode: MutableState<String>,
    status: MutableState<String>,
    flag: MutableState<Boolean>,
    error: MutableState<String>,
    extra: MutableState<String>,
    text: String,
) {
    // Drafts are capped at 2000 characters; longer input is ignored.
    if (text.length <= 2000) {
        changeDraft(draftText, sourceText, tone, style, length, mode, status, flag, error, extra, text)
    }
}

@Composable
private fun CharCounterText(draftText: MutableState<String>) {
    // String.length counts UTF-16 units, the same measure the 2000 cap and the emoji buttons use.
    // An emoji therefore adds 2 to this counter.
    Text("${draftText.value.length}/2000 · 可直接修改")
}

@Composable
private fun FlowRowScope.EmojiRow(
    flagOn: Boolean,
    draftText: MutableState<String>,
    sourceText: MutableState<String>,
    tone: MutableState<String>,
    style: MutableState<String>,
    length: MutableState<String>,
    mode: MutableState<String>,
    status: MutableState<String>,
    flag: MutableState<Boolean>,
    error: MutableState<String>,
    extra: MutableState<String>,
) {
    // Each of these emoji is one code point outside the Basic Multilingual Plane, so String.length
    // counts it as 2 UTF-16 units. A button is disabled once appending it would pass the 2000 cap,
    // and while flagOn is true.
    listOf("🙂", "🤝", "💛", "🌿").forEach { emoji ->
        TextButton(
            onClick = {
                changeDraft(
                    draftText, sourceText, tone, style, length, mode, status, flag, error, extra,
                    draftText.value + emoji,
                )
            },
            enabled = !flagOn && draftText.value.length + emoji.length <= 2000,
        ) { EmojiLabel(emoji) }
    }
}

private fun toggleFlag(flag: MutableState<Boolean>) {
    // This flips whatever value is current. Two calls in a row bring it back to where it started.
    flag.value = !flag.value
}

private fun setFlagValue(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun copyDraftAction(
    draftText: MutableState<String>,
    sourceText: MutableState<String>,
    tone: MutableState<String>,
    style: MutableState<String>,
    length: MutableState<String>,
    mode: MutableState<String>,
    status: MutableState<String>,
    flag: MutableState<Boolean>,
    error: MutableState<String>,
) {
    copyDraft(draftText, sourceText, tone, style, length, mode, status, flag, error)
}

private fun refreshDeliveryAction(
    flagOn: Boolean,
    onRefresh: suspend (String) -> RelayDeliveryResult,
    draftText: MutableState<String>,
    sourceText: MutableState<String>,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    status: MutableState<String>,
    error: MutableState<String>,
) {
    refreshDelivery(flagOn, onRefresh, draftText, sourceText, deliveryResult, status, error)
}

private fun storeDeliveryResult(
    result: RelayDeliveryResult,
    deliveryResult: MutableState<RelayDeliveryResult?>,
) {
    deliveryResult.value = result
}

private fun clearPreviewIfIdle(
    sending: MutableState<Boolean>,
    sendPreview: MutableState<RelaySendPreview?>,
) {
    // A dismiss during an active send is ignored, so the preview stays up until sending turns
    // false.
    if (!sending.value) sendPreview.value = null
}
