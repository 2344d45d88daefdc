package com.quaravel.knowpal

import androidx.compose.runtime.MutableState

private fun messageRelayModalGenerateDraft(
    busy: Boolean,
    checkRecipient: (RelayRecipient, (Result<RelayRecipient>) -> Unit) -> Unit,
    message: MutableState<String>,
    pendingPrompt: MutableState<RelaySafetyPrompt?>,
    shownPrompt: MutableState<RelaySafetyPrompt?>,
    original: MutableState<String>,
    facts: MutableState<String>,
    feelings: MutableState<String>,
    needs: MutableState<String>,
    requestText: MutableState<String>,
    checkSafety: (RelaySafetyCheck, (Result<Unit>) -> Unit) -> Unit,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    lastDeliveryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    draftId: MutableState<String>,
    lastRequest: MutableState<RelayDraftRequest?>,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    sendNotice: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    previewCache: MutableState<RelaySendPreview?>,
    resultNotice: MutableState<String>,
    onNotice: (String) -> Unit,
    active: MutableState<Boolean>,
    selectedRecipient: MutableState<RelayRecipient?>,
    recipientInput: MutableState<String>,
    requestDraft: (RelayDraftRequest, (Result<RelayDraftResult>) -> Unit) -> Unit,
    verifiedRecipient: MutableState<RelayRecipient?>,
    generating: MutableState<Boolean>,
    checkingRecipient: MutableState<Boolean>,
    conversationId: String,
    includeConversation: MutableState<Boolean>,
) {
    // Generation is refused while another operation is running, so only one request is in flight
    // at a time.
    if (busy) {
        message.value = "请等待本次处理完成"
        return
    }
    // An unanswered safety prompt blocks generation. It is shown again until it is resolved.
    val prompt = pendingPrompt.value
    if (prompt != null) {
        shownPrompt.value = prompt
        return
    }
    val check = messageRelayModalSourceCheck(original, facts, feelings, needs, requestText)
    val details = messageRelayAiDetails(facts.value, feelings.value, needs.value, requestText.value)
    if (check.status == "safety") {
        messageRelayModalShowLocalSourceSafety(
            checkSafety, deliveryResult, lastDeliveryResult, sentPreview, variants, draftId, lastRequest,
            pendingPrompt, selectedVariantId, draftText, reviewed, sendNotice, message, sendPreview, previewCache,
            resultNotice, shownPrompt, onNotice, active, check, details,
        )
        return
    }
    // These are read before the invalidation call below, which is handed the same states. That way
    // the request, variants and draft id in use now are still available afterwards.
    val request = lastRequest.value
    val previous = variants.value.toList()
    val previousDraftId = draftId.value
    // A selected recipient takes precedence. Otherwise the typed input is used after trimming.
    val recipient = selectedRecipient.value ?: RelayRecipient(recipientInput.value.trim())
    message.value = when {
        check.status != "draft" -> check.guidance
        // Both limits apply. With 3500 characters of details and a trimmed original of 2600, the
        // total is 6100, so the draft is rejected even though the details alone are under 4000.
        details.length > 4000 || original.value.trim().length + details.length > 6000 ->
            "可选补充请控制在 4000 字以内，原文与补充合计不超过 6000 字"
        // The email address is only validated when there is no message to reply to. A reply
        // recipient skips this check.
        recipient.replyToMessageId.isBlank() -> messageRelayRecipientEmailError(recipient.recipientEmail)
        else -> ""
    }
    // Any validation message stops the flow before the current draft is reset, so a rejected
    // attempt loses nothing.
    if (message.value.isNotEmpty()) return
    messageRelayModalInvalidateDraft(
        deliveryResult, lastDeliveryResult, sentPreview, variants, draftId, lastRequest, pendingPrompt,
        selectedVariantId, draftText, reviewed, sendNotice, message, sendPreview, previewCache, resultNotice,
    )
    // Earlier variants and the draft id survive the reset so the next draft can build on them.
    variants.value = previous
    draftId.value = previousDraftId
    // An earlier request is resubmitted as it is. This skips the recipient check and does not
    // rebuild the request from the current fields.
    if (request != null) {
        messageRelayModalSubmitGeneration(
            requestDraft, verifiedRecipient, generating, active, message, variants, draftId, sendNotice,
            deliveryResult, lastDeliveryResult, sentPreview, lastRequest, pendingPrompt, selectedVariantId,
            draftText, reviewed, sendPreview, previewCache, resultNotice, shownPrompt, request,
        )
        return
    }
    // The old verified recipient is cleared while the check runs. It is set again only through a
    // successful generation.
    checkingRecipient.value = true
    verifiedRecipient.value = null
    try {
        // The callback may arrive after the modal is gone. Once active is false, the result is
        // dropped and no state is touched.
        checkRecipient(recipient) { result ->
            if (active.value) {
                checkingRecipient.value = false
                result.onSuccess { checked ->
                    messageRelayModalSubmitGeneration(
                        requestDraft, verifiedRecipient, generating, active, message, variants, draftId, sendNotice,
                        deliveryResult, lastDeliveryResult, sentPreview, lastRequest, pendingPrompt,
                        selectedVariantId, draftText, reviewed, sendPreview, previewCache, resultNotice, shownPrompt,
                        messageRelayRequest(
                            checked, check.original, details, includeConversation.value, previous, conversationId,
                        ),
                    )
                }.onFailure {
                    message.value = it.message ?: "收件人核对失败，请检查后重试"
                }
            }
        }
    } catch (e: Exception) {
        // checkRecipient can throw before it ever calls back. The spinner has to be cleared here
        // because no callback will do it.
        checkingRecipient.value = false
        message.value = e.message ?: "收件人核对失败，请检查后重试"
    }
}

