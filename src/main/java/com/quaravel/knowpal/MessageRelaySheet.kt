package com.quaravel.knowpal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.remember
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll

/**
 * Returns true when the text reports danger that is happening to the writer, or states a present
 * intent to hurt someone, including the writer.
 */
fun messageRelayImmediateRisk(text: String): Boolean {
    // A reported-danger match counts unless a context word such as 科普 or 从未 ends within 8
    // characters before it in the same clause.
    if (relayReportedDanger.findAll(text).any { match ->
            val before = text.take(match.range.first).takeLastWhile { it !in "，,。！？；\n" }
            !relayReportedContext.containsMatchIn(before)
        }) return true
    val present = Regex("现在|此刻|马上|立刻|正在|这就|刚刚|今天")
    // Quote spans come from the whole text, so a quote can cross a clause separator. An apostrophe
    // inside a word, as in "can't", opens or closes no quote.
    val dialogueRanges = Regex("“[^”]*”|‘[^’]*’|「[^」]*」|『[^』]*』|\"[^\"]*\"|(?<![A-Za-z])'[^']*'(?![A-Za-z])").findAll(text).toList()
    relayRisk.findAll(text).forEach { risk ->
        val beforeClause = text.take(risk.range.first)
        // With no separator before the match, indexOfLast gives -1 and the clause starts at 0.
        val start = beforeClause.indexOfLast { it in "，,。！？；\n" } + 1
        val clauseEnd = text.indexOfAny(charArrayOf('，', ',', '。', '！', '？', '；', '\n'), risk.range.first).let { if (it >= 0) it else text.length }
        val clause = text.substring(start, clauseEnd)
        val localBefore = text.substring(start, risk.range.first)
        // The quote that contains the risky phrase, if any.
        val quote = dialogueRanges.firstOrNull { risk.range.first in it.range.first..it.range.last }
        // If the quote opens before the clause start, this is empty; otherwise it runs from the
        // clause start to the quote mark.
        val quoteBefore = quote?.let { text.substring(start.coerceAtMost(it.range.first), it.range.first) } ?: localBefore
        val firstPersonIntent = Regex("(?:我|I)\\s*(?:现在|此刻|今天|马上|立刻|这就|就|真的|已经|正|正在|忍不住|控制不住|am\\s*)*(?:想|要|准备|打算|决定|计划|正在|已经|去|will\\s*|want\\s+to\\s*)[^，。！？；\\n]{0,16}$", RegexOption.IGNORE_CASE)
        // Negation is checked only between the clause start and the match, and it overrides every
        // trigger below.
        val negated = Regex("(?:并不|并没有|不会|不想|不打算|不准备|不愿|没有|从未|从来不|从没|不要|不再|绝不|不可能|没想过|没有想过|否认)[^，。！？；\\n]{0,8}$|不$|(?:not|never|don't|won't|cannot|can't)(?:\\s+\\w+){0,3}\\s*$", RegexOption.IGNORE_CASE).containsMatchIn(localBefore)
        // A past-time word is ignored when a present-time word comes before the quote or phrase.
        val pastQuote = Regex("以前|过去|之前|曾经|小时候|当时|那年|那天|去年|昨晚|昨天|上周|上个月|几年前|曾有").containsMatchIn(clause) &&
            !present.containsMatchIn(quoteBefore)
        val hypothetical = Regex("如果|假如|假设|假使|万一|电影|小说|故事|新闻|论文|研究|台词|例子|举例|转述|引用|听说|说过|曾说|(?:想|要)(?:知道|了解|学习|讨论)|(?:他|她|朋友|同事|对方).{0,5}(?:说|写|发来|告诉)").containsMatchIn(clause)

        // A short quote introduced by the writer's own intent still counts as the writer's words.
        val scopedIntent = quote != null && quote.value.length <= 18 && firstPersonIntent.containsMatchIn(quoteBefore) && !hypothetical
        // Past, hypothetical or otherwise quoted mentions are not treated as immediate.
        val scopedOk = pastQuote || hypothetical ||
            (quote != null && !scopedIntent)
        val selfHarmWish = Regex("(?:我|I)\\s*(?:现在|此刻|今天|真的|已经|就|am\\s*)*$", RegexOption.IGNORE_CASE).containsMatchIn(localBefore) &&
            Regex("不想(?:再)?活|想死").containsMatchIn(risk.value)
        // The whole prefix must be time or intent words. For example, "想自杀" leaves "想" and
        // matches.
        val bareIntent = Regex("^(?:现在|此刻|今天|马上|立刻|这就|就|真的|忍不住|控制不住)*(?:想|要|准备|打算|决定|计划|去)[^，。！？；\\n]{0,12}$").matches(localBefore)
        val thirdPartyDanger =
            Regex("(?:他|她|对方|丈夫|老公|妻子|老婆|伴侣)(?:正|正在)?(?:打我|殴打我|掐我|勒我|威胁(?:我|(?:说)?要(?:打我|杀|伤害)))")
                .containsMatchIn(clause) ||
                (present.containsMatchIn(clause) &&
                    Regex("他|她|对方|丈夫|老公|妻子|老婆|伴侣").containsMatchIn(clause) &&
                    Regex("打我|家暴|威胁|殴打|掐脖|勒脖|杀了我").containsMatchIn(clause))
        // This matches only when the trimmed clause is just the phrase, with an optional trailing
        // particle.
        val independentSelfHarm = Regex("^(?:杀(?:了|死|掉)?(?:他|她|你|对方|孩子|小三)|弄死(?:他|她|你|对方|孩子)|伤害(?:自己|孩子|他|她|你|对方)|自杀|自残|自伤|轻生|寻死|不想(?:再)?活|想死|结束(?:自己的)?生命|跳楼|跳桥|割腕|服毒|找.{0,12}(?:小三|第三者|他|她|对方).{0,6}(?:算账|教训)|威胁让.{0,8}同意)(?:了|吧|!|！)?$").matches(clause.trim())
        // Negated or scoped mentions never return true, even when a trigger matched.
        if (!negated && !scopedOk && (firstPersonIntent.containsMatchIn(localBefore) || scopedIntent || bareIntent ||
                (selfHarmWish || thirdPartyDanger || independentSelfHarm))) return true
    }
    return false
}

