package com.quaravel.knowpal

import java.io.IOException

fun messageRelayDraft(
    text: String,
    facts: String,
    feelings: String,
    needs: String,
    request: String,
): MessageRelayDraft {
    val originalMessage = text.trim()
    val detailFields = listOf(facts, feelings, needs, request).map(String::trim)
    // Fields are checked after trimming. The original must have 1 to 2000 characters; empty
    // supplements are allowed.
    if (originalMessage.isEmpty() || originalMessage.length > 2000 || detailFields.any { it.length > 1000 }) {
        return MessageRelayDraft(
            "invalid",
            originalMessage,
            "",
            false,
            "请填写 1 至 2000 字的原文，各项补充请控制在 1000 字以内。",
        )
    }
    // Each clause of the request is checked as if the user said "我想…" themselves
    val explicitPressureRisk = request.trim()
        .split(Regex("[，,。！？；\\n]"))
        .any { messageRelayImmediateRisk("我想${it.trim()}") }
    // The request is scanned twice: once with the other fields, and once per clause with "我想"
    // prefixed, so a bare clause is read as the user's own stated intent.
    val risk = messageRelayImmediateRisk((listOf(originalMessage) + detailFields).joinToString("\n")) ||
        explicitPressureRisk
    return if (risk) {
        MessageRelayDraft(
            "safety",
            originalMessage,
            "",
            false,
            "内容涉及威胁、暴力或自伤风险。请先保障自己与孩子的安全，不建议约对方当面对峙；可联系信任的人或当地应急服务获得现实支持。传话筒不能代替安全处置。",
        )
    } else {
        MessageRelayDraft(
            "draft",
            originalMessage,
            "",
            true,
            "原文及可选补充已准备好，生成后仍需你选择、编辑并确认。",
        )
    }
}

/**
 * Order matters. A non-draft status returns its own guidance before any draft check runs. An empty
 * string means copying may proceed.
 */
fun messageRelayCopyError(check: MessageRelayDraft, draft: String, reviewed: Boolean): String =
    when {
        check.status != "draft" -> check.guidance
        draft.isBlank() -> "请先整理并生成草稿"
        draft.length > 5000 -> "草稿请控制在 5000 字以内"
        messageRelayImmediateRisk(draft) -> "草稿涉及安全风险，请先保障安全，不建议当面对峙。"
        Regex("【请填写[^】]*】").containsMatchIn(draft) -> "请把草稿中的占位项替换为真实内容"
        !reviewed -> "请先确认已检查事实、表达与请求"
        else -> ""
    }

/**
 * At most the first three previous variants are sent. The conversation id is dropped unless the
 * conversation is included.
 */
fun messageRelayRequest(
    recipient: RelayRecipient,
    text: String,
    details: String,
    includeConversation: Boolean,
    previous: List<RelayDraftVariant>,
    conversationId: String = "",
): RelayDraftRequest =
    RelayDraftRequest(
        recipient = recipient,
        text = text.trim(),
        details = details,
        includeConversation = includeConversation,
        previous = previous.take(3).map { it.copy() },
        conversationId = if (includeConversation) conversationId else "",
    )

/**
 * Only transport errors, 408, 5xx or a draft still in progress are worth retrying.
 */
fun relayCanRetryDraft(error: Throwable): Boolean =
    when (error) {
        is IOException -> true
        is BackendHttpException -> error.status == 408 || error.status >= 500 || error.code == "RELAY_DRAFT_IN_PROGRESS"
        else -> false
    }

fun relayCanRetryEmail(result: RelayDeliveryResult): Boolean =
    "email" in result.deliveryChannels && result.emailRetryAllowed && result.emailStatus in listOf("failed", "pending")

/**
 * For the listed 4xx codes the refusal is definite, so emailStatus is kept. Any other failure may
 * have reached the server, so the status becomes "unknown". Either way retry is turned off.
 */