private fun messageRelayModalPreviewSend(
    busy: Boolean,
    sent: Boolean,
    message: MutableState<String>,
    original: MutableState<String>,
    facts: MutableState<String>,
    feelings: MutableState<String>,
    needs: MutableState<String>,
    requestText: MutableState<String>,
    checkSafety: (RelaySafetyCheck, (Result<Unit>) -> Unit) -> Unit,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    lastDeliveryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    draftId: MutableState<String>,
    lastRequest: MutableState<RelayDraftRequest?>,
    pendingPrompt: MutableState<RelaySafetyPrompt?>,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    sendNotice: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    previewCache: MutableState<RelaySendPreview?>,
    resultNotice: MutableState<String>,
    shownPrompt: MutableState<RelaySafetyPrompt?>,
    onNotice: (String) -> Unit,
    active: MutableState<Boolean>,
    verifiedRecipient: MutableState<RelayRecipient?>,
) {
    if (busy) {
        message.value = "请等待本次处理完成"
        return
    }
    // After a send, the preview is not built again for the same text.
    if (sent) {
        message.value = "这条文字已提交，请查看各渠道状态"
        return
    }
    val check = messageRelayModalSourceCheck(original, facts, feelings, needs, requestText)
    if (check.status == "safety") {
        messageRelayModalShowLocalSourceSafety(
            checkSafety, deliveryResult, lastDeliveryResult, sentPreview, variants, draftId, lastRequest,
            pendingPrompt, selectedVariantId, draftText, reviewed, sendNotice, message, sendPreview, previewCache,
            resultNotice, shownPrompt, onNotice, active, check,
            messageRelayAiDetails(facts.value, feelings.value, needs.value, requestText.value),
        )
        return
    }
    // The draft text is screened even when the source passes. A risky draft opens the safety
    // notice instead of a preview.
    if (messageRelayImmediateRisk(draftText.value)) {
        messageRelayModalShowSafety(
            deliveryResult, lastDeliveryResult, sentPreview, variants, draftId, lastRequest, pendingPrompt,
            selectedVariantId, draftText, reviewed, sendNotice, message, sendPreview, previewCache, resultNotice,
            shownPrompt, RelaySafetyNotice(), false,
        )
        return
    }
    // An empty result means the final text is acceptable. The recipient check below relies on
    // that.
    message.value = messageRelayFinalTextError(check, draftText.value, reviewed.value)
    val recipient = verifiedRecipient.value
    if (message.value.isEmpty() && recipient == null) {
        message.value = "请先核对收件人并生成草稿"
    }
    if (message.value.isEmpty() && recipient != null) {
        // The selected variant's serverId is used, or an empty string when no variant matches the
        // selection.
        val relayVariantId = variants.value.firstOrNull { it.id == selectedVariantId.value }?.serverId ?: ""
        val preview = messageRelayPreview(previewCache.value, recipient, draftText.value, draftId.value, relayVariantId)
        // The cache and the visible preview are given the same value. The next call receives this
        // preview as its cache.
        previewCache.value = preview
        sendPreview.value = preview
    }
}

private fun messageRelayModalCopyDraft(
    original: MutableState<String>,
    facts: MutableState<String>,
    feelings: MutableState<String>,
    needs: MutableState<String>,
    requestText: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    message: MutableState<String>,
    copyText: MutableState<String>,
) {
    message.value = messageRelayCopyError(
        messageRelayModalSourceCheck(original, facts, feelings, needs, requestText),
        draftText.value,
        reviewed.value,
    )
    // Copying needs the same checks as sending. Nothing is copied while an error message is set.
    if (message.value.isNotEmpty()) return
    copyText.value = messageRelayCopyText(draftText.value)
}

