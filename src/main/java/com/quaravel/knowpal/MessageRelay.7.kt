package com.quaravel.knowpal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Result

// Callbacks that arrive after the dialog is no longer active are ignored.
private fun retryRelayEmail(
    result: RelayDeliveryResult,
    retryEmail: (String, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    deliveryResultText: MutableState<RelayDeliveryResult?>,
    retrying: MutableState<Boolean>,
    messageText: MutableState<String>,
    active: MutableState<Boolean>,
    pendingRetry: MutableState<RelayDeliveryResult?>,
    summaryText: MutableState<String>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>
) {
    val current = readDeliveryResult(deliveryResultText) ?: return
    // Retry only when no retry is in flight, the result shown is still the one the button was
    // pressed for, and that result allows a retry.
    if (retrying.retrySending() || current.id != result.id || !relayCanRetryEmail(current)) return
    // Set before calling retryEmail so a second press during the call is rejected by the check
    // above.
    retrying.setRetrySending(true)
    messageText.setMessageText("")
    try {
        val resultId = current.id
        // Captured now so the callback compares against the result the retry was started for, not
        // whatever the state holds later.
        val failedResult = current
        // The callback may run after the dialog is disposed; the disposal effect clears active,
        // and the callback then changes nothing.
        retryEmail(resultId) callback@{ outcome ->
            if (!active.isDialogActive()) return@callback
            retrying.setRetrySending(false)
            pendingRetry.setRetryResult(null)
            outcome.onSuccess { retried ->
                if (retried.id == failedResult.id) {
                    deliveryResultText.setDeliveryResult(retried)
                    summaryText.setSummaryText(relayDeliverySummary(retried))
                } else {
                    // A different id cannot be matched to this email, so the status becomes
                    // unknown and retry is disabled until the user refreshes.
                    deliveryResultText.setDeliveryResult(failedResult.copy(status = "unknown", retryable = false))
                    messageText.setMessageText("结果暂未确认，请刷新发送状态")
                }
            }
            outcome.onFailure { error ->
                val safetyNotice = relaySafetyNotice(error)
                if (safetyNotice != null) {
                    // A safety notice disables further retry of this result and shows the prompt
                    // instead.
                    deliveryResultText.setDeliveryResult(failedResult.copy(retryable = false))
                    safetyPrompt.setSafetyPrompt(RelaySafetyPrompt(safetyNotice))
                } else {
                    deliveryResultText.setDeliveryResult(relayAfterRetryFailure(failedResult, error))
                    messageText.setMessageText((error.message ?: "邮件提交结果暂未确认") + "，请先刷新发送状态。")
                }
            }
        }
    } catch (error: Exception) {
        // retryEmail threw before the callback ran; the email may still have been submitted, so
        // the status becomes unknown and retry is disabled.
        retrying.setRetrySending(false)
        pendingRetry.setRetryResult(null)
        deliveryResultText.setDeliveryResult(current.copy(status = "unknown", retryable = false))
        messageText.setMessageText("邮件提交结果暂未确认，请先刷新发送状态。")
    }
}

@Composable
private fun RowScope.retryLabel(sending: Boolean) {
    Text(if (sending) "正在提交…" else "确认重试邮件")
}

@Composable
private fun retryButton(retrying: MutableState<Boolean>, pendingRetry: MutableState<RelayDeliveryResult?>) {
    TextButton(
        onClick = remember { { pendingRetry.setRetryResult(null) } },
        enabled = !retrying.retrySending()
    ) {
        Text("取消")
    }
}

@Composable
private fun safetyPromptBody(prompt: RelaySafetyPrompt) {
    // Height is capped at 360dp with scrolling so a long notice stays within that space.
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(prompt.notice.displayText())
    }
}

@Composable
private fun safetyPromptAcknowledge(
    prompt: RelaySafetyPrompt,
    onResult: (String) -> Unit,
    safetyPrompt: MutableState<RelaySafetyPrompt?>
) {
    TextButton(
        onClick = remember(prompt, onResult) {
            {
                // The prompt is closed first; onResult runs only when dismiss() returns a non-null
                // value.
                safetyPrompt.setSafetyPrompt(null)
                prompt.acknowledgement.dismiss()?.let(onResult)
            }
        }
    ) {
        Text("重新校验后再确认")
    }
}

private fun dismissNoOp() = Unit
/**
 * Clearing the flag on dispose makes late retry callbacks return early.
 */
private fun relayDisposeEffect(currentDialogActive: MutableState<Boolean>, disposableScope: DisposableEffectScope): DisposableEffectResult =
    disposableScope.onDispose { currentDialogActive.value = false }

private fun MutableState<String>.setTitleText(value: String) { this.value = value }
private fun MutableState<String>.setSubtitleText(value: String) { this.value = value }
private fun MutableState<RelayRecipient>.setSelectedRecipient(value: RelayRecipient) { this.value = value }
private fun MutableState<RelayRecipient>.setRecipientDraft(value: RelayRecipient) { this.value = value }
private fun MutableState<String>.setSubjectText(value: String) { this.value = value }
private fun MutableState<String>.setBodyText(value: String) { this.value = value }
private fun MutableState<String>.setToneText(value: String) { this.value = value }
private fun MutableState<String>.setLengthText(value: String) { this.value = value }
private fun MutableState<List<RelayDraftVariant>>.setDraftVariants(value: List<RelayDraftVariant>) { this.value = value }
private fun MutableState<String>.setRequestText(value: String) { this.value = value }
private fun MutableState<RelayDraftRequest>.setDraftRequest(value: RelayDraftRequest) { this.value = value }
private fun MutableState<RelaySafetyPrompt?>.setSafetyPrompt(value: RelaySafetyPrompt?) { this.value = value }

private fun MutableState<RelaySafetyPrompt?>.setPendingPrompt(value: RelaySafetyPrompt?) { this.value = value }
private fun MutableState<String>.setNoteText(value: String) { this.value = value }
private fun MutableState<String>.setReplyText(value: String) { this.value = value }
private fun MutableState<String>.setSummaryText(value: String) { this.value = value }
private fun MutableState<String>.setMessageText(value: String) { this.value = value }
private fun MutableState<RelayDeliveryResult?>.setDeliveryResult(value: RelayDeliveryResult?) { this.value = value }
private fun MutableState<RelayDeliveryResult?>.setRetryResult(value: RelayDeliveryResult?) { this.value = value }
private fun MutableState<String>.setStatusText(value: String) { this.value = value }
private fun MutableState<RelaySendPreview?>.setSendPreview(value: RelaySendPreview?) { this.value = value }
private fun MutableState<RelaySendPreview?>.setPreviewDraft(value: RelaySendPreview?) { this.value = value }
private fun MutableState<RelaySendPreview?>.setConfirmedPreview(value: RelaySendPreview?) { this.value = value }
