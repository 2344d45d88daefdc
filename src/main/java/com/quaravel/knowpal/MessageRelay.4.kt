package com.quaravel.knowpal

import androidx.compose.runtime.MutableState

private fun getSourceText(state: MutableState<String>): String = state.value

private fun getDraftInput(state: MutableState<String>): String = state.value

private fun getSelectedRecipient(state: MutableState<RelayRecipient?>): RelayRecipient? = state.value

private fun getRecipientDraft(state: MutableState<RelayRecipient?>): RelayRecipient? = state.value

private fun isEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFacts(state: MutableState<String>): String = state.value

private fun getFeelings(state: MutableState<String>): String = state.value

private fun getNeeds(state: MutableState<String>): String = state.value

private fun getRequestText(state: MutableState<String>): String = state.value

private fun getVariants(state: MutableState<List<RelayDraftVariant>>): List<RelayDraftVariant> =
    state.value

private fun getRelayDraftId(state: MutableState<String>): String = state.value

private fun getDraftRequest(state: MutableState<RelayDraftRequest?>): RelayDraftRequest? = state.value

private fun getSafetyPrompt(state: MutableState<RelaySafetyPrompt?>): RelaySafetyPrompt? = state.value

private fun getPendingSafetyPrompt(state: MutableState<RelaySafetyPrompt?>): RelaySafetyPrompt? =
    state.value

private fun getWarning(state: MutableState<String>): String = state.value

private fun getDraftText(state: MutableState<String>): String = state.value

private fun isDraftReady(state: MutableState<Boolean>): Boolean = state.value

private fun setDraftReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getAdvice(state: MutableState<String>): String = state.value

private fun getError(state: MutableState<String>): String = state.value

private fun isSafetyAcknowledged(state: MutableState<Boolean>): Boolean = state.value