private fun messageRelayModalRefreshDelivery(
    busy: Boolean,
    refreshDelivery: (String, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    refreshing: MutableState<Boolean>,
    message: MutableState<String>,
    active: MutableState<Boolean>,
    deliverySummary: MutableState<String>,
) {
    // Unlike the other actions, a busy click here is ignored silently.
    if (busy) return
    // Without a delivery result there is no id to refresh.
    val result = deliveryResult.value ?: return
    refreshing.value = true
    message.value = ""
    try {
        // The id is captured now, so the reply is compared with the delivery that was on screen
        // when the refresh started.
        refreshDelivery(result.id) { refreshed ->
            if (active.value) {
                refreshing.value = false
                refreshed.onSuccess { latest ->
                    // Only apply the refresh when it belongs to the delivery shown on screen.
                    if (latest.id == result.id) {
                        deliveryResult.value = latest
                        deliverySummary.value = relayDeliverySummary(latest)
                    } else {
                        message.value = "发送记录不一致，请到消息列表重新加载"
                    }
                }.onFailure {
                    message.value = it.message ?: "状态刷新失败，请稍后再试"
                }
            }
        }
    } catch (e: Exception) {
        // A synchronous throw means no callback will arrive, so the flag is reset here.
        refreshing.value = false
        message.value = e.message ?: "状态刷新失败，请稍后再试"
    }
}

private fun messageRelayModalCloseClick(
    onClose: () -> Unit,
    sending: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    // Closing is blocked only while sending or refreshing. Generation and recipient checks do not
    // block it.
    if (!sending.value && !refreshing.value) onClose()
}

private fun messageRelayModalPrimaryClick(
    busy: Boolean,
    sent: Boolean,
    onViewDeliveries: (() -> Unit)?,
    onClose: () -> Unit,
    message: MutableState<String>,
    draftText: MutableState<String>,
    original: MutableState<String>,
    facts: MutableState<String>,
    feelings: MutableState<String>,
    needs: MutableState<String>,
    requestText: MutableState<String>,
    checkSafety: (RelaySafetyCheck, (Result<Unit>) -> Unit) -> Unit,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    lastDeliveryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    draftId: MutableState<String>,
    lastRequest: MutableState<RelayDraftRequest?>,
    pendingPrompt: MutableState<RelaySafetyPrompt?>,
    selectedVariantId: MutableState<String>,
    reviewed: MutableState<Boolean>,
    sendNotice: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    previewCache: MutableState<RelaySendPreview?>,
    resultNotice: MutableState<String>,
    shownPrompt: MutableState<RelaySafetyPrompt?>,
    onNotice: (String) -> Unit,
    active: MutableState<Boolean>,
    verifiedRecipient: MutableState<RelayRecipient?>,
    checkRecipient: (RelayRecipient, (Result<RelayRecipient>) -> Unit) -> Unit,
    selectedRecipient: MutableState<RelayRecipient?>,
    recipientInput: MutableState<String>,
    requestDraft: (RelayDraftRequest, (Result<RelayDraftResult>) -> Unit) -> Unit,
    generating: MutableState<Boolean>,
    checkingRecipient: MutableState<Boolean>,
    conversationId: String,
    includeConversation: MutableState<Boolean>,
) {
    // Branch order matters. Busy wins over everything. A sent message leads to delivery status.
    // Existing draft text goes to preview. Variants without a chosen text ask for a choice.
    // Generation runs only when nothing exists yet.
    when {
        busy -> message.value = "请等待本次处理完成"
        sent -> if (onViewDeliveries != null) onViewDeliveries() else onClose()
        draftText.value.isNotBlank() -> messageRelayModalPreviewSend(
            busy, sent, message, original, facts, feelings, needs, requestText, checkSafety, deliveryResult,
            lastDeliveryResult, sentPreview, variants, draftId, lastRequest, pendingPrompt, selectedVariantId,
            draftText, reviewed, sendNotice, sendPreview, previewCache, resultNotice, shownPrompt, onNotice, active,
            verifiedRecipient,
        )
        variants.value.isNotEmpty() -> message.value = "请先选择一种说法"
        else -> messageRelayModalGenerateDraft(
            busy, checkRecipient, message, pendingPrompt, shownPrompt, original, facts, feelings, needs,
            requestText, checkSafety, deliveryResult, lastDeliveryResult, sentPreview, variants, draftId,
            lastRequest, selectedVariantId, draftText, reviewed, sendNotice, sendPreview, previewCache,
            resultNotice, onNotice, active, selectedRecipient, recipientInput, requestDraft, verifiedRecipient,
            generating, checkingRecipient, conversationId, includeConversation,
        )
    }
}