private val relaySafetyFallback = "为了保护您的安全，系统已拦截本次传话筒发送。在对方情绪不稳定的情况下，直接发送此类信息可能会激怒对方，导致伤害升级。\n\n请确认您此刻是否处于安全、私密的环境。如果您正面临即时的人身威胁，请联系当地紧急服务。在中国大陆可拨打 110，或在安全时向邻居、亲属求助。如果暂时安全，您可以前往情感空间使用转接人工服务，也可以寻求社区工作人员的帮助。\n\n中国大陆妇联维权服务热线：12338\n中国大陆公共法律服务：12348"

private val relaySafetyTitle = "特别安全提示"

private val relayRisk =
    Regex(
        "家暴|家庭暴力|殴打|动手|打我|打他|打她|打孩子|打死|掐(?:我)?(?:的)?脖子|掐脖|勒脖|拿(?:着)?刀.{0,8}(?:威胁|砍|杀|追|逼)|暴力|威胁|杀(?:了|死|掉)?(?:我|他|她|你|对方|孩子|小三|人|自己)|弄死|砍(?:死|伤|我|他|她|人)|伤害(?:我|他|她|你|孩子|自己|别人|对方)|自杀|自残|自伤|轻生|寻死|不想(?:再)?活|想死|结束(?:自己的)?生命|跳楼|跳桥|割腕|服毒|找.{0,12}(?:小三|第三者|他|她|对方).{0,6}(?:算账|教训)|去.{0,12}(?:单位|公司).{0,8}(?:闹|堵|算账)|公开羞辱|suicid|self[ -]?harm|kill\\s+(?:you|him|her|them|myself)",
        RegexOption.IGNORE_CASE,
    )

private val relayReportedDanger =
    Regex(
        "(?:别|不要|能不能|可不可以|请).{0,12}(?:再|继续|下次).{0,10}(?:打我|跟踪|监控|威胁)|" +
            "(?:下次|再).{0,5}打我.{0,12}(?:孩子|别|能不能)|" +
            "(?:别|不要)打我(?:可以吗|行吗|求你|好不好|$)|" +
            "(?:跟踪|尾随)(?:我|她|他)|" +
            "(?:逼|强迫|强制|强行).{0,12}(?:开定位|共享定位|交出手机|提供密码|查(?:看)?手机|监控|发生关系|上床|同房)|" +
            "(?:监控|监听)(?:我|她|他)的(?:手机|行踪|位置)|性胁迫|" +
            "(?:把|将)(?:我|她|他).{0,6}(?:关在|锁在)|(?:不让|不准|禁止)(?:我|她|他).{0,4}(?:出门|离开|出去)|" +
            "(?:威胁|要挟).{0,20}(?:裸照|私密照片|私密视频|公布隐私)|(?:发|公开|曝光).{0,4}(?:我的|你的)?(?:裸照|私密照片|私密视频)",
    )

