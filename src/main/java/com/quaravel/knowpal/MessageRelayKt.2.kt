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
    requestDraft: (MessageRelayDraftRequest, (Result<MessageRelayDraft>) -> Unit) -> Unit,
    onDraftLoaded: (MessageRelayDraft) -> Unit,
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
    baseMessageIdState: MutableState<String>,
    selectedVariantState: MutableState<String>,
    editedTextState: MutableState<String>,
    acceptedState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    errorState: MutableState<String>,
    providerTextState: MutableState<String>,
    confirmedTextState: MutableState<String>,
    sendRequestedState: MutableState<Boolean>,
    senderInfoState: MutableState<String>,
    showMoreState: MutableState<Boolean>,
    opponentState: MutableState<String>,
    subjectState: MutableState<String>,
    emotionContextState: MutableState<String>,
    supplementState: MutableState<String>,
    useEmotionContextState: MutableState<Boolean>,
    replyToMessageIdState: MutableState<String>,
    draftCountState: MutableState<Int>,
    requestedPeerState: MutableState<String>,
    contextIncludedState: MutableState<Boolean>,
    onDeliveryAcknowledged: (RelayDeliveryResult?, Message?) -> Unit,
    lastMessageState: MutableState<Message?>,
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
    var baseMessageId by baseMessageIdState
    var selectedVariant by selectedVariantState
    var editedText by editedTextState
    var accepted by acceptedState
    var notice by noticeState
    var error by errorState
    var providerText by providerTextState
    var confirmedText by confirmedTextState
    var sendRequested by sendRequestedState
    var senderInfo by senderInfoState
    var showMore by showMoreState
    var opponent by opponentState
    var subject by subjectState
    var emotionContext by emotionContextState
    var supplement by supplementState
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
        baseMessageId = ""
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
        value = senderInfo,
        onValueChange = {
            senderInfo = it
            resetGeneratedState()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("原话或想保留的意思") },
        supportingText = { Text("${senderInfo.length} 字") },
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
            value = opponent,
            onValueChange = {
                opponent = it
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("对方是谁（可选）") },
        )
        OutlinedTextField(
            value = subject,
            onValueChange = {
                subject = it
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("主题（可选）") },
        )
        OutlinedTextField(
            value = emotionContext,
            onValueChange = {
                emotionContext = it
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("情感背景（可选）") },
        )
        OutlinedTextField(
            value = supplement,
            onValueChange = {
                supplement = it
                resetGeneratedState()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("其他补充（可选）") },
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
                    selectedVariant = variant.name
                    editedText = variant.text
                    providerText = variant.text
                    invalidateConfirmation()
                },
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(variant.name, fontWeight = FontWeight.Medium)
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
                        val request = MessageRelayDraftRequest(
                            baseMessageId = baseMessageId,
                            replyToMessageId = replyToMessageId,
                            senderInfo = senderInfo.trim(),
                            opponent = opponent.trim(),
                            subject = subject.trim(),
                            emotionContext = emotionContext.trim(),
                            supplement = supplement.trim(),
                            recipientUsername = recipient?.peerUsername ?: peerUsername,
                            recipientEmail = if (recipient == null) recipientEmail.trim() else "",
                            useEmotionContext = useEmotionContext,
                        )
                        requestDraft(request) { result ->
                            result.onSuccess { draft ->
                                resetGeneratedState()
                                // resetGeneratedState() runs first inside onSuccess and clears
                                // providerVariants, baseMessageId and the rest. These assignments
                                // must therefore follow it, or the new draft would be wiped.
                                providerVariants = draft.providerVariants
                                editedSubject = draft.subject
                                baseMessageId = draft.baseMessageId
                                replyContext = draft.replyContext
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
                    senderInfo.isBlank() || editedText.isBlank() -> error = "请确认原话和最终回复都填写清楚。"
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
