package com.quaravel.knowpal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Result

// Send, copy and confirm handlers used by the relay modal, with their button labels and state updates.
internal fun onSendClick(
    send: RelaySendPreview,
    deliver: (RelaySendPreview, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    sending: MutableState<Boolean>,
    sourceText: MutableState<String>,
    source: MutableState<String>,
    locator: MutableState<String>,
    recipient: MutableState<String>,
    tone: MutableState<String>,
    askReview: MutableState<Boolean>,
    error: MutableState<String>,
    active: MutableState<Boolean>,
    snapshot: MutableState<RelaySendPreview?>,
    preview: MutableState<RelaySendPreview?>,
    submittedResult: MutableState<RelayDeliveryResult?>,
    confirmedSummary: MutableState<String>,
    activeDraftId: MutableState<String>,
    liked: MutableState<Boolean?>,
    selectedTargetKey: MutableState<String?>,
    draftText: MutableState<String>,
    userEdited: MutableState<Boolean>,
    ambiguousPending: MutableState<Boolean>,
    pendingResult: MutableState<RelayDeliveryResult?>,
    safetyNotice: MutableState<RelaySafetyNotice?>,
    safetyConfirm: MutableState<Boolean>,
    safetyProcessing: MutableState<Boolean>) {
    // Re-entry guard: a second tap while a delivery is in flight is ignored, so one preview is
    // never delivered twice.
    if (sending.value) return
    // Validation runs before the sending flag is set, so a rejected draft returns with the button
    // still enabled.
    error.value = messageRelayFinalTextError(
        sourceCheck(sourceText, source, locator, recipient, tone),
        send.text,
        askReview.value,
    )
    if (error.value.isNotEmpty()) return
    sending.value = true
    error.value = ""
    try {
        // The callback may run later; results are dropped if the modal has gone inactive by then.
        deliver(send) { result ->
            // Results are applied only while the modal is active.
            if (active.value) {
                // Cleared before applying the result so the send button re-enables on success and
                // on failure.
                sending.value = false
                result.onSuccess { delivery ->
                    snapshot.value = send
                    preview.value = null
                    askReview.value = false
                    submittedResult.value = delivery
                    confirmedSummary.value = relayDeliverySummary(delivery)
                }.onFailure { e ->
                    val notice = relaySafetyNotice(e)
                    // Failures that map to a safety notice go to the safety flow instead of the
                    // inline error text.
                    if (notice != null) {
                        showSafety(
                            submittedResult,
                            activeDraftId,
                            snapshot,
                            liked,
                            selectedTargetKey,
                            draftText,
                            userEdited,
                            ambiguousPending,
                            pendingResult,
                            askReview,
                            confirmedSummary,
                            error,
                            preview,
                            safetyNotice,
                            safetyConfirm,
                            safetyProcessing,
                            notice,
                            false,
                        )
                    } else {
                        // Without an exception message, the text falls back to "not yet
                        // confirmed", since the outcome is unknown and a retry reuses the same
                        // submission record.
                        error.value =
                            (e.message ?: "提交结果尚未确认") +
                                "。重试本次确认会沿用同一提交记录；" +
                                "已确认失败的邮件需单独点“重试邮件”。"
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Only failures thrown synchronously by deliver land here; the callback is not involved,
        // so the flag is reset directly.
        sending.value = false
        error.value = e.message ?: "发送失败，请重试"
    }
}

@Composable
private fun RowScope.sendLabel(sending: MutableState<Boolean>) {
    Text(if (sending.value) "正在发送…" else "确认发送")
}

@Composable
private fun cancelButton(
    sending: MutableState<Boolean>,
    send: MutableState<RelaySendPreview?>,
    error: MutableState<String>) {
    TextButton(
        onClick = {
            send.value = null
            error.value = ""
        },
        enabled = !sending.value,
    ) { Text("取消") }
}

@Composable
private fun messageText(text: String) {
    Column(
        Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) { Text(text) }
}

private fun clearNotice(hostNotice: MutableState<String?>) { hostNotice.value = null }

@Composable
private fun copyButton(
    text: String,
    context: Context,
    onDone: () -> Unit,
    sourceText: MutableState<String>,
    source: MutableState<String>,
    locator: MutableState<String>,
    recipient: MutableState<String>,
    tone: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String?>) {
    val copy = remember(text, context, onDone) {
        {
            error.value = messageRelayCopyError(
                sourceCheck(sourceText, source, locator, recipient, tone),
                draftText.value,
                reviewed.value,
            )
            // Copies only when the shown text still matches the current draft.
            if (error.value.isEmpty() && text == messageRelayCopyText(draftText.value)) {
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("传话筒草稿", text)
                // Marks the clip sensitive so the system clipboard preview hides the draft; the
                // literal key also compiles on SDKs without the constant.
                clip.description.extras = PersistableBundle().apply {
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
                manager.setPrimaryClip(clip)
                notice.value = null
                onDone()
            }
        }
    }
    TextButton(copy) { Text("复制") }
}

@Composable
private fun closeButton(hostNotice: MutableState<String?>) {
    TextButton({ clearNotice(hostNotice) }) { Text("先关闭") }
}

private fun clearPendingIfUnlocked(
    confirming: MutableState<Boolean>,
    pendingResult: MutableState<RelayDeliveryResult?>) {
    // A pending result is kept while a confirmation is running, so it is not lost mid-request.
    if (!confirming.value) pendingResult.value = null
}

@Composable
private fun confirmButton(
    pending: RelayDeliveryResult,
    confirm: (RelayDeliveryResult, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    confirming: MutableState<Boolean>,
    pendingResult: MutableState<RelayDeliveryResult?>,
    submitted: MutableState<RelayDeliveryResult?>,
    summary: MutableState<String>,
    error: MutableState<String>,
    preview: MutableState<RelaySendPreview?>,
    active: MutableState<Boolean>) {
    TextButton(
        onClick = {
            confirmAction(
                pending,
                confirm,
                pendingResult,
                confirming,
                submitted,
                summary,
                error,
                preview,
                active,
            )
        },
        enabled = !confirming.value,
    ) { confirmLabel(confirming) }
}