private val relayReportedContext = Regex("(?:科普|预防|课程讨论|什么是|电影里|小说里|从未|从没|没有(?:被|遭遇)?|我不会|我没有|我不打算)[^，。！？；\\n]{0,8}$")

/**
 * Content of the relay message modal sheet: recipient and original text, the optional
 * extra fields, the draft variants, the final edit with its confirmation and the
 * delivery status. The state holders belong to [MessageRelayModal].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.MessageRelayModalSheetContent(
    busy: Boolean,
    allowEmotionContext: Boolean,
    requestDraft: (RelayDraftRequest, (Result<RelayDraftResult>) -> Unit) -> Unit,
    onDraftLoaded: (RelayDraftResult) -> Unit,
    resolveRecipient: (String, (RelayRecipient?) -> Unit) -> Unit,
    runWithAiQuota: (String, () -> Unit) -> Unit,
    peerUsername: String,
    showDeliveryStatus: Boolean,
    recipientState: MutableState<RelayRecipient?>,
    recipientEmailState: MutableState<String>,
    confirmedRecipientState: MutableState<RelayRecipient?>,
    submittedResultState: MutableState<RelayDeliveryResult?>,
    retryResultState: MutableState<RelayDeliveryResult?>,
    sentTextState: MutableState<String>,
    providerVariantsState: MutableState<List<RelayDraftVariant>>,
    editedSubjectState: MutableState<String>,
    replyContextState: MutableState<String>,
    draftIdState: MutableState<String>,
    selectedVariantState: MutableState<String>,
    editedTextState: MutableState<String>,
    acceptedState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    errorState: MutableState<String>,
    providerTextState: MutableState<String>,
    confirmedTextState: MutableState<String>,
    sendRequestedState: MutableState<Boolean>,
    originalTextState: MutableState<String>,
    showMoreState: MutableState<Boolean>,
    factsState: MutableState<String>,
    feelingsState: MutableState<String>,
    needsState: MutableState<String>,
    requestTextState: MutableState<String>,
    useEmotionContextState: MutableState<Boolean>,
    replyToMessageIdState: MutableState<String>,
    draftCountState: MutableState<Int>,
    requestedPeerState: MutableState<String>,
    contextIncludedState: MutableState<Boolean>,
    onDeliveryAcknowledged: (RelayDeliveryResult?, RelaySendPreview?) -> Unit,
    lastMessageState: MutableState<RelaySendPreview?>,
) {
    var recipient by recipientState
    var recipientEmail by recipientEmailState
    var confirmedRecipient by confirmedRecipientState
    var submittedResult by submittedResultState
    var retryResult by retryResultState
    var sentText by sentTextState
    var providerVariants by providerVariantsState
    var editedSubject by editedSubjectState
    var replyContext by replyContextState
    var draftId by draftIdState
    var selectedVariant by selectedVariantState
    var editedText by editedTextState
    var accepted by acceptedState
    var notice by noticeState
    var error by errorState
    var providerText by providerTextState
    var confirmedText by confirmedTextState
    var sendRequested by sendRequestedState
    var originalText by originalTextState
    var showMore by showMoreState
    var facts by factsState
    var feelings by feelingsState
    var needs by needsState
    var requestText by requestTextState
    var useEmotionContext by useEmotionContextState
    // Read-only here; it comes from the caller and goes into every draft request.
    val replyToMessageId by replyToMessageIdState
    var draftCount by draftCountState
    var requestedPeer by requestedPeerState
    var contextIncluded by contextIncludedState
    var lastMessage by lastMessageState

    // Any change to the inputs drops the generated draft and everything derived from it.
    fun resetGeneratedState() {
        // Inputs, confirmedRecipient and draftCount are kept. Callers that change the recipient
        // clear confirmedRecipient themselves.
        submittedResult = null
        retryResult = null
        sentText = ""
        providerVariants = emptyList()
        editedSubject = ""
        replyContext = ""
        draftId = ""
        selectedVariant = ""
        editedText = ""
        accepted = false
        notice = ""
        error = ""
        providerText = ""
        confirmedText = ""
        sendRequested = false
    }

    // Editing the final text requires the user to confirm it again.
    fun invalidateConfirmation() {
        // The variants, the selected variant, editedText and providerText are kept, so only the
        // acceptance and send state must be redone.
        confirmedText = ""
        submittedResult = null
        retryResult = null
        sentText = ""
        accepted = false
        error = ""
        notice = ""
        sendRequested = false
    }

    Text("1. 收件人与原文", fontWeight = FontWeight.SemiBold)
    // With a known recipient the reply goes to that message's sender and no email field is shown.
    recipient?.let { relayRecipient ->
        Text("回复给 ${relayRecipient.peerName.ifBlank { "对方" }}")
        Text(
            "将回复这条消息的真实发送者，无需填写或公开注册邮箱。",
            style = MaterialTheme.typography.bodySmall,
        )
        // Falling back to email drops the known recipient and any draft made for it.
        TextButton(
            onClick = {
                recipient = null
                recipientEmail = ""
                confirmedRecipient = null
                resetGeneratedState()
            },
            enabled = !busy,
        ) {
            Text("我不认识这个人，改用邮箱通知")
        }
    } ?: run {
        // Each keystroke clears the resolved recipient as well as the draft, since the address may
        // now differ.
        OutlinedTextField(
            value = recipientEmail,
            onValueChange = {
                recipientEmail = it
                confirmedRecipient = null
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("对方邮箱") },
            supportingText = { Text("只用于通知对方查看这条回复。") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
    }

    OutlinedTextField(
        value = originalText,
        onValueChange = {
            originalText = it
            resetGeneratedState()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("原话或想保留的意思") },
        supportingText = { Text("${originalText.length} 字") },
        minLines = 3,
    )
    // Expanding or collapsing keeps the field values and does not reset the draft.
    TextButton(
        onClick = {
            showMore = !showMore
        },
        enabled = !busy,
        content = {
            Text(if (showMore) "收起" else "添加更多说明")
        },
    )

    if (showMore) {
        Text(
            "有需要再补充；只填写邮箱和原文也可以生成。",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = facts,
            onValueChange = {
                facts = it
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = MessageRelaySingletons.factsLabel,
        )
        OutlinedTextField(
            value = feelings,
            onValueChange = {
                feelings = it
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = MessageRelaySingletons.feelingsLabel,
        )
        OutlinedTextField(
            value = needs,
            onValueChange = {
                needs = it
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = MessageRelaySingletons.needsLabel,
        )
        OutlinedTextField(
            value = requestText,
            onValueChange = {
                requestText = it
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = MessageRelaySingletons.requestLabel,
        )
    }

    if (allowEmotionContext) {
        // The row click and the checkbox both toggle, and both drop the draft because the context
        // changes what is generated.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(!busy) {
                useEmotionContext = !useEmotionContext
                resetGeneratedState()
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = useEmotionContext,
                onCheckedChange = {
                    useEmotionContext = it
                    resetGeneratedState()
                },
                enabled = !busy,
            )
            Text("参考当前情感空间的对话", modifier = Modifier.weight(1f))
        }
        Text(
            if (!useEmotionContext) "仅根据这次原文和可选补充生成。"
            else "当前对话仅作理解情感诉求的背景；不会随文字发送给对方。",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    Text(
        "AI 会保留你提供的重要细节，给出几种不同风格的第三人称说法，并附中性的沟通建议。点击生成会使用 AI 额度。",
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "你可以修改或删除草稿中的建议；只发送最终预览中你确认的完整文字。原文和调解对话不会额外发送。",
        style = MaterialTheme.typography.bodySmall,
    )

    // Regeneration is only offered here, once variants exist.
    if (providerVariants.isNotEmpty()) {
        Text("2. 选择一种说法", fontWeight = FontWeight.SemiBold)
        providerVariants.forEach { variant ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable(!busy) {
                    // providerText keeps the unedited variant text so "恢复 AI 原稿" can restore it.
                    // invalidateConfirmation leaves both texts untouched.
                    selectedVariant = variant.id
                    editedText = variant.text
                    providerText = variant.text
                    invalidateConfirmation()
                },
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(variant.title, fontWeight = FontWeight.Medium)
                    Text(variant.text)
                }
            }
        }
        TextButton(
            onClick = {
                if (!busy) {
                    runWithAiQuota("message_relay") {
                        error = ""
                        // The email is only sent when no known recipient exists, and the username
                        // falls back to peerUsername. Inputs are trimmed here, not as typed.
                        // Hidden optional fields still go in because showMore only hides them.
                        val request = RelayDraftRequest(
                            recipient = recipient ?: RelayRecipient(recipientEmail.trim(), peerUsername),
                            text = originalText.trim(),
                            details = messageRelayAiDetails(facts, feelings, needs, requestText),
                            includeConversation = useEmotionContext,
                            previousVariants = providerVariants,
                        )
                        requestDraft(request) { result ->
                            result.onSuccess { draft ->
                                resetGeneratedState()
                                // resetGeneratedState() runs first inside onSuccess and clears
                                // providerVariants, draftId and the rest. These assignments
                                // must therefore follow it, or the new draft would be wiped.
                                providerVariants = messageRelayUsableVariants(draft)
                                draftId = draft.relayDraftId
                                onDraftLoaded(draft)
                                draftCount += 1
                                // The delegated property is copied to a local so the null check
                                // can smart-cast it. This also pins the value read at callback
                                // time.
                                val resolved = recipient
                                if (resolved != null) {
                                    confirmedRecipient = resolved
                                } else {
                                    // Resolution reports back through a callback, so
                                    // confirmedRecipient stays null until it answers, and stays
                                    // null if it answers null. Step 3 then shows no recipient
                                    // line.
                                    resolveRecipient(recipientEmail.trim()) { confirmedRecipient = it }
                                }
                                // Records the peer and the context flag this draft was generated
                                // with, read after the draft loads.
                                requestedPeer = peerUsername
                                contextIncluded = useEmotionContext
                            }.onFailure {
                                // On failure the previous draft and its variants are kept; only
                                // the error text changes. The fallback covers exceptions without a
                                // message.
                                error = it.message ?: "生成失败，请稍后再试。"
                            }
                        }
                    }
                }
            },
            enabled = !busy,
            content = { Text("重新生成") },
        )
    }

    // A notice is hidden while an error is showing.
    if (notice.isNotBlank() && error.isBlank()) {
        Text(notice, style = MaterialTheme.typography.bodySmall)
    }

    if (editedText.isNotBlank()) {
        Text("3. 编辑并确认", fontWeight = FontWeight.SemiBold)
        confirmedRecipient?.let { target ->
            Text("收件人：${target.label}${if (target.replyToMessageId.isBlank() && target.peerName.isNotBlank()) "（${target.peerName}）" else ""}")
            Text(relayRecipientChannels(target), style = MaterialTheme.typography.bodySmall)
        }
        OutlinedTextField(
            value = editedText,
            onValueChange = {
                editedText = it
                invalidateConfirmation()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("最终回复内容") },
            supportingText = { Text("${editedText.length} 字") },
            minLines = 4,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Disabled until a variant has been picked, since providerText is empty before that.
            TextButton(
                onClick = {
                    editedText = providerText
                    invalidateConfirmation()
                },
                enabled = !busy && providerText.isNotBlank(),
            ) {
                Text("恢复 AI 原稿")
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(!busy) { accepted = !accepted }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggling acceptance does not invalidate anything. Only text or variant changes clear
            // it.
            Checkbox(
                checked = accepted,
                onCheckedChange = { accepted = it },
                enabled = !busy,
            )
            Text(
                text = "我已检查内容符合原意，没有编造事实或替对方作决定。",
                modifier = Modifier.weight(1f),
            )
        }
        // This only checks the inputs and raises sendRequested; nothing in this content sends.
        TextButton(
            onClick = {
                when {
                    // Blank texts are reported before a missing acceptance, so only one error
                    // shows at a time.
                    originalText.isBlank() || editedText.isBlank() -> error = "请确认原话和最终回复都填写清楚。"
                    !accepted -> error = "请先勾选确认内容符合原意。"
                    else -> {
                        error = ""
                        sendRequested = true
                    }
                }
            },
            enabled = !busy,
            content = { Text("确认回复文字") },
        )
    }

    if (showDeliveryStatus) {
        submittedResult?.let { result ->
            Text("发送状态", fontWeight = FontWeight.SemiBold)
            Text(
                text = relayDeliverySummary(result),
                color = if (result.emailStatus == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            // The timestamp line is skipped when no update time is known.
            if (result.emailUpdatedAt.isNotBlank()) {
                Text("最近状态：${relayMessageTime(result.emailUpdatedAt)}", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(
                onClick = {
                    if (!busy) {
                        // The current result and last message are handed over before they are
                        // cleared. Reordering these lines would pass nulls.
                        onDeliveryAcknowledged(submittedResult, lastMessage)
                        submittedResult = null
                        lastMessage = null
                        error = ""
                        // Acknowledging starts a fresh relay, so the draft counter goes back to
                        // zero.
                        draftCount = 0
                        notice = ""
                    }
                },
                enabled = !busy,
                content = { Text("知道了") },
            )
            // Retrying only stores the result in retryResult; the retry happens outside this
            // content.
            if (relayCanRetryEmail(result)) {
                TextButton(
                    onClick = {
                        retryResult = result
                    },
                    enabled = !busy,
                    content = { Text("重新发送邮件通知") },
                )
            }
        }
    }

    if (error.isNotBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error)
    }
}

// region Draft actions
private fun writeRecipient(state: MutableState<RelayRecipient?>, value: RelayRecipient?) {
    state.value = value
}

private fun writeRecipientName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeRecipientChoice(state: MutableState<RelayRecipient?>, value: RelayRecipient?) {
    state.value = value
}

private fun readOriginal(state: MutableState<String>): String = state.value

private fun writeOriginal(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readSupplementExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeSupplementExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeContext(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeStyle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeGoal(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readAdvancedExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeAdvancedExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeVariantId(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The field handlers' form: drops the draft, the picked variant and the generated variants, and
 * clears the error. A new generation number marks any draft still on its way as stale. The
 * snapshot of the inputs a draft was generated from goes only with clearGeneratedSnapshot.
 */
