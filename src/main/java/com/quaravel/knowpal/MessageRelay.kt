/*
 * Guides a user from a raw message, plus optional facts, feelings, needs and a request, to a
 * reviewed AI rewrite that is sent to a recipient through the in-app inbox and/or email, and then
 * tracks delivery and email retries. Pure functions at the top validate lengths, risk,
 * placeholders and email addresses, and format summaries, and the MessageRelayModal composable
 * turns their results into errors, dialogs and button labels. The modal keeps its state in
 * remembered MutableState values and hands them by position to top-level functions that read and
 * reset them. Work runs in this order: a local source check, recipient validation, draft
 * generation, variant choice and editing, review, preview, then send. Backend calls go through
 * callbacks that may answer later, so each handler here checks an alive flag before writing state,
 * and editing any input invalidates everything derived from it.
 */
package com.quaravel.knowpal

import java.io.IOException
import java.net.IDN
import java.util.Locale
import java.util.UUID
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Classifies the message and its optional fields as "invalid", "safety" or "draft" and returns a
 * MessageRelayDraft whose first value is that status, second the trimmed message, fifth the
 * guidance shown to the user, and fourth true only for "draft". sourceCheck re-runs it on every
 * click, so the result is never cached.
 */
fun messageRelayDraft(
    text: String,
    facts: String,
    feelings: String,
    needs: String,
    request: String,
): MessageRelayDraft {
    val originalMessage = text.trim()
    val detailFields = listOf(facts, feelings, needs, request).map(String::trim)
    // Length rules apply to trimmed text: a whitespace-only message trims to empty and fails, a
    // 2001-character message fails, and so does any detail over 1000 characters. The invalid
    // result returns before any risk check, so an over-long threatening text reports length, not
    // safety.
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
    // The message and all four details are joined with newlines and checked once; the result is
    // "safety" if that check or any first-person clause of the request is flagged. Splitting "a，b"
    // gives two clause checks, "我想a" and "我想b", and trailing punctuation adds an empty clause
    // checked as "我想".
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
 * Returns the first reason that blocks copying a draft, or "" when none applies. The order is
 * fixed: source status, blank draft, 5000-character cap, risk, leftover placeholder, review flag.
 * A reviewed draft still containing "【请填写时间】" returns the placeholder message, because the regex
 * matches any 【请填写…】 marker.
 */
fun messageRelayCopyError(check: MessageRelayDraft, draft: String, reviewed: Boolean): String =
    when {
        // Any source status other than "draft" returns that status's own guidance, so a "safety"
        // source blocks copying whatever the draft text says.
        check.status != "draft" -> check.guidance
        draft.isBlank() -> "请先整理并生成草稿"
        draft.length > 5000 -> "草稿请控制在 5000 字以内"
        messageRelayImmediateRisk(draft) -> "草稿涉及安全风险，请先保障安全，不建议当面对峙。"
        Regex("【请填写[^】]*】").containsMatchIn(draft) -> "请把草稿中的占位项替换为真实内容"
        !reviewed -> "请先确认已检查事实、表达与请求"
        else -> ""
    }

/**
 * Trims the text but passes details as given, and copies at most three earlier variants as
 * context. The conversation id is only included when includeConversation is true, so an id passed
 * with the flag off becomes "".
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
        previousVariants = previous.take(3).map { it.copy() },
        conversationId = if (includeConversation) conversationId else "",
    )

/**
 * Draft generation counts as retryable for I/O errors, HTTP 408, any status of 500 or more, and
 * the in-progress code at any status. For example, 404 without that code gives false, and so does
 * every non-HTTP, non-I/O throwable.
 */
fun relayCanRetryDraft(error: Throwable): Boolean =
    when (error) {
        is IOException -> true
        is BackendHttpException -> error.status == 408 || error.status >= 500 || error.code == "RELAY_DRAFT_IN_PROGRESS"
        else -> false
    }

/**
 * Email retry is offered only when email is one of the delivery channels, the server still allows
 * a retry, and the status is exactly "failed" or "pending". "sending", "sent" and "unknown" all
 * give false.
 */
fun relayCanRetryEmail(result: RelayDeliveryResult): Boolean =
    "email" in result.deliveryChannels && result.emailRetryAllowed && result.emailStatus in listOf("failed", "pending")

/**
 * After a failed retry, further retries are always switched off. A 4xx carrying one of the listed
 * codes keeps the previous email status, since the request was answered with a refusal. Any other
 * error, such as a 503, an unlisted 4xx or an I/O failure, leaves the outcome open, so the status
 * becomes "unknown".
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

/**
 * Builds one phrase per channel present, inbox first then email, and joins them with a full-width
 * semicolon. An email status outside the four named values, including "unknown", gets the
 * uncertain wording that tells the user to refresh and not resend.
 */
fun relayDeliverySummary(result: RelayDeliveryResult): String {
    val parts = mutableListOf<String>()
    if ("platform" in result.deliveryChannels) {
        // Only the exact status "delivered" counts as delivered; every other platform value shows
        // as unconfirmed.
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
    // When neither channel is listed, for example an empty channel list, the single "not yet
    // confirmed" fallback is returned, so the summary is never empty.
    return parts.ifEmpty { listOf("发送状态尚未确认，请刷新状态") }.joinToString("；")
}

/**
 * Describes the channels before sending. The list comparisons are exact, so order and duplicates
 * matter: ["email"] matches but ["email", "email"] falls to the server-pending text. registered ==
 * false picks the "not registered" email wording, and null is treated like true.
 */
fun relayRecipientChannels(recipient: RelayRecipient): String =
    when {
        "platform" in recipient.deliveryChannels && "email" in recipient.deliveryChannels -> "将发送到对方站内收件箱及邮箱"
        recipient.deliveryChannels == listOf("email") -> if (recipient.registered == false) "对方未注册知伴，将仅发送邮件" else "将仅发送邮件"
        recipient.deliveryChannels == listOf("platform") -> "将发送到对方站内收件箱"
        else -> "发送渠道尚待服务端确认"
    }

/**
 * A safety event id is 8 to 128 characters drawn from letters, digits, dot, underscore, colon and
 * hyphen.
 */
private val relaySafetyEventId = Regex("[A-Za-z0-9._:-]{8,128}")

/**
 * matches() must cover the whole string, so "abc" (3 characters) or an id with a space gives null,
 * while "evt_12345" is returned unchanged.
 */
fun String.relaySafetyId(): String? =
    takeIf { relaySafetyEventId.matches(it) }

/**
 * Only a BackendHttpException with status 409 and code RELAY_SAFETY_REQUIRED yields a notice: the
 * server's own notice, or a default one when it sent none. Callers treat a non-null result as
 * "show the safety prompt" and null as an ordinary failure.
 */
internal fun relaySafetyNotice(error: Throwable): RelaySafetyNotice? =
    (error as? BackendHttpException)
        ?.takeIf { it.status == 409 && it.code == "RELAY_SAFETY_REQUIRED" }
        ?.let { it.relaySafety ?: RelaySafetyNotice() }

/**
 * removePrefix strips the heading only at the very start, then trimStart drops the colons, spaces
 * and line breaks after it. "特别安全提示：请…" becomes "请…". If the guidance is blank, or is only the
 * heading, the built-in text is shown instead.
 */
private fun RelaySafetyNotice.displayText(): String =
    guidance.removePrefix("特别安全提示").trimStart('：', ':', ' ', '\n', '\r').ifBlank {
        "为了保护您的安全，系统已拦截本次传话筒发送。在对方情绪不稳定的情况下，直接发送此类信息可能会激怒对方，导致伤害升级。\n\n请确认您此刻是否处于安全、私密的环境。如果您正面临即时的人身威胁，请联系当地紧急服务。在中国大陆可拨打 110，或在安全时向邻居、亲属求助。如果暂时安全，您可以前往情感空间使用转接人工服务，也可以寻求社区工作人员的帮助。\n\n中国大陆妇联维权服务热线：12338\n中国大陆公共法律服务：12348"
    }

/**
 * Adds the attribution header and a blank line once. Text that already starts with the header is
 * returned trimmed, so copying the same draft twice does not stack headers.
 */
fun messageRelayCopyText(text: String): String {
    val trimmed = text.trim()
    return if (trimmed.startsWith("知伴APP生成\n\n")) trimmed else "知伴APP生成\n\n$trimmed"
}

/**
 * Emits a labelled line only for fields that are non-blank after trimming, in a fixed order. With
 * facts "a" and needs "b" the result is two lines; all four blank gives "".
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

/**
 * Returns the lowercase, ASCII form of an address, or null for anything it rejects, so callers can
 * use null as "invalid" and compare normalized values.
 */
fun messageRelayNormalizedEmail(email: String): String? {
    if (Regex("[\\p{Cntrl}\\s]").containsMatchIn(email)) return null
    val parts = email.trim().lowercase().split('@')
    // Exactly one '@' is allowed: "a@b@c" splits into three parts and returns null.
    if (parts.size != 2) return null
    val local = parts[0]
    val domain = parts[1]
    // The local part must be 1 to 64 characters in dot-atom form, so ".a", "a." and "a..b" all
    // fail.
    if (local.length !in 1..64 || !local.matches(Regex("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"))) return null
    // Leading, trailing or doubled dots in the domain are rejected before IDN conversion. An empty
    // domain passes this test but fails the length check below.
    if (Regex("^\\.|\\.\\.|\\.$").containsMatchIn(domain)) return null
    // IDN.toASCII turns Unicode labels into their punycode form under the STD3 rules and throws
    // IllegalArgumentException for labels it cannot convert; runCatching maps that to null.
    val asciiDomain = runCatching {
        IDN.toASCII(domain, IDN.USE_STD3_ASCII_RULES).lowercase()
    }.getOrNull() ?: return null
    // At least one dot is required, so "user@localhost" returns null even though the label itself
    // is valid.
    if (asciiDomain.length !in 1..253 || !asciiDomain.contains('.')) return null
    val labels = asciiDomain.split('.')
    // Each label is 1 to 63 characters, may contain hyphens, and must start and end with a letter
    // or digit; "-a.com" and "a-.com" both fail.
    if (!labels.all { it.matches(Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) }) return null
    val normalized = "$local@$asciiDomain"
    // The whole address is capped at 254 characters: a 64-character local part, the '@' and a
    // 190-character domain make 255 and return null.
    return normalized.takeIf { it.length <= 254 }
}

/**
 * Follows the convention of the error helpers here: "" means the value is acceptable.
 */
fun messageRelayRecipientEmailError(email: String): String {
    return if (messageRelayNormalizedEmail(email) == null) "请填写对方的完整邮箱地址" else ""
}

/**
 * Turns a generation result into at most three variants the user may pick. An empty variants list
 * falls back to one "legacy" variant built from result.draft. Texts are trimmed, then blank,
 * over-2000, risky and placeholder texts are dropped, duplicates are removed keeping the first,
 * and the survivors are renumbered. Ids get an index prefix, so two server variants both called
 * "a" become "0_a" and "1_a". Titles are cut to 40 characters, and a blank title becomes the
 * 1-based position.
 */
fun messageRelayUsableVariants(result: RelayDraftResult): List<RelayDraftVariant> {
    return result.variants
        .ifEmpty { listOf(RelayDraftVariant("legacy", "", result.draft, "")) }
        .map { it.copy(text = it.text.trim()) }
        .filter { it.text.isNotBlank() &&
            it.text.length <= 2000 && !messageRelayImmediateRisk(it.text) && !Regex("【请填写[^】]*】").containsMatchIn(it.text) }
        .distinctBy { it.text }
        .take(3)
        .mapIndexed { index, variant ->
            variant.copy(id = "${index}_${variant.id}", title = variant.title.trim().take(40).ifBlank { "${index + 1}" })
        }
}

/**
 * Returns the preview the confirm dialog shows and sends. An unchanged recipient, text and id pair
 * gets back the same object with the same random UUID, and any difference creates a new UUID, so
 * repeated previews of one send share a single id.
 */
fun messageRelayPreview(
    existing: RelaySendPreview?,
    recipient: RelayRecipient,
    text: String,
    relayDraftId: String = "",
    relayVariantId: String = ""
): RelaySendPreview {
    val normalizedRecipient = recipient.copy(
        recipientEmail = messageRelayNormalizedEmail(recipient.recipientEmail) ?: recipient.recipientEmail.trim().lowercase()
    )
    val normalizedText = text.trim()
    // The draft id and variant id are kept only as a pair. If either is blank, both become "";
    // draft id "d1" with variant "" stores two empty ids.
    val safeRelayDraftId = relayDraftId.takeIf { it.isNotBlank() && relayVariantId.isNotBlank() }.orEmpty()
    val safeRelayVariantId = relayVariantId.takeIf { safeRelayDraftId.isNotBlank() }.orEmpty()
    if (existing != null &&
        existing.recipient == normalizedRecipient &&
        existing.text == normalizedText &&
        existing.relayDraftId == safeRelayDraftId &&
        existing.relayVariantId == safeRelayVariantId
    ) return existing
    return RelaySendPreview(
        normalizedRecipient,
        normalizedText,
        UUID.randomUUID().toString(),
        safeRelayDraftId,
        safeRelayVariantId
    )
}

/**
 * Joins the source and the non-empty optional fields with newlines. The first line is always
 * present, even when the original is blank, while blank optional fields are dropped through
 * ifEmpty { null }.
 */
fun messageRelayAiSource(original: String, facts: String, feelings: String, needs: String, request: String): String {
    return listOf(
        "原本想说的话：${original.trim()}",
        facts.trim().ifEmpty { null }?.let { "我确认的事实：$it" },
        feelings.trim().ifEmpty { null }?.let { "$it" },
        needs.trim().ifEmpty { null }?.let { "$it" },
        request.trim().ifEmpty { null }?.let { "我想商量的请求：$it" }
    ).filterNotNull().joinToString("\n")
}

/**
 * The copy checks plus a tighter 2000-character cap on trimmed text: a reviewed 3000-character
 * draft can be copied but not sent.
 */
fun messageRelayFinalTextError(
    check: MessageRelayDraft,
    draft: String,
    reviewed: Boolean
): String {
    val copyError = messageRelayCopyError(check, draft, reviewed)
    if (copyError.isNotEmpty()) return copyError
    if (draft.trim().length > 2000) return "发送的最终文字请控制在 2000 字以内"
    return ""
}

/**
 * Checks the message first and the recipient email second, returning "" only when both pass.
 */
fun messageRelaySendError(
    check: MessageRelayDraft,
    draft: String,
    reviewed: Boolean,
    email: String
): String {
    val messageError = messageRelayFinalTextError(check, draft, reviewed)
    if (messageError.isNotEmpty()) return messageError
    return messageRelayRecipientEmailError(email)
}

/**
 * Hosts the whole relay flow in a modal sheet with its dialogs. Every backend action is a callback
 * that takes a request and a completion callback which may run later, and the handlers here ignore
 * completions once the modal has left composition. The primary button's label and action both come
 * from the same ordered checks on busy flags, sent state, reply text and variants.
 */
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
    onRate: (ExperienceTarget) -> Unit,
) {
    val context = LocalContext.current
    val hasConversation = conversationId.isNotBlank()
    val input = remember { mutableStateOf(initialText) }
    val facts = remember { mutableStateOf("") }
    val feelings = remember { mutableStateOf("") }
    val needs = remember { mutableStateOf("") }
    val requestText = remember { mutableStateOf("") }
    // Holds the typed recipient email, prefilled from the initial recipient; the recipient
    // actually used for a send is validatedRecipient.
    val recipient = remember { mutableStateOf(initialRecipient?.recipientEmail.orEmpty()) }
    // Kept only when the initial recipient carries a reply-to message id. generation then checks
    // no email when the resolved recipient has such an id.
    val replyTo = remember { mutableStateOf(initialRecipient?.takeIf { it.replyToMessageId.isNotBlank() }) }
    val replyToMessageId = remember { mutableStateOf(initialRecipient?.replyToMessageId.orEmpty()) }
    // Written by submitGeneration with the recipient of the request being generated, and cleared
    // while a new recipient check runs; previewing requires it to be non-null.
    val validatedRecipient = remember { mutableStateOf<RelayRecipient?>(null) }
    val includeConversation = remember { mutableStateOf(false) }
    val variants = remember { mutableStateOf(emptyList<RelayDraftVariant>()) }
    // The server draft id from the last generation; together with the selected variant's serverId
    // it goes into the send preview.
    val draftId = remember { mutableStateOf("") }
    val selectedVariantId = remember { mutableStateOf("") }
    // The editable final text. Once it is non-blank, the primary button switches from generating
    // to previewing.
    val confirmReply = remember { mutableStateOf("") }
    val reviewed = remember { mutableStateOf(false) }
    // safetyPrompt is the dialog shown now. pendingSafety outlives acknowledgement, so a later
    // generate reopens it instead of calling the backend until the inputs change.
    val safetyPrompt = remember { mutableStateOf<RelaySafetyPrompt?>(null) }
    val pendingSafety = remember { mutableStateOf<RelaySafetyPrompt?>(null) }
    // Set only after a retryable generation failure; the next generate resends this exact request
    // and skips the recipient check.
    val lastRequest = remember { mutableStateOf<RelayDraftRequest?>(null) }
    val modalError = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val copyText = remember { mutableStateOf<String?>(null) }

    // While any of these four flags is true, busyAny disables the actions and changes the primary
    // label.
    val validatingRecipient = remember { mutableStateOf(false) }
    val generating = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val queryingStatus = remember { mutableStateOf(false) }

    val deliveryResult = remember { mutableStateOf<RelayDeliveryResult?>(null) }
    val retryResult = remember { mutableStateOf<RelayDeliveryResult?>(null) }
    val sendPreview = remember { mutableStateOf<RelaySendPreview?>(null) }
    // previewCache keeps the last built preview so an unchanged re-preview reuses its UUID.
    // sendPreview is the preview whose confirm dialog is open.
    val previewCache = remember { mutableStateOf<RelaySendPreview?>(null) }
    // When this preview's text equals the trimmed reply, the text counts as already sent.
    val sentPreview = remember { mutableStateOf<RelaySendPreview?>(null) }
    // Set to false on dispose; the callbacks here check it before updating state, so late backend
    // answers do nothing after the modal closes.
    val alive = remember { mutableStateOf(true) }
    // Held for the sheet, which reads and resets them itself.
    val sentText = remember { mutableStateOf("") }
    val editedSubject = remember { mutableStateOf("") }
    val replyContext = remember { mutableStateOf("") }
    val providerText = remember { mutableStateOf("") }
    val confirmedText = remember { mutableStateOf("") }
    val sendRequested = remember { mutableStateOf(false) }
    val showMore = remember { mutableStateOf(false) }
    val draftCount = remember { mutableStateOf(0) }
    val requestedPeer = remember { mutableStateOf("") }
    val contextIncluded = remember { mutableStateOf(false) }
    // Ties alive to the composition lifetime: onDispose clears it exactly once, when the modal
    // leaves.
    DisposableEffect(Unit) { relayDisposeEffect(alive, this) }
    // Editing the inputs drops the draft made from them, with a stored request and an unanswered
    // safety prompt, as the field handlers do.
    LaunchedEffect(input.value, facts.value, feelings.value, needs.value, requestText.value, recipient.value, replyTo.value, includeConversation.value) {
        // It also runs on first composition, when there is nothing yet to clear. Unlike the
        // sheet's own invalidate callback, it also forgets a pending safety prompt, so editing any
        // input lets generation run again.
        invalidateDraft(deliveryResult, retryResult, sentPreview, variants, draftId, lastRequest, pendingSafety, selectedVariantId, confirmReply, reviewed, notice, modalError, sendPreview, previewCache, copyText, clearPendingSafetyPrompt = true)
    }

    // A single flag for any running backend step, used to disable buttons and to choose the label.
    val busyAny = validatingRecipient.value || generating.value || sending.value || queryingStatus.value
    // True only while the sent preview still matches the trimmed reply; editing it returns the
    // primary button to the send flow.
    val previewMatches = sentPreview.value?.let { it.text == confirmReply.value.trim() } == true
    // The branch order matches messageRelayModalPrimaryClick, so the label always names what a
    // click will do. While busy, sending wins over status refresh, which wins over the recipient
    // check.
    val primaryLabel = when {
        busyAny -> when { sending.value -> "正在提交…"; queryingStatus.value -> "正在更新邮件状态…"; validatingRecipient.value -> "正在核对收件人…"; else -> "正在生成…" }
        previewMatches -> if (onOpenInbox != null) "查看发送记录" else "完成"
        confirmReply.value.isNotBlank() -> "预览并确认发送"
        variants.value.isNotEmpty() -> "选择上方一种说法"
        else -> "生成 AI 转述"
    }
    // All state goes to messageRelayModalPrimaryClick by position, with previewMatches passed as
    // its sent argument; the order must match that function's parameters.
    val confirm: () -> Unit = {
        messageRelayModalPrimaryClick(
            busyAny, previewMatches, onOpenInbox, onClose, modalError, confirmReply, input, facts, feelings, needs,
            requestText, onCheckSafety, deliveryResult, retryResult, sentPreview, variants, draftId, lastRequest,
            pendingSafety, selectedVariantId, reviewed, notice, sendPreview, previewCache, copyText, safetyPrompt,
            onAcknowledgeSafety, alive, validatedRecipient, onValidateRecipient, replyTo, recipient, onGenerate,
            generating, validatingRecipient, conversationId, includeConversation,
        )
    }
    // A relay that reached the recipient offers to rate it, once per relay.
    val feedbackTarget = deliveryResult.value?.feedbackTarget()
    // Keyed on the target, so onRate fires once per distinct target value, again if it changes,
    // and not at all while it is null.
    LaunchedEffect(feedbackTarget) { feedbackTarget?.let(onRate) }
    // The sheet's own confirm button only raises sendRequested; it leads to the same preview.
    LaunchedEffect(sendRequested.value) {
        // The flag is cleared before confirm runs, so raising it again restarts the effect instead
        // of being lost as an unchanged key.
        if (sendRequested.value) {
            sendRequested.value = false
            confirm()
        }
    }

    // Adapts the modal's callbacks for the sheet. Generation gets the conversation id only when
    // its request includes the conversation, recipient validation wraps a bare email, and the
    // sheet's invalidate callback keeps any pending safety prompt.
    val modalContent: @Composable ColumnScope.() -> Unit = {
        MessageRelayModalSheetContent(
            busyAny, hasConversation,
            { request, done -> onGenerate(request.copy(conversationId = if (request.includeConversation) conversationId else ""), done) },
            {},
            { email, done -> onValidateRecipient(RelayRecipient(email)) { done(it.getOrNull()) } },
            { _, run -> run() },
            initialRecipient?.peerName.orEmpty(), true, replyTo, recipient, validatedRecipient, deliveryResult,
            retryResult, sentText, variants, editedSubject, replyContext, draftId, selectedVariantId, confirmReply,
            reviewed, notice, modalError, providerText, confirmedText, sendRequested, input, showMore, facts,
            feelings, needs, requestText, includeConversation, replyToMessageId, draftCount, requestedPeer,
            contextIncluded,
            { _, _ -> invalidateDraft(deliveryResult, retryResult, sentPreview, variants, draftId, lastRequest, pendingSafety, selectedVariantId, confirmReply, reviewed, notice, modalError, sendPreview, previewCache, copyText) },
            sentPreview,
        )
        if (deliveryResult.value != null) {
            // Refreshing is offered only once a delivery result exists and is disabled while any
            // step runs.
            TextButton(
                onClick = { messageRelayModalRefreshDelivery(busyAny, onRefreshStatus, deliveryResult, queryingStatus, modalError, alive, notice) },
                enabled = !busyAny,
                content = MessageRelaySingletons.refreshSendStatusButton,
            )
        }
        if (confirmReply.value.isNotBlank()) {
            // Copying is offered once the reply has non-blank text; the actual checks run in
            // messageRelayModalCopyDraft.
            TextButton(
                onClick = { messageRelayModalCopyDraft(input, facts, feelings, needs, requestText, confirmReply, reviewed, modalError, copyText) },
                enabled = !busyAny,
                content = MessageRelaySingletons.copyVerifiedTextButton,
            )
        }
    }
    // Closing is ignored while a send or status refresh is in flight, so their callbacks do not
    // land in a dismissed modal.
    ModalSheet("传话筒", { messageRelayModalCloseClick(onClose, sending, queryingStatus) }, primaryLabel, confirm, content = modalContent)

    // The confirm dialog is open while sendPreview is non-null; outside dismissal is ignored
    // during a send.
    sendPreview.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { clearPreviewIfIdle(sending, sendPreview) },
            confirmButton = {
                ConfirmButton(preview, {
                    onSendClick(it, onSend, sending, input, facts, feelings, needs, requestText, reviewed, modalError, alive, sentPreview, sendPreview, deliveryResult, notice, retryResult, variants, draftId, lastRequest, pendingSafety, selectedVariantId, confirmReply, previewCache, copyText, safetyPrompt)
                }, sending)
            },
            dismissButton = { cancelButton(sending, sendPreview, modalError) },
            title = { ConfirmTitleText(preview) },
            text = { PreviewContent(preview, modalError) },
        )
    }

    // The copy dialog is open while copyText holds the prefixed text to copy.
    copyText.value?.let { text ->
        AlertDialog(
            onDismissRequest = { clearNotice(copyText) },
            confirmButton = { copyButton(text, context, onCopied, input, facts, feelings, needs, requestText, confirmReply, reviewed, modalError, copyText) },
            dismissButton = { closeButton(copyText) },
            title = MessageRelaySingletons.confirmCopyTextLabel,
            text = { messageText(text) },
        )
    }

    // retryResult holds the delivery awaiting confirmation of an email retry; clearing it closes
    // this dialog.
    retryResult.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { clearPendingIfUnlocked(queryingStatus, retryResult) },
            confirmButton = { confirmButton(pending, onRetryEmail, queryingStatus, retryResult, deliveryResult, notice, modalError, safetyPrompt, alive) },
            dismissButton = { cancelRetryButton(queryingStatus, retryResult) },
            title = MessageRelaySingletons.confirmRetryEmailLabel,
            text = MessageRelaySingletons.retryWarningText,
        )
    }

    // Back press and outside taps are switched off, and onDismissRequest does nothing.
    safetyPrompt.value?.let { prompt ->
        val notDismissable = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        // The prompt can only be closed by acknowledging it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { safetyPromptAcknowledge(prompt, onAcknowledgeSafety, safetyPrompt) },
            title = MessageRelaySingletons.specialSafetyTitle,
            text = { safetyPromptBody(prompt) },
            properties = notDismissable,
        )
    }
}

