package com.quaravel.knowpal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties

@Composable
fun MessageRelayModal(
    initialText: String = "",
    initialRecipient: RelayRecipient? = null,
    conversationId: String = "",
    onClose: () -> Unit,
    onCopied: () -> Unit,
    onValidateRecipient: (RelayRecipient, (Result<RelayRecipient>) -> Unit) -> Unit,
    onGenerate: (RelayDraftRequest, (Result<RelayDraftResult>) -> Unit) -> Unit,
    onSend: (RelaySendPreview, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    onRefreshStatus: (String, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    onRetryEmail: (String, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    onCheckSafety: (RelaySafetyCheck, (Result<Unit>) -> Unit) -> Unit,
    onAcknowledgeSafety: (String) -> Unit,
    onOpenInbox: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val hasConversation = conversationId.isNotBlank()
    var input by remember { mutableStateOf(initialText) }
    var recipient by remember { mutableStateOf(initialRecipient?.recipientEmail.orEmpty()) }
    // The reply identity is kept only when it names a message to reply to.
    var replyTo by remember { mutableStateOf(initialRecipient?.takeIf { it.replyToMessageId.isNotBlank() }) }
    var validatedRecipient by remember { mutableStateOf<RelayRecipient?>(null) }
    var busy by remember { mutableStateOf(false) }
    // With a conversation but no message to reply to, the sheet starts in new-thread mode.
    var newThread by remember { mutableStateOf(hasConversation && initialRecipient?.replyToMessageId.isNullOrBlank()) }
    var subject by remember { mutableStateOf("") }
    var draftSubject by remember { mutableStateOf("") }
    var draftBody by remember { mutableStateOf("") }
    var styleText by remember { mutableStateOf("") }
    var styles by remember { mutableStateOf(emptyList<String>()) }
    var selectedStyle by remember { mutableStateOf("") }
    var draftResult by remember { mutableStateOf<RelayDraftResult?>(null) }
    var safetyPrompt by remember { mutableStateOf<RelaySafetyPrompt?>(null) }
    var pendingSafety by remember { mutableStateOf<RelaySafetyCheck?>(null) }
    var failedRequestId by remember { mutableStateOf("") }
    var confirmReply by remember { mutableStateOf("") }
    var includeOriginal by remember { mutableStateOf(false) }
    var aiPrompt by remember { mutableStateOf("") }
    var modalError by remember { mutableStateOf("") }

    var validatingRecipient by remember { mutableStateOf(false) }
    var generating by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var queryingStatus by remember { mutableStateOf(false) }

    var lastRequestId by remember { mutableStateOf<String?>(null) }
    var deliveryResult by remember { mutableStateOf<RelayDeliveryResult?>(null) }
    var dialogError by remember { mutableStateOf<String?>(null) }
    var sendPreview by remember { mutableStateOf<RelaySendPreview?>(null) }
    var lastDelivery by remember { mutableStateOf<RelayDeliveryResult?>(null) }
    var sentPreview by remember { mutableStateOf<RelaySendPreview?>(null) }
    var alive by remember { mutableStateOf(true) }
    // Set false when the sheet leaves composition; every async callback checks it first so a late
    // result never writes state or fires follow-up work after disposal.
    DisposableEffect(Unit) { onDispose { alive = false } }

    fun currentRecipient(): RelayRecipient {
        // Reuse the reply identity only when it matches the typed address exactly;
        // a new thread never inherits it.
        val replyContext = replyTo
            ?.takeIf { !newThread && it.recipientEmail.equals(recipient.trim(), ignoreCase = true) && it.replyToMessageId.isNotBlank() }
        // Without a matching reply context, the typed address is used as contact and address, and
        // the kind falls back to "New recipient".
        return RelayRecipient(
            recipientEmail = recipient.trim(),
            recipientName = replyContext?.recipientName.orEmpty(),
            conversationId = conversationId,
            replyToMessageId = replyContext?.replyToMessageId.orEmpty(),
            recipientKind = replyContext?.recipientKind ?: "New recipient",
            recipientContact = recipient.trim(),
            recipientAddress = replyContext?.recipientAddress ?: recipient.trim(),
        )
    }

    val busyAny = validatingRecipient || generating || sending || queryingStatus
    // True only while the sent preview still matches the trimmed reply and the validated
    // recipient; editing either one returns the primary button to the send flow.
    val previewMatches = sentPreview?.let { it.text == confirmReply.trim() && it.recipient == validatedRecipient } == true
    val primaryLabel = when {
        busyAny -> when { sending -> "正在提交…"; queryingStatus -> "正在更新邮件状态…"; validatingRecipient -> "正在核对收件人…"; else -> "正在生成…" }
        previewMatches -> if (onOpenInbox != null) "查看发送记录" else "完成"
        confirmReply.isNotBlank() -> "预览并确认发送"
        styles.isNotEmpty() -> "选择上方一种说法"
        else -> "生成 AI 转述"
    }
    val confirm: () -> Unit = confirm@{
        modalError = ""; dialogError = null
        // One request at a time: a tap during validation, generation, sending or status refresh
        // only clears the messages shown.
        if (busyAny) return@confirm
        if (previewMatches) { if (onOpenInbox != null) onOpenInbox() else onClose(); return@confirm }
        val reply = confirmReply.trim()
        // A non-blank reply is never sent from here; it only opens the confirmation dialog, and
        // sending happens from that dialog's confirm button.
        if (reply.isNotBlank()) { sendPreview = RelaySendPreview(reply, validatedRecipient, false, false); return@confirm }
        // Styles are shown but no reply is chosen yet, so the button waits for a pick instead of
        // generating again.
        if (styles.isNotEmpty()) return@confirm
        if (recipient.isBlank()) { modalError = "请先选择或填写收件人。"; return@confirm }
        validatingRecipient = true
        // Validation runs before generation, and the draft request is built from the validated
        // recipient, not the typed text.
        onValidateRecipient(currentRecipient()) validate@{ checked ->
            if (!alive) return@validate
            validatingRecipient = false
            checked.onFailure { err -> modalError = relayErrorMessage(err) }
            // On failure the error is already shown, so generation is skipped.
            val validated = checked.getOrNull() ?: return@validate
            validatedRecipient = validated
            val instruction = aiPrompt.trim()
            // The fallback text only fills styleText; customInstruction below still carries the
            // raw trimmed prompt, which may be empty.
            styleText = instruction.ifBlank { "写一版自然、直接、适合分享的中文。" }
            // Clearing draftResult first keeps an older draft from showing while the new one is
            // generated.
            generating = true; draftResult = null
            onGenerate(RelayDraftRequest(recordId = conversationId, recipient = validated.recipientEmail, recipientAddress = validated.recipientAddress, recipientName = validated.recipientName, replyToMessageId = validated.replyToMessageId, recipientKind = validated.recipientKind, recipientContact = validated.recipientContact, customInstruction = instruction, newThread = newThread)) generate@{ generated ->
                if (!alive) return@generate
                generating = false
                generated.onSuccess {
                    draftResult = it
                    draftSubject = it.subject; subject = it.subject
                    draftBody = it.body
                    selectedStyle = it.stylePreset
                    // Each generation yields one preview, so the list always has exactly one
                    // entry.
                    styles = listOf(it.preview)
                }.onFailure { err -> modalError = relayErrorMessage(err) }
            }
        }
    }

    val modalContent: @Composable ColumnScope.() -> Unit = {
        MessageRelaySheetContent(busyAny, hasConversation, onCheckSafety, onAcknowledgeSafety, onGenerate, onValidateRecipient, conversationId, previewMatches, replyTo, recipient, validatedRecipient, lastRequestId, deliveryResult, sentPreview, styles, selectedStyle, draftResult, pendingSafety, failedRequestId, confirmReply, includeOriginal, aiPrompt, modalError, sendPreview, lastDelivery, dialogError, input, busy, subject, draftSubject, draftBody, styleText, newThread, safetyPrompt, alive, generating, validatingRecipient, onRefreshStatus, queryingStatus)
    }
    // Closing is ignored while a send or status refresh is running, so its result still has a
    // sheet to land in.
    ModalSheet("传话筒", { if (!sending && !queryingStatus) onClose() }, primaryLabel, confirm, content = modalContent)

    sendPreview?.let { preview ->
        val closePreview = remember { { if (!sending) sendPreview = null; Unit } }
        AlertDialog(
            onDismissRequest = closePreview,
            confirmButton = { TextButton(onClick = send@{ if (sending) return@send; sending = true; dialogError = null; onSend(preview) sent@{ sent -> if (!alive) return@sent; try { sent.onSuccess { sendPreview = null; sentPreview = preview; deliveryResult = it }.onFailure { err -> dialogError = relayErrorMessage(err) } } finally { if (alive) sending = false } } }, enabled = !sending) { Text("确认并发送") } },
            dismissButton = { TextButton({ if (!sending) { sendPreview = null; modalError = "" } }, enabled = !sending) { Text("修改") } },
            title = { Text("确认发送失败邮件") },
            text = { Text(if (modalError.isBlank()) buildRelayPreviewText(preview) else buildRelayPreviewText(preview) + "\n\n" + modalError) },
        )
    }

    dialogError?.let { error ->
        val closeError = remember { { dialogError = null; Unit } }
        AlertDialog(
            onDismissRequest = closeError,
            confirmButton = {
                TextButton({
                    copyText(context, "发送错误", error, onCopied)
                }) { Text("复制错误文本") }
            },
            dismissButton = { TextButton({ dialogError = null }) { Text("关闭") } },
            title = { Text("发送失败") },
            text = { Text(error) },
        )
    }

    deliveryResult?.let { result ->
        val closeDelivery = remember { { if (!queryingStatus) deliveryResult = null; Unit } }
        AlertDialog(
            onDismissRequest = closeDelivery,
            confirmButton = { TextButton(onClick = retry@{ if (queryingStatus) return@retry; if (!result.canRetry) { deliveryResult = null; return@retry }; queryingStatus = true; onRetryEmail(result.requestId) retried@{ retried -> if (!alive) return@retried; retried.onSuccess { deliveryResult = it }.onFailure { err -> modalError = relayErrorMessage(err) }; queryingStatus = false } }, enabled = !queryingStatus) { Text(if (result.canRetry) "再次发送邮件" else "关闭") } },
            dismissButton = { TextButton({ if (!queryingStatus) deliveryResult = null }, enabled = !queryingStatus) { Text("收到 App 即可") } },
            title = { Text("邮件投递失败") },
            text = { Text("要再次发送邮件吗？") },
        )
    }

    safetyPrompt?.let { prompt ->
        val unchanged = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        // The prompt can only be closed by acknowledging it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton({ safetyPrompt = null; onAcknowledgeSafety(prompt.id) }) { Text("我知道了") } },
            title = { Text("安全提醒") },
            text = { Text(prompt.message) },
            properties = unchanged,
        )
    }
}