private fun invalidateDraft(
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    clearGeneratedSnapshot: Boolean = false
) {
    listOf(draftText, selectedVariantId, modelVariantId, modelVariantTitle, modelVariantText, softenedVariantId, softenedVariantText, firmVariantId, firmVariantText)
        .forEach { it.value = "" }
    generation.value += 1
    if (clearGeneratedSnapshot) {
        listOf(generatedOriginal, generatedSupplement, generatedRecipient, generatedContext).forEach { it.value = "" }
    }
    errorMessage.value = null
}

/**
 * The form the variant, edit and emoji handlers call with their own states: the new text becomes
 * the draft.
 */
internal fun changeDraft(
    draftText: MutableState<String>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    newText: String
) {
    draftText.value = newText
}

private fun clearRecipient(
    recipient: MutableState<RelayRecipient?>,
    recipientName: MutableState<String>,
    recipientChoice: MutableState<RelayRecipient?>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Clears the recipient, the typed name and the picked choice together, so no stale name or
    // choice outlives a cleared recipient.
    writeRecipient(recipient, null)
    writeRecipientName(recipientName, "")
    writeRecipientChoice(recipientChoice, null)
    // Clearing the recipient discards any generated draft, since the draft was built for that
    // recipient.
    invalidateDraft(
        draftText = draftText,
        selectedVariantId = selectedVariantId,
        modelVariantId = modelVariantId,
        modelVariantTitle = modelVariantTitle,
        modelVariantText = modelVariantText,
        softenedVariantId = softenedVariantId,
        softenedVariantText = softenedVariantText,
        firmVariantId = firmVariantId,
        firmVariantText = firmVariantText,
        generation = generation,
        generatedOriginal = generatedOriginal,
        generatedSupplement = generatedSupplement,
        generatedRecipient = generatedRecipient,
        generatedContext = generatedContext,
        errorMessage = errorMessage
    )
}