/**
 * These helpers only read or write the value of the state they receive; none of them validates or
 * transforms anything.
 */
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

private fun getSelectedVariantId(state: MutableState<String>): String = state.value

private fun getDraftText(state: MutableState<String>): String = state.value

private fun isReviewed(state: MutableState<Boolean>): Boolean = state.value

private fun setReviewed(state: MutableState<Boolean>, value: Boolean) {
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

private fun getRetryResult(state: MutableState<RelayDeliveryResult?>): RelayDeliveryResult? =
    state.value

private fun getCopyText(state: MutableState<String?>): String? = state.value

private fun getSendPreview(state: MutableState<RelaySendPreview?>): RelaySendPreview? = state.value

private fun getPreviewCache(state: MutableState<RelaySendPreview?>): RelaySendPreview? =
    state.value

private fun getSentPreview(state: MutableState<RelaySendPreview?>): RelaySendPreview? =
    state.value

private fun isModalActive(state: MutableState<Boolean>): Boolean = state.value

fun setModalActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun updateRetryResult(state: MutableState<RelayDeliveryResult?>, value: RelayDeliveryResult?) {
    state.value = value
}

private fun setSentPreview(state: MutableState<RelaySendPreview?>, value: RelaySendPreview?) {
    state.value = value
}

private fun setRelayDraftId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedVariantId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDraftText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAdvice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPreviewCache(state: MutableState<RelaySendPreview?>, value: RelaySendPreview?) {
    state.value = value
}

/**
 * Clears both delivery results together with the sent preview, which belongs to the delivery
 * stage.
 */
private fun clearDeliveryState(
    deliveryResult: MutableState<RelayDeliveryResult?>,
    retryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>
) {
    deliveryResult.setDeliveryResult(null)
    updateRetryResult(retryResult, null)
    setSentPreview(sentPreview, null)
}

/**
 * Resets everything derived from the inputs: delivery results, variants, draft id, stored request,
 * selection, reply text, review flag, advice, error, previews and the copy dialog. It leaves the
 * inputs, busy flags, validatedRecipient and the visible safety prompt alone. The pending prompt
 * is cleared only when asked, so showSafety can reset first and then store a new one.
 */
internal fun invalidateDraft(
    deliveryResult: MutableState<RelayDeliveryResult?>,
    retryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    advice: MutableState<String>,
    error: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    previewCache: MutableState<RelaySendPreview?>,
    copyText: MutableState<String?>,
    clearPendingSafetyPrompt: Boolean = false
) {
    clearDeliveryState(deliveryResult, retryResult, sentPreview)
    variants.setDraftVariants(emptyList())
    setRelayDraftId(relayDraftId, "")
    draftRequest.setDraftRequest(null)
    if (clearPendingSafetyPrompt) {
        pendingSafetyPrompt.setPendingSafetyPrompt(null)
    }
    setSelectedVariantId(selectedVariantId, "")
    setDraftText(draftText, "")
    setReviewed(reviewed, false)
    setAdvice(advice, "")
    setError(error, "")
    sendPreview.setSendPreview(null)
    setPreviewCache(previewCache, null)
    copyText.setCopyText(null)
}

/**
 * Shared by typing, variant selection and emoji buttons. Clearing sentPreview on a real change
 * makes previewMatches false, which takes the primary button out of the "already sent" state.
 */
internal fun changeDraft(
    draftText: MutableState<String>,
    previewCache: MutableState<RelaySendPreview?>,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    retryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    reviewed: MutableState<Boolean>,
    error: MutableState<String>,
    advice: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    copyText: MutableState<String?>,
    newText: String
) {
    // The preview cache and delivery results are dropped only on a real text change. Readiness,
    // error, advice, the first preview and status are reset even for identical text, so
    // re-entering the same text still needs readying again.
    if (newText != getDraftText(draftText)) {
        setPreviewCache(previewCache, null)
        clearDeliveryState(deliveryResult, retryResult, sentPreview)
    }
    setDraftText(draftText, newText)
    setReviewed(reviewed, false)
    setError(error, "")
    setAdvice(advice, "")
    sendPreview.setSendPreview(null)
    copyText.setCopyText(null)
}

/**
 * Reads the five input states and re-runs messageRelayDraft on their current values.
 */
internal fun sourceCheck(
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
 * prompt is also stored as the pending prompt.
 */
internal fun showSafety(
    deliveryResult: MutableState<RelayDeliveryResult?>,
    retryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    advice: MutableState<String>,
    error: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    previewCache: MutableState<RelaySendPreview?>,
    copyText: MutableState<String?>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    notice: RelaySafetyNotice,
    storeAsPending: Boolean
): RelaySafetyPrompt {
    invalidateDraft(
        deliveryResult,
        retryResult,
        sentPreview,
        variants,
        relayDraftId,
        draftRequest,
        pendingSafetyPrompt,
        selectedVariantId,
        draftText,
        reviewed,
        advice,
        error,
        sendPreview,
        previewCache,
        copyText
    )
    // Every call creates a new prompt, and later code tells prompts apart by the identity of their
    // acknowledgement object.
    val prompt = RelaySafetyPrompt(notice)
    if (storeAsPending) {
        pendingSafetyPrompt.setPendingSafetyPrompt(prompt)
    }
    safetyPrompt.setSafetyPrompt(prompt)
    return prompt
}

/**
 * Shows a generic safety prompt at once, stored as pending, then asks the backend to check the
 * original and rewrite if they are within size. A 409 safety answer refines only prompts whose
 * acknowledgement is still this one, so a prompt replaced in the meantime is not overwritten. A
 * successful or non-safety answer leaves the generic prompt in place.
 */
private fun showLocalSourceSafety(
    checkSafety: (RelaySafetyCheck, (Result<Unit>) -> Unit) -> Unit,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    retryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    advice: MutableState<String>,
    error: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    previewCache: MutableState<RelaySendPreview?>,
    copyText: MutableState<String?>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    onAcknowledged: (String) -> Unit,
    modalActive: MutableState<Boolean>,
    draft: MessageRelayDraft,
    rewrite: String
) {
    val prompt = showSafety(
        deliveryResult,
        retryResult,
        sentPreview,
        variants,
        relayDraftId,
        draftRequest,
        pendingSafetyPrompt,
        selectedVariantId,
        draftText,
        reviewed,
        advice,
        error,
        sendPreview,
        previewCache,
        copyText,
        safetyPrompt,
        RelaySafetyNotice(),
        true
    )
    // The limits mirror those of generation: a 4001-character rewrite, or a 2500-character
    // original with a 3600-character rewrite (6100 in total), skips the server check and keeps the
    // generic prompt.
    if (
        rewrite.length > 4000 ||
        draft.original.length + rewrite.length > 6000
    ) {
        return
    }
    try {
        val check = RelaySafetyCheck(draft.original, rewrite)
        checkSafety(check) { result ->
            result
                .onFailure { error ->
                    val notice = relaySafetyNotice(error)
                    if (notice != null) {
                        // The server's draft id is handed to the acknowledgement before the alive
                        // check, and any value it returns goes to onAcknowledged.
                        prompt.acknowledgement.receive(notice.relayDraftId)?.let(onAcknowledged)
                        // After the modal has left composition, the prompt states are no longer
                        // touched.
                        if (isModalActive(modalActive)) {
                            val refinedPrompt = prompt.copy(notice = notice)
                            if (
                                getPendingSafetyPrompt(pendingSafetyPrompt)?.acknowledgement ===
                                prompt.acknowledgement
                            ) {
                                pendingSafetyPrompt.setPendingSafetyPrompt(refinedPrompt)
                            }
                            if (
                                getSafetyPrompt(safetyPrompt)?.acknowledgement ===
                                prompt.acknowledgement
                            ) {
                                safetyPrompt.setSafetyPrompt(refinedPrompt)
                            }
                        }
                    }
                }
        }
    } catch (error: Exception) {
        // The generic safety notice stays shown when the check can't be started.
    }
}

/**
 * A 409 safety answer wipes the draft and shows a pending prompt, and nothing else happens. A
 * retryable failure stores the request for the next generate. Any other failure only sets the
 * error text, which falls back to a default when the throwable has no message.
 */
private fun generationFailed(
    deliveryResult: MutableState<RelayDeliveryResult?>,
    retryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    variants: MutableState<List<RelayDraftVariant>>,
    relayDraftId: MutableState<String>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    advice: MutableState<String>,
    error: MutableState<String>,
    sendPreview: MutableState<RelaySendPreview?>,
    previewCache: MutableState<RelaySendPreview?>,
    copyText: MutableState<String?>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    throwable: Throwable,
    request: RelayDraftRequest
) {
    val notice = relaySafetyNotice(throwable)
    if (notice != null) {
        showSafety(
            deliveryResult,
            retryResult,
            sentPreview,
            variants,
            relayDraftId,
            draftRequest,
            pendingSafetyPrompt,
            selectedVariantId,
            draftText,
            reviewed,
            advice,
            error,
            sendPreview,
            previewCache,
            copyText,
            safetyPrompt,
            notice,
            true
        )
        return
    }
    if (relayCanRetryDraft(throwable)) {
        draftRequest.setDraftRequest(request)
    }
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
    retryResult: MutableState<RelayDeliveryResult?>,
    sentPreview: MutableState<RelaySendPreview?>,
    draftRequest: MutableState<RelayDraftRequest?>,
    pendingSafetyPrompt: MutableState<RelaySafetyPrompt?>,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    sendPreview: MutableState<RelaySendPreview?>,
    previewCache: MutableState<RelaySendPreview?>,
    copyText: MutableState<String?>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    request: RelayDraftRequest
) {
    // The recipient of this request becomes the verified recipient before the call, and previewing
    // later sends to it.
    selectedRecipient.setSelectedRecipient(request.recipient)
    // Cleared only in an active callback or in the catch below, so a callback arriving after
    // dispose leaves it set in a state nobody reads.
    setGenerating(generating, true)
    try {
        submitRequest(request) { result ->
            if (isModalActive(modalActive)) {
                setGenerating(generating, false)
                result
                    .onSuccess { draft ->
                        val usable = messageRelayUsableVariants(draft)
                        // If every variant is filtered out, only the error is set and the variants
                        // restored before submission stay on screen.
                        if (usable.isEmpty()) {
                            setError(error, "AI 未返回可用的安全草稿，请稍后重试")
                        } else {
                            variants.setDraftVariants(usable)
                            setRelayDraftId(relayDraftId, draft.relayDraftId)
                            setAdvice(advice, "请选择一种说法，再按你的真实意思修改。AI 可能理解有误，请逐句核对。")
                        }
                    }.onFailure { throwable ->
                        generationFailed(
                            deliveryResult,
                            retryResult,
                            sentPreview,
                            variants,
                            relayDraftId,
                            draftRequest,
                            pendingSafetyPrompt,
                            selectedVariantId,
                            draftText,
                            reviewed,
                            advice,
                            error,
                            sendPreview,
                            previewCache,
                            copyText,
                            safetyPrompt,
                            throwable,
                            request
                        )
                    }
            }
        }
    } catch (exception: Exception) {
        // A synchronous throw from submitRequest takes the same failure path as a failed Result.
        setGenerating(generating, false)
        generationFailed(
            deliveryResult,
            retryResult,
            sentPreview,
            variants,
            relayDraftId,
            draftRequest,
            pendingSafetyPrompt,
            selectedVariantId,
            draftText,
            reviewed,
            advice,
            error,
            sendPreview,
            previewCache,
            copyText,
            safetyPrompt,
            exception,
            request
        )
    }
}

/**
 * The steps run in order: the busy guard, reopening a pending safety prompt, the local source
 * check, input and recipient validation, a reset that keeps earlier variants, and then either
 * resending a stored request or checking the recipient before generating.
 */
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
    retryResult: MutableState<RelayDeliveryResult?>,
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
    copyText: MutableState<String?>,
    onAcknowledgeSafety: (String) -> Unit,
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
    if (busy) {
        message.value = "请等待本次处理完成"
        return
    }
    val prompt = pendingPrompt.value
    // An acknowledged but still pending safety prompt blocks generation; each click reopens it
    // until an input edit clears it.
    if (prompt != null) {
        shownPrompt.value = prompt
        return
    }
    val check = sourceCheck(original, facts, feelings, needs, requestText)
    val details = messageRelayAiDetails(facts.value, feelings.value, needs.value, requestText.value)
    if (check.status == "safety") {
        showLocalSourceSafety(
            checkSafety, deliveryResult, retryResult, sentPreview, variants, draftId, lastRequest,
            pendingPrompt, selectedVariantId, draftText, reviewed, sendNotice, message, sendPreview, previewCache,
            copyText, shownPrompt, onAcknowledgeSafety, active, check, details,
        )
        return
    }
    val request = lastRequest.value
    val previous = variants.value.toList()
    val previousDraftId = draftId.value
    // Uses the verified recipient if there is one, otherwise the trimmed typed email.
    val recipient = selectedRecipient.value ?: RelayRecipient(recipientInput.value.trim())
    message.value = when {
        check.status != "draft" -> check.guidance
        // Details over 4000 characters fail, and so do combined totals over 6000: an original of
        // 2500 with 3600 of details makes 6100 and fails even though the details alone are under
        // the cap.
        details.length > 4000 || original.value.trim().length + details.length > 6000 ->
            "可选补充请控制在 4000 字以内，原文与补充合计不超过 6000 字"
        // The email is checked only for a new relay; a recipient with a reply-to message id skips
        // it.
        recipient.replyToMessageId.isBlank() -> messageRelayRecipientEmailError(recipient.recipientEmail)
        else -> ""
    }
    // Any message set above stops here, before the reset, so a failed validation keeps the current
    // draft.
    if (message.value.isNotEmpty()) return
    invalidateDraft(
        deliveryResult, retryResult, sentPreview, variants, draftId, lastRequest, pendingPrompt,
        selectedVariantId, draftText, reviewed, sendNotice, message, sendPreview, previewCache, copyText,
    )
    // Earlier variants and the draft id survive the reset so the next draft can build on them.
    variants.value = previous
    draftId.value = previousDraftId
    // request was read before invalidateDraft cleared lastRequest, and input edits clear
    // lastRequest too, so it is non-null only after a retryable failure with no edits since.
    if (request != null) {
        submitGeneration(
            requestDraft, verifiedRecipient, generating, active, message, variants, draftId, sendNotice,
            deliveryResult, retryResult, sentPreview, lastRequest, pendingPrompt, selectedVariantId,
            draftText, reviewed, sendPreview, previewCache, copyText, shownPrompt, request,
        )
        return
    }
    checkingRecipient.value = true
    // The old verified recipient is cleared so a preview cannot use it while the new check is
    // running.
    verifiedRecipient.value = null
    try {
        checkRecipient(recipient) { result ->
            if (active.value) {
                checkingRecipient.value = false
                result.onSuccess { checked ->
                    submitGeneration(
                        requestDraft, verifiedRecipient, generating, active, message, variants, draftId, sendNotice,
                        deliveryResult, retryResult, sentPreview, lastRequest, pendingPrompt,
                        selectedVariantId, draftText, reviewed, sendPreview, previewCache, copyText, shownPrompt,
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
        checkingRecipient.value = false
        message.value = e.message ?: "收件人核对失败，请检查后重试"
    }
}

/**
 * Before any preview it re-checks the source, then the reply's own risk, then the final-text and
 * recipient rules, and only then builds or reuses a preview and opens the confirm dialog.
 */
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
    retryResult: MutableState<RelayDeliveryResult?>,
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
    copyText: MutableState<String?>,
    shownPrompt: MutableState<RelaySafetyPrompt?>,
    onAcknowledgeSafety: (String) -> Unit,
    active: MutableState<Boolean>,
    verifiedRecipient: MutableState<RelayRecipient?>,
) {
    if (busy) {
        message.value = "请等待本次处理完成"
        return
    }
    if (sent) {
        message.value = "这条文字已提交，请查看各渠道状态"
        return
    }
    val check = sourceCheck(original, facts, feelings, needs, requestText)
    if (check.status == "safety") {
        showLocalSourceSafety(
            checkSafety, deliveryResult, retryResult, sentPreview, variants, draftId, lastRequest,
            pendingPrompt, selectedVariantId, draftText, reviewed, sendNotice, message, sendPreview, previewCache,
            copyText, shownPrompt, onAcknowledgeSafety, active, check,
            messageRelayAiDetails(facts.value, feelings.value, needs.value, requestText.value),
        )
        return
    }
    if (messageRelayImmediateRisk(draftText.value)) {
        // A risky reply shows the generic prompt without storing it as pending, so generating
        // again afterwards is not blocked.
        showSafety(
            deliveryResult, retryResult, sentPreview, variants, draftId, lastRequest, pendingPrompt,
            selectedVariantId, draftText, reviewed, sendNotice, message, sendPreview, previewCache, copyText,
            shownPrompt, RelaySafetyNotice(), false,
        )
        return
    }
    // The message is overwritten on every call, which clears an earlier error once everything
    // passes.
    message.value = messageRelayFinalTextError(check, draftText.value, reviewed.value)
    val recipient = verifiedRecipient.value
    if (message.value.isEmpty() && recipient == null) {
        message.value = "请先核对收件人并生成草稿"
    }
    if (message.value.isEmpty() && recipient != null) {
        // If no variant with the selected id exists, serverId becomes "" and messageRelayPreview
        // then drops the draft id as well.
        val relayVariantId = variants.value.firstOrNull { it.id == selectedVariantId.value }?.serverId ?: ""
        val preview = messageRelayPreview(previewCache.value, recipient, draftText.value, draftId.value, relayVariantId)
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
    copyText: MutableState<String?>,
) {
    // Shares its checks with sending except for the 2000-character cap, and the dialog receives
    // the prefixed text.
    message.value = messageRelayCopyError(
        sourceCheck(original, facts, feelings, needs, requestText),
        draftText.value,
        reviewed.value,
    )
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
    // A no-op while busy or before anything has been sent.
    if (busy) return
    val result = deliveryResult.value ?: return
    refreshing.value = true
    // An earlier error is cleared when the refresh starts, so only this refresh's outcome is
    // shown.
    message.value = ""
    try {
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
        // A synchronous throw clears the flag here, because no callback will run to do it.
        refreshing.value = false
        message.value = e.message ?: "状态刷新失败，请稍后再试"
    }
}

/**
 * Close requests are ignored while sending or refreshing.
 */
private fun messageRelayModalCloseClick(
    onClose: () -> Unit,
    sending: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    if (!sending.value && !refreshing.value) onClose()
}

/**
 * The branches follow the order used for primaryLabel: wait while busy, leave once sent, preview
 * when there is reply text, ask for a choice when only variants exist, otherwise generate.
 */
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
    retryResult: MutableState<RelayDeliveryResult?>,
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
    copyText: MutableState<String?>,
    shownPrompt: MutableState<RelaySafetyPrompt?>,
    onAcknowledgeSafety: (String) -> Unit,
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
    when {
        busy -> message.value = "请等待本次处理完成"
        // After sending, the button opens the delivery list when a handler was given and otherwise
        // closes the modal.
        sent -> if (onViewDeliveries != null) onViewDeliveries() else onClose()
        draftText.value.isNotBlank() -> messageRelayModalPreviewSend(
            busy, sent, message, original, facts, feelings, needs, requestText, checkSafety, deliveryResult,
            retryResult, sentPreview, variants, draftId, lastRequest, pendingPrompt, selectedVariantId,
            draftText, reviewed, sendNotice, sendPreview, previewCache, copyText, shownPrompt, onAcknowledgeSafety, active,
            verifiedRecipient,
        )
        // Variants were generated but none has been chosen, so the reply text is still empty.
        variants.value.isNotEmpty() -> message.value = "请先选择一种说法"
        else -> messageRelayModalGenerateDraft(
            busy, checkRecipient, message, pendingPrompt, shownPrompt, original, facts, feelings, needs,
            requestText, checkSafety, deliveryResult, retryResult, sentPreview, variants, draftId,
            lastRequest, selectedVariantId, draftText, reviewed, sendNotice, sendPreview, previewCache,
            copyText, onAcknowledgeSafety, active, selectedRecipient, recipientInput, requestDraft, verifiedRecipient,
            generating, checkingRecipient, conversationId, includeConversation,
        )
    }
}

@Composable
private fun EmojiLabel(emoji: String) {
    Text(emoji)
}

@Composable
private fun ConfirmTitleText(preview: RelaySendPreview) {
    // recipient.label comes from the preview, so the title names the normalized recipient that
    // will be sent to.
    Text("确认发送给 ${preview.recipient.label}")
}

@Composable
private fun PreviewContent(preview: RelaySendPreview, errorState: MutableState<String>) {
    // The height is capped at 360dp and scrolls, so a 2000-character preview keeps the buttons
    // reachable.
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
        // Errors written to the modal's error state while the dialog is open appear inside it.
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
    onSend: (RelaySendPreview) -> Unit,
    sending: MutableState<Boolean>,
) {
    TextButton(
        onClick = { onSend(preview) },
        enabled = !sending.value,
    ) {
        sendLabel(sending)
    }
}

/**
 * Records the chosen variant's id, then hands its text to changeDraft, which drops review and any
 * open previews.
 */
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
    changeDraft(draftText, sourceText, tone, style, length, mode, status, flag, error, extra, variant.text)
}

/**
 * Only forwards its arguments to messageRelayModalGenerateDraft.
 */
private fun requestGenerate(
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
    retryResult: MutableState<RelayDeliveryResult?>,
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
    copyText: MutableState<String?>,
    onAcknowledgeSafety: (String) -> Unit,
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
    // Arguments are passed by position, and many share the type MutableState<String>. Their order must
    // match messageRelayModalGenerateDraft's parameters exactly, because a swap still compiles and quietly hands
    // the wrong state to that slot.
    messageRelayModalGenerateDraft(
        busy, checkRecipient,
        message, pendingPrompt, shownPrompt, original, facts, feelings, needs, requestText,
        checkSafety,
        deliveryResult, retryResult, sentPreview, variants, draftId, lastRequest, selectedVariantId,
        draftText, reviewed, sendNotice, sendPreview, previewCache, copyText,
        onAcknowledgeSafety,
        active, selectedRecipient, recipientInput,
        requestDraft,
        verifiedRecipient, generating, checkingRecipient,
        conversationId, includeConversation,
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
    // length counts UTF-16 units, the same measure used by the 2000-character checks.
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
    // Each of these emoji is a surrogate pair of length 2, so at 1999 characters every button is
    // disabled (1999 + 2 = 2001), and at 1998 they stay enabled.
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
    flag.value = !flag.value
}

private fun setFlagValue(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun copyDraftAction(
    original: MutableState<String>,
    facts: MutableState<String>,
    feelings: MutableState<String>,
    needs: MutableState<String>,
    requestText: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    message: MutableState<String>,
    copyText: MutableState<String?>,
) {
    // Only forwards to messageRelayModalCopyDraft.
    messageRelayModalCopyDraft(original, facts, feelings, needs, requestText, draftText, reviewed, message, copyText)
}

private fun refreshDeliveryAction(
    flagOn: Boolean,
    onRefresh: (String, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    refreshing: MutableState<Boolean>,
    message: MutableState<String>,
    active: MutableState<Boolean>,
    deliverySummary: MutableState<String>,
) {
    // flagOn is passed as the busy flag, so the refresh does nothing while it is true.
    messageRelayModalRefreshDelivery(flagOn, onRefresh, deliveryResult, refreshing, message, active, deliverySummary)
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
    // Dismissing is ignored during a send, so the dialog stays until the send callback has run.
    if (!sending.value) sendPreview.value = null
}

// Callbacks that arrive after the dialog is no longer active are ignored.
internal fun retryRelayEmail(
    result: RelayDeliveryResult,
    retryEmail: (String, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    deliveryResult: MutableState<RelayDeliveryResult?>,
    retrying: MutableState<Boolean>,
    messageText: MutableState<String>,
    active: MutableState<Boolean>,
    pendingRetry: MutableState<RelayDeliveryResult?>,
    summaryText: MutableState<String>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>
) {
    // Works from the current result in state, not the argument, and runs only when the ids match,
    // no retry is in flight and a retry is still allowed. This stops a dialog opened for an older
    // delivery from retrying it.
    val current = getDeliveryResult(deliveryResult) ?: return
    if (retrying.retrySending() || current.id != result.id || !relayCanRetryEmail(current)) return
    retrying.setRetrySending(true)
    // An earlier message is cleared so only this retry's outcome shows.
    messageText.setMessageText("")
    try {
        val resultId = current.id
        retryEmail(resultId) callback@{ outcome ->
            if (!active.isDialogActive()) return@callback
            retrying.setRetrySending(false)
            // Clearing the pending result closes the retry confirmation dialog whatever the
            // outcome.
            pendingRetry.setRetryResult(null)
            outcome.onSuccess { retried ->
                if (retried.id == current.id) {
                    deliveryResult.setDeliveryResult(retried)
                    summaryText.setSummaryText(relayDeliverySummary(retried))
                } else {
                    // A reply for another delivery marks the current email status "unknown" and
                    // switches off retries instead of trusting that reply.
                    deliveryResult.setDeliveryResult(current.copy(emailStatus = "unknown", emailRetryAllowed = false))
                    messageText.setMessageText("结果暂未确认，请刷新发送状态")
                }
            }
            outcome.onFailure { error ->
                val safetyNotice = relaySafetyNotice(error)
                if (safetyNotice != null) {
                    // A safety block switches off further retries and shows the prompt without
                    // storing it as pending.
                    deliveryResult.setDeliveryResult(current.copy(emailRetryAllowed = false))
                    safetyPrompt.setSafetyPrompt(RelaySafetyPrompt(safetyNotice))
                } else {
                    // Other failures go through relayAfterRetryFailure, which may keep or discard
                    // the previous email status.
                    deliveryResult.setDeliveryResult(relayAfterRetryFailure(current, error))
                    messageText.setMessageText((error.message ?: "邮件提交结果暂未确认") + "，请先刷新发送状态。")
                }
            }
        }
    } catch (error: Exception) {
        // A synchronous throw leaves the outcome unknown: retries are switched off and the user is
        // asked to refresh first.
        retrying.setRetrySending(false)
        pendingRetry.setRetryResult(null)
        deliveryResult.setDeliveryResult(current.copy(emailStatus = "unknown", emailRetryAllowed = false))
        messageText.setMessageText("邮件提交结果暂未确认，请先刷新发送状态。")
    }
}

@Composable
internal fun RowScope.retryLabel(sending: Boolean) {
    // The label follows the retry flag, so the button shows progress while the request is in
    // flight.
    Text(if (sending) "正在提交…" else "确认重试邮件")
}

@Composable
private fun cancelRetryButton(retrying: MutableState<Boolean>, pendingRetry: MutableState<RelayDeliveryResult?>) {
    // remember without keys keeps the first lambda, which still points at the same pendingRetry
    // state. Cancelling is disabled during a retry, so the dialog cannot vanish mid-request.
    TextButton(
        onClick = remember { { pendingRetry.setRetryResult(null) } },
        enabled = !retrying.retrySending()
    ) {
        Text("取消")
    }
}

@Composable
private fun safetyPromptBody(prompt: RelaySafetyPrompt) {
    // Capped at 360dp and scrollable, so long server guidance or the built-in fallback stays
    // readable.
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
 * Returns the onDispose result that DisposableEffect needs; the only cleanup is clearing the
 * active flag.
 */
private fun relayDisposeEffect(currentDialogActive: MutableState<Boolean>, disposableScope: DisposableEffectScope): DisposableEffectResult =
    disposableScope.onDispose { currentDialogActive.value = false }

/**
 * These extension setters only assign the given value, and the name of each says which state it is
 * applied to.
 */
private fun MutableState<String>.setTitleText(value: String) { this.value = value }
private fun MutableState<String>.setSubtitleText(value: String) { this.value = value }
private fun MutableState<RelayRecipient?>.setSelectedRecipient(value: RelayRecipient?) { this.value = value }
private fun MutableState<RelayRecipient>.setRecipientDraft(value: RelayRecipient) { this.value = value }
private fun MutableState<String>.setSubjectText(value: String) { this.value = value }
private fun MutableState<String>.setBodyText(value: String) { this.value = value }
private fun MutableState<String>.setToneText(value: String) { this.value = value }
private fun MutableState<String>.setLengthText(value: String) { this.value = value }
private fun MutableState<List<RelayDraftVariant>>.setDraftVariants(value: List<RelayDraftVariant>) { this.value = value }
private fun MutableState<String>.setRequestText(value: String) { this.value = value }
private fun MutableState<RelayDraftRequest?>.setDraftRequest(value: RelayDraftRequest?) { this.value = value }
private fun MutableState<RelaySafetyPrompt?>.setSafetyPrompt(value: RelaySafetyPrompt?) { this.value = value }

private fun MutableState<RelaySafetyPrompt?>.setPendingSafetyPrompt(value: RelaySafetyPrompt?) { this.value = value }
private fun MutableState<String>.setNoteText(value: String) { this.value = value }
private fun MutableState<String>.setReplyText(value: String) { this.value = value }
private fun MutableState<String>.setSummaryText(value: String) { this.value = value }
private fun MutableState<String>.setMessageText(value: String) { this.value = value }
private fun MutableState<RelayDeliveryResult?>.setDeliveryResult(value: RelayDeliveryResult?) { this.value = value }
private fun MutableState<RelayDeliveryResult?>.setRetryResult(value: RelayDeliveryResult?) { this.value = value }
private fun MutableState<String?>.setCopyText(value: String?) { this.value = value }
private fun MutableState<RelaySendPreview?>.setSendPreview(value: RelaySendPreview?) { this.value = value }
private fun MutableState<RelaySendPreview?>.setPreviewDraft(value: RelaySendPreview?) { this.value = value }
private fun MutableState<RelaySendPreview?>.setConfirmedPreview(value: RelaySendPreview?) { this.value = value }
/**
 * Reads the flag as "a retry is in flight"; cancelRetryButton and retryRelayEmail both use it to
 * guard against overlapping retries.
 */
private fun MutableState<Boolean>.retrySending(): Boolean = value
private fun MutableState<Boolean>.setRetrySending(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isDialogActive(): Boolean = value