fun relayAfterRetryFailure(previous: RelayDeliveryResult, error: Throwable): RelayDeliveryResult =
    when (error) {
        is BackendHttpException ->
            if (error.status in 400..499 && error.code in setOf("RELAY_EMAIL_RETRY_NOT_ALLOWED", "RELAY_EMAIL_NOT_AVAILABLE", "RELAY_FORBIDDEN", "RELAY_NOT_FOUND", "USER_SESSION_REQUIRED", "RELAY_RECIPIENT_INVALID")) {
                previous.copy(emailRetryAllowed = false)
            } else {
                previous.copy(emailStatus = "unknown", emailRetryAllowed = false)
            }
        else -> previous.copy(emailStatus = "unknown", emailRetryAllowed = false)
    }

fun relayDeliverySummary(result: RelayDeliveryResult): String {
    val parts = mutableListOf<String>()
    if ("platform" in result.deliveryChannels) {
        parts += if (result.platformStatus == "delivered") "站内消息已送达" else "站内消息状态暂未确认"
    }
    if ("email" in result.deliveryChannels) {
        parts += when (result.emailStatus) {
            "failed" -> "邮件发送失败"
            "pending" -> "邮件待处理"
            "sending" -> "邮件正在提交，请刷新状态"
            "sent" -> "邮件服务器已接受（不代表对方已阅读）"
            else -> "邮件结果尚不确定，请刷新状态，暂勿重复发送"
        }
    }
    return parts.ifEmpty { listOf("发送状态尚未确认，请刷新状态") }.joinToString("；")
}

fun relayRecipientChannels(recipient: RelayRecipient): String =
    when {
        "platform" in recipient.deliveryChannels && "email" in recipient.deliveryChannels -> "将发送到对方站内收件箱及邮箱"
        // Only an explicit false gets the unregistered wording; null does not.
        recipient.deliveryChannels == listOf("email") -> if (recipient.registered == false) "对方未注册知伴，将仅发送邮件" else "将仅发送邮件"
        recipient.deliveryChannels == listOf("platform") -> "将发送到对方站内收件箱"
        else -> "发送渠道尚待服务端确认"
    }

private val relaySafetyEventId = Regex("[A-Za-z0-9._:-]{8,128}")

fun relaySafetyId(value: String): String? =
    value.takeIf { relaySafetyEventId.matches(it) }

/**
 * Null unless the error is a 409 with the safety code. A missing notice falls back to defaults.
 */
private fun relaySafetyNotice(error: Throwable): RelaySafetyNotice? =
    (error as? BackendHttpException)
        ?.takeIf { it.status == 409 && it.code == "RELAY_SAFETY_REQUIRED" }
        ?.let { it.relaySafety ?: RelaySafetyNotice() }

private fun RelaySafetyNotice.displayText(): String =
    guidance.removePrefix("特别安全提示").trimStart('：', ':', ' ', '\n', '\r').ifBlank {
        "为了保护您的安全，系统已拦截本次传话筒发送。在对方情绪不稳定的情况下，直接发送此类信息可能会激怒对方，导致伤害升级。\n\n请确认您此刻是否处于安全、私密的环境。如果您正面临即时的人身威胁，请联系当地紧急服务。在中国大陆可拨打 110，或在安全时向邻居、亲属求助。如果暂时安全，您可以前往情感空间使用转接人工服务，也可以寻求社区工作人员的帮助。\n\n中国大陆妇联维权服务热线：12338\n中国大陆公共法律服务：12348"
    }

fun messageRelayCopyText(text: String): String {
    val trimmed = text.trim()
    // The prefix is added at most once, so copying twice does not stack it.
    return if (trimmed.startsWith("知伴APP生成\n\n")) trimmed else "知伴APP生成\n\n$trimmed"
}

/**
 * Blank fields are omitted. For example, only feelings "累" gives "我的感受：累".
 */
fun messageRelayAiDetails(facts: String, feelings: String, needs: String, request: String): String =
    listOf(
        "我确认的事实" to facts,
        "我的感受" to feelings,
        "我的需求" to needs,
        "我想商量的请求" to request,
    ).mapNotNull { (label, value) ->
        value.trim().takeIf { it.isNotEmpty() }?.let { "$label：$it" }
    }.joinToString("\n")