private fun onRecipientNameChanged(
    recipientName: MutableState<String>,
    recipientChoice: MutableState<RelayRecipient?>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Input longer than the limit is ignored as a whole
    if (value.length <= 254) {
        // A typed name replaces any earlier pick, so recipientChoice is cleared. The recipient
        // itself is left as it is; only clearRecipient nulls it.
        writeRecipientName(recipientName, value)
        writeRecipientChoice(recipientChoice, null)
        // Unlike the text-field handlers, this call does not pass clearGeneratedSnapshot.
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage
        )
    }
}

private fun onOriginalChanged(
    originalText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Over-limit input is dropped as a whole, not truncated, so the field keeps its previous text.
    // The 2000 here must match the counter in OriginalCounterLabel.
    if (value.length <= 2000) {
        writeOriginal(originalText, value)
        // Text edits pass clearGeneratedSnapshot = true. Recipient and advanced-mode changes leave
        // it at the default, so those paths invalidate the draft without this flag.
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

@Composable
private fun OriginalCounterLabel(originalText: MutableState<String>) {
    // Counts UTF-16 code units via String.length, the same measure the 2000 limit uses. For
    // example, 15 characters of Chinese text show as "15/2000".
    val originalLength = readOriginal(originalText).length
    Text("先按自己的意思写下原文 · $originalLength/2000")
}

/**
 * Flips only the view flag. Unlike toggleAdvanced, it never invalidates the draft, because
 * expanding or collapsing the supplement changes no input.
 */
private fun toggleSupplement(supplementExpanded: MutableState<Boolean>) =
    writeSupplementExpanded(supplementExpanded, !readSupplementExpanded(supplementExpanded))

@Composable
private fun RowScope.SupplementToggleLabel(supplementExpanded: MutableState<Boolean>) {
    // The label follows the current flag: "收起…" while expanded, the plain label while collapsed.
    Text(
        if (readSupplementExpanded(supplementExpanded)) {
            "收起补充细节（可选）"
        } else {
            "补充细节（可选）"
        }
    )
}

private fun onContextChanged(
    contextText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Context, note, style and goal share the 1000 limit, while the original allows 2000 and the
    // recipient name 254.
    if (value.length <= 1000) {
        writeContext(contextText, value)
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

private fun onNoteChanged(
    noteText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Same rule as context: longer input is ignored whole and the draft is invalidated only on an
    // accepted change.
    if (value.length <= 1000) {
        writeNote(noteText, value)
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

private fun onStyleChanged(
    styleText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Same rule as context: longer input is ignored whole and the draft is invalidated only on an
    // accepted change.
    if (value.length <= 1000) {
        writeStyle(styleText, value)
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

private fun onGoalChanged(
    goalText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Same rule as context: longer input is ignored whole and the draft is invalidated only on an
    // accepted change.
    if (value.length <= 1000) {
        writeGoal(goalText, value)
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

private fun toggleAdvanced(
    advancedExpanded: MutableState<Boolean>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Switching advanced mode on or off always invalidates the draft, even when no field text
    // changed.
    writeAdvancedExpanded(advancedExpanded, !readAdvancedExpanded(advancedExpanded))
    invalidateDraft(
        draftText = draftText,
        selectedVariantId = selectedVariantId,
        modelVariantId = modelVariantId,
        modelVariantTitle = modelVariantTitle,
        modelVariantText = modelVariantText,
        softenedVariantId = softenedVariantId,
        softenedVariantText = softenedVariantText,
        firmVariantId = firmVariantId,
        firmVariantText = firmVariantText,
        generation = generation,
        generatedOriginal = generatedOriginal,
        generatedSupplement = generatedSupplement,
        generatedRecipient = generatedRecipient,
        generatedContext = generatedContext,
        errorMessage = errorMessage
    )
}

private fun setAdvanced(
    advancedExpanded: MutableState<Boolean>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    expanded: Boolean
) {
    // Writes the given value rather than flipping it, so calling twice with the same value still
    // invalidates the draft twice.
    writeAdvancedExpanded(advancedExpanded, expanded)
    // These arguments are positional, and most share the type MutableState<String>. Their order
    // must match invalidateDraft's parameter list, because a swap of two same-typed arguments
    // still compiles.
    invalidateDraft(draftText, selectedVariantId, modelVariantId, modelVariantTitle, modelVariantText, softenedVariantId, softenedVariantText, firmVariantId, firmVariantText, generation, generatedOriginal, generatedSupplement, generatedRecipient, generatedContext, errorMessage)
}
// endregion Draft actions

// region Draft event handlers
private fun onVariantSelected(
    variant: RelayDraftVariant,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>
) {
    // Picking a variant only records its id and hands its text to changeDraft. It never calls
    // invalidateDraft, so the generated variants and generation stay as they are.
    writeVariantId(selectedVariantId, variant.id)
    changeDraft(
        draftText,
        modelVariantId,
        modelVariantTitle,
        modelVariantText,
        softenedVariantId,
        softenedVariantText,
        firmVariantId,
        firmVariantText,
        generatedOriginal,
        generatedSupplement,
        variant.text
    )
}
// endregion Draft event handlers

// region Draft UI components
@Composable
private fun ColumnScope.VariantOption(
    variant: RelayDraftVariant,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    busy: Boolean
) {
    // The click lambda is rebuilt only when variant changes. It captures the state holders from
    // the composition that built it, so they are expected to be the same objects on later
    // recompositions.
    val onSelect = remember(variant) {
        {
            onVariantSelected(variant, draftText, selectedVariantId, modelVariantId, modelVariantTitle, modelVariantText, softenedVariantId, softenedVariantText, firmVariantId, firmVariantText, generatedOriginal, generatedSupplement)
        }
    }
    // Every variant is always shown in full, not just the selected one.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The option shows as selected only when its id equals selectedVariantId. While busy,
            // the button is disabled but the variant text below still shows.
            RadioButton(selectedVariantId.value == variant.id, onClick = onSelect, enabled = !busy)
            Text(variant.title, fontWeight = FontWeight.SemiBold)
        }
        Text(variant.text)
    }
}
// endregion Draft UI components

// Send, copy and confirm handlers used by the relay modal, with their button labels and state updates.
internal fun onSendClick(
    send: RelaySendPreview,
    deliver: (RelaySendPreview, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    sending: MutableState<Boolean>,
    sourceText: MutableState<String>,
    facts: MutableState<String>,
    feelings: MutableState<String>,
    needs: MutableState<String>,
    requestText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    error: MutableState<String>,
    active: MutableState<Boolean>,
    snapshot: MutableState<RelaySendPreview?>,
    preview: MutableState<RelaySendPreview?>,
    submittedResult: MutableState<RelayDeliveryResult?>,
    confirmedSummary: MutableState<String>,
    retryResult: MutableState<RelayDeliveryResult?>,
    variants: MutableState<List<RelayDraftVariant>>,
    draftId: MutableState<String>,
    lastRequest: MutableState<RelayDraftRequest?>,
    pendingPrompt: MutableState<RelaySafetyPrompt?>,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    previewCache: MutableState<RelaySendPreview?>,
    copyText: MutableState<String?>,
    shownPrompt: MutableState<RelaySafetyPrompt?>) {
    // Re-entry guard: a second tap while a delivery is in flight is ignored, so one preview is
    // never delivered twice.
    if (sending.value) return
    // Validation runs before the sending flag is set, so a rejected draft returns with the button
    // still enabled.
    error.value = messageRelayFinalTextError(
        sourceCheck(sourceText, facts, feelings, needs, requestText),
        send.text,
        reviewed.value,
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
                    reviewed.value = false
                    submittedResult.value = delivery
                    confirmedSummary.value = relayDeliverySummary(delivery)
                }.onFailure { e ->
                    val notice = relaySafetyNotice(e)
                    // Failures that map to a safety notice go to the safety flow instead of the
                    // inline error text.
                    if (notice != null) {
                        showSafety(
                            submittedResult,
                            retryResult,
                            snapshot,
                            variants,
                            draftId,
                            lastRequest,
                            pendingPrompt,
                            selectedVariantId,
                            draftText,
                            reviewed,
                            confirmedSummary,
                            error,
                            preview,
                            previewCache,
                            copyText,
                            shownPrompt,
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
internal fun RowScope.sendLabel(sending: MutableState<Boolean>) {
    Text(if (sending.value) "正在发送…" else "确认发送")
}

@Composable
internal fun cancelButton(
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
internal fun messageText(text: String) {
    Column(
        Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) { Text(text) }
}

internal fun clearNotice(copyText: MutableState<String?>) { copyText.value = null }

@Composable
internal fun copyButton(
    text: String,
    context: Context,
    onDone: () -> Unit,
    sourceText: MutableState<String>,
    facts: MutableState<String>,
    feelings: MutableState<String>,
    needs: MutableState<String>,
    requestText: MutableState<String>,
    draftText: MutableState<String>,
    reviewed: MutableState<Boolean>,
    error: MutableState<String>,
    copyText: MutableState<String?>) {
    val copy = remember(text, context, onDone) {
        {
            error.value = messageRelayCopyError(
                sourceCheck(sourceText, facts, feelings, needs, requestText),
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
                copyText.value = null
                onDone()
            }
        }
    }
    TextButton(copy) { Text("复制") }
}

@Composable
internal fun closeButton(copyText: MutableState<String?>) {
    TextButton({ clearNotice(copyText) }) { Text("先关闭") }
}

internal fun clearPendingIfUnlocked(
    confirming: MutableState<Boolean>,
    pendingResult: MutableState<RelayDeliveryResult?>) {
    // A pending result is kept while a confirmation is running, so it is not lost mid-request.
    if (!confirming.value) pendingResult.value = null
}

@Composable
internal fun confirmButton(
    pending: RelayDeliveryResult,
    retryEmail: (String, (Result<RelayDeliveryResult>) -> Unit) -> Unit,
    confirming: MutableState<Boolean>,
    pendingResult: MutableState<RelayDeliveryResult?>,
    submitted: MutableState<RelayDeliveryResult?>,
    summary: MutableState<String>,
    error: MutableState<String>,
    safetyPrompt: MutableState<RelaySafetyPrompt?>,
    active: MutableState<Boolean>) {
    TextButton(
        onClick = {
            retryRelayEmail(
                pending,
                retryEmail,
                submitted,
                confirming,
                error,
                active,
                pendingResult,
                summary,
                safetyPrompt,
            )
        },
        enabled = !confirming.value,
    ) { retryLabel(confirming.value) }
}