private fun setSafetyAcknowledged(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isGenerating(state: MutableState<Boolean>): Boolean = state.value

private fun setGenerating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDeliveryPending(state: MutableState<Boolean>): Boolean = state.value

private fun setDeliveryPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSendConfirmed(state: MutableState<Boolean>): Boolean = state.value

private fun setSendConfirmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDeliveryResult(state: MutableState<RelayDeliveryResult?>): RelayDeliveryResult? =
    state.value

private fun getSecondDeliveryResult(state: MutableState<RelayDeliveryResult?>): RelayDeliveryResult? =
    state.value

private fun getStatusText(state: MutableState<String?>): String? = state.value

private fun getSendPreview(state: MutableState<RelaySendPreview?>): RelaySendPreview? = state.value

private fun getSecondSendPreview(state: MutableState<RelaySendPreview?>): RelaySendPreview? =
    state.value

private fun getThirdSendPreview(state: MutableState<RelaySendPreview?>): RelaySendPreview? =
    state.value

private fun isModalActive(state: MutableState<Boolean>): Boolean = state.value

fun setModalActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Clears both delivery results together with send preview three, which belongs to the delivery
 * stage.
 */
private fun clearDeliveryState(
    deliveryResult: MutableState<RelayDeliveryResult?>,
    secondDeliveryResult: MutableState<RelayDeliveryResult?>,
    thirdSendPreview: MutableState<RelaySendPreview?>
) {
    setDeliveryResult(deliveryResult, null)
    setSecondDeliveryResult(secondDeliveryResult, null)
    setThirdSendPreview(thirdSendPreview, null)
}

/**
 * Resets everything derived from a generated draft. It leaves alone the shown safety prompt, the
 * source fields, the recipient and the generating flag. The pending safety prompt is kept unless
 * asked otherwise.
 */
private fun invalidateDraft(
    deliveryResult: MutableState<RelayDeliveryResult?>,
    secondDeliveryResult: MutableState<RelayDeliveryResult?>,
    thirdSendPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    warning: MutableState<String>,
    draftText: MutableState<String>,
    draftReady: MutableState<Boolean>,
    advice: MutableState<String>,
    error: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    secondSendPreview: MutableState<RelaySendPreview?>,
    statusText: MutableState<String?>,
    clearPendingSafetyPrompt: Boolean = false
) {
    clearDeliveryState(deliveryResult, secondDeliveryResult, thirdSendPreview)
    setVariants(variants, emptyList())
    setRelayDraftId(relayDraftId, "")
    setDraftRequest(draftRequest, null)
    if (clearPendingSafetyPrompt) {
        setPendingSafetyPrompt(pendingSafetyPrompt, null)
    }
    setWarning(warning, "")
    setDraftText(draftText, "")
    setDraftReady(draftReady, false)
    setAdvice(advice, "")
    setError(error, "")
    setSendPreview(sendPreview, null)
    setSecondSendPreview(secondSendPreview, null)
    setStatusText(statusText, null)
}

private fun changeDraft(
    draftText: MutableState<String>,
    secondSendPreview: MutableState<RelaySendPreview?>,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    secondDeliveryResult: MutableState<RelayDeliveryResult?>,
    thirdSendPreview: MutableState<RelaySendPreview?>,
    draftReady: MutableState<Boolean>,
    error: MutableState<String>,
    advice: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    statusText: MutableState<String?>,
    newText: String
) {
    // Send preview two and delivery results are dropped only on a real text change. Readiness,
    // error, advice, the first preview and status are reset even for identical text, so
    // re-entering the same text still needs readying again.
    if (newText != getDraftText(draftText)) {
        setSecondSendPreview(secondSendPreview, null)
        clearDeliveryState(deliveryResult, secondDeliveryResult, thirdSendPreview)
    }
    setDraftText(draftText, newText)
    setDraftReady(draftReady, false)
    setError(error, "")
    setAdvice(advice, "")
    setSendPreview(sendPreview, null)
    setStatusText(statusText, null)
}

/**
 * Builds the draft from the current values of the five source fields.
 */
private fun sourceCheck(
    sourceText: MutableState<String>,
    facts: MutableState<String>,
    feelings: MutableState<String>,
    needs: MutableState<String>,
    requestText: MutableState<String>
): MessageRelayDraft =
    messageRelayDraft(
        getSourceText(sourceText),
        getFacts(facts),
        getFeelings(feelings),
        getNeeds(needs),
        getRequestText(requestText)
    )

/**
 * The draft state is wiped first, then the new prompt is published. When the flag is true, the
 * prompt is also stored as the pending prompt, whatever the flag's name says.
 */
private fun showSafety(
    deliveryResult: MutableState<RelayDeliveryResult?>,
    secondDeliveryResult: MutableState<RelayDeliveryResult?>,
    thirdSendPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    warning: MutableState<String>,
    draftText: MutableState<String>,
    draftReady: MutableState<Boolean>,
    advice: MutableState<String>,
    error: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    secondSendPreview: MutableState<RelaySendPreview?>,
    statusText: MutableState<String?>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    notice: RelaySafetyNotice,
    clearPendingOnRequiredDraft: Boolean
): RelaySafetyPrompt {
    // No clearPendingSafetyPrompt flag is passed, so any earlier pending prompt survives unless
    // the flag below replaces it.
    invalidateDraft(
        deliveryResult,
        secondDeliveryResult,
        thirdSendPreview,
        variants,
        relayDraftId,
        draftRequest,
        pendingSafetyPrompt,
        warning,
        draftText,
        draftReady,
        advice,
        error,
        sendPreview,
        secondSendPreview,
        statusText
    )
    val prompt = RelaySafetyPrompt(notice)
    if (clearPendingOnRequiredDraft) {
        setPendingSafetyPrompt(pendingSafetyPrompt, prompt)
    }
    setSafetyPrompt(safetyPrompt, prompt)
    return prompt
}

/**
 * Shows a generic safety prompt at once, then asks checkSafety for a specific notice that may
 * replace it later.
 */
private fun showLocalSourceSafety(
    checkSafety: (RelaySafetyCheck, (Result<Unit>) -> Unit) -> Unit,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    secondDeliveryResult: MutableState<RelayDeliveryResult?>,
    thirdSendPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    warning: MutableState<String>,
    draftText: MutableState<String>,
    draftReady: MutableState<Boolean>,
    advice: MutableState<String>,
    error: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    secondSendPreview: MutableState<RelaySendPreview?>,
    statusText: MutableState<String?>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    onAcknowledged: (String) -> Unit,
    modalActive: MutableState<Boolean>,
    draft: MessageRelayDraft,
    rewrite: String
) {
    // The generic prompt is stored as both the shown and the pending prompt before the check
    // starts, so the two identity tests below can match it.
    val prompt = showSafety(
        deliveryResult,
        secondDeliveryResult,
        thirdSendPreview,
        variants,
        relayDraftId,
        draftRequest,
        pendingSafetyPrompt,
        warning,
        draftText,
        draftReady,
        advice,
        error,
        sendPreview,
        secondSendPreview,
        statusText,
        safetyPrompt,
        RelaySafetyNotice(),
        true
    )
    // Over either limit no check is sent and the generic notice stays. A 3600-character rewrite
    // passes the 4000 cap, but with a 2500-character original the sum is 6100, above 6000.
    if (
        rewrite.length > 4000 ||
        draft.original.length + rewrite.length > 6000
    ) {
        return
    }
    // Only a synchronous throw from checkSafety lands in the catch. Failures delivered through the
    // callback are handled inside it.
    try {
        val check = RelaySafetyCheck(draft.original, rewrite)
        checkSafety(check) { result ->
            result
                .onFailure { error ->
                    val notice = relaySafetyNotice(error)
                    if (notice != null) {
                        // The acknowledgement is told the checked draft id before the modal check,
                        // so onAcknowledged can run even after the modal has closed.
                        prompt.acknowledgement.receive(notice.relayDraftId)?.let(onAcknowledged)
                        // The prompt is refined only while the modal is open. A successful check
                        // changes nothing, so the generic notice stays.
                        if (isModalActive(modalActive)) {
                            val refinedPrompt = prompt.copy(notice = notice)
                            // Identity of the acknowledgement tells whether this is still the
                            // prompt being shown. A late result must not overwrite a newer prompt
                            // raised in the meantime.
                            if (
                                getPendingSafetyPrompt(pendingSafetyPrompt)?.acknowledgement ===
                                prompt.acknowledgement
                            ) {
                                setPendingSafetyPrompt(pendingSafetyPrompt, refinedPrompt)
                            }
                            if (
                                getSafetyPrompt(safetyPrompt)?.acknowledgement ===
                                prompt.acknowledgement
                            ) {
                                setSafetyPrompt(safetyPrompt, refinedPrompt)
                            }
                        }
                    }
                }
        }
    } catch (error: Exception) {
        // The generic safety notice stays shown when the check can't be started.
    }
}

private fun generationFailed(
    deliveryResult: MutableState<RelayDeliveryResult?>,
    secondDeliveryResult: MutableState<RelayDeliveryResult?>,
    thirdSendPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    warning: MutableState<String>,
    draftText: MutableState<String>,
    draftReady: MutableState<Boolean>,
    advice: MutableState<String>,
    error: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    secondSendPreview: MutableState<RelaySendPreview?>,
    statusText: MutableState<String?>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    throwable: Throwable,
    request: RelayDraftRequest
) {
    // A safety notice takes precedence. The draft is discarded and the prompt shown instead of an
    // error, and the request is not kept for retry.
    val notice = relaySafetyNotice(throwable)
    if (notice != null) {
        showSafety(
            deliveryResult,
            secondDeliveryResult,
            thirdSendPreview,
            variants,
            relayDraftId,
            draftRequest,
            pendingSafetyPrompt,
            warning,
            draftText,
            draftReady,
            advice,
            error,
            sendPreview,
            secondSendPreview,
            statusText,
            safetyPrompt,
            notice,
            true
        )
        return
    }
    // Only retryable failures keep the request, so a retry can resubmit it unchanged.
    if (relayCanRetryDraft(throwable)) {
        setDraftRequest(draftRequest, request)
    }
    // A failure without a message gets a fixed fallback text.
    setError(error, throwable.message ?: "AI 转述失败，请稍后重试")
}

private fun submitGeneration(
    submitRequest: (RelayDraftRequest, (Result<RelayDraftResult>) -> Unit) -> Unit,
    selectedRecipient: MutableState<RelayRecipient?>,
    generating: MutableState<Boolean>,
    modalActive: MutableState<Boolean>,
    error: MutableState<String>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    advice: MutableState<String>,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    secondDeliveryResult: MutableState<RelayDeliveryResult?>,
    thirdSendPreview: MutableState<RelaySendPreview?>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    warning: MutableState<String>,
    draftText: MutableState<String>,
    draftReady: MutableState<Boolean>,
    sendPreview: MutableState<RelaySendPreview?>,
    secondSendPreview: MutableState<RelaySendPreview?>,
    statusText: MutableState<String?>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    request: RelayDraftRequest
) {
    // The recipient is recorded before submitting, so it reflects this request even if the request
    // fails.
    setSelectedRecipient(selectedRecipient, request.recipient)
    setGenerating(generating, true)
    try {
        submitRequest(request) { result ->
            if (isModalActive(modalActive)) {
                setGenerating(generating, false)
                result
                    .onSuccess { draft ->
                        val usable = messageRelayUsableVariants(draft)
                        // With no usable variant only an error is set. Earlier variants and draft
                        // id are left untouched.
                        if (usable.isEmpty()) {
                            setError(error, "AI 未返回可用的安全草稿，请稍后重试")
                        } else {
                            // Variants and draft id are set together, so the id always matches the
                            // list shown.
                            setVariants(variants, usable)
                            setRelayDraftId(relayDraftId, draft.relayDraftId)
                            setAdvice(advice, "请选择一种说法，再按你的真实意思修改。AI 可能理解有误，请逐句核对。")
                        }
                    }.onFailure { throwable ->
                        generationFailed(
                            deliveryResult,
                            secondDeliveryResult,
                            thirdSendPreview,
                            variants,
                            relayDraftId,
                            draftRequest,
                            pendingSafetyPrompt,
                            warning,
                            draftText,
                            draftReady,
                            advice,
                            error,
                            sendPreview,
                            secondSendPreview,
                            statusText,
                            safetyPrompt,
                            throwable,
                            request
                        )
                    }
            }
        }
    } catch (exception: Exception) {
        // A synchronous throw never reaches the callback, so generating is cleared here before the
        // same failure handling. Unlike the callback path, this runs without checking the modal.
        setGenerating(generating, false)
        generationFailed(
            deliveryResult,
            secondDeliveryResult,
            thirdSendPreview,
            variants,
            relayDraftId,
            draftRequest,
            pendingSafetyPrompt,
            warning,
            draftText,
            draftReady,
            advice,
            error,
            sendPreview,
            secondSendPreview,
            statusText,
            safetyPrompt,
            exception,
            request
        )
    }
}
