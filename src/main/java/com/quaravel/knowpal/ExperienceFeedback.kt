/*
 * Supplies fixed-text composable lambdas. The RowScope receiver on the button labels matches the
 * content slot of Material 3 buttons, so each one can be passed in directly.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaravel.knowpal.ui.theme.background
import com.quaravel.knowpal.ui.theme.danger
import com.quaravel.knowpal.ui.theme.primaryDark
import com.quaravel.knowpal.ui.theme.primaryLighter
import com.quaravel.knowpal.ui.theme.surface
import com.quaravel.knowpal.ui.theme.textPrimary
import com.quaravel.knowpal.ui.theme.textSecondary

internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

internal val confirmAuthorizeButtonLabel: @Composable RowScope.() -> Unit = { Text("已核对，愿意授权") }

internal val backButtonLabel: @Composable RowScope.() -> Unit = { Text("返回") }

/**
 * Has no RowScope receiver, so it fits a plain slot such as a dialog title.
 */
internal val confirmSampleTitle: @Composable () -> Unit = { Text("确认本次去标识样本") }

internal val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("重试") }

internal val revokeAuthorizationButtonLabel: @Composable RowScope.() -> Unit = { Text("撤回本次授权") }

private val ResearchPurpose = "（已严格脱敏、隐去所有真实身份信息）用于本产品优化与晨光学院学生团队内部学术研究（严格保密，不公开）。你是否愿意？"

/**
 * A relay counts for feedback only if it has an id and reached the recipient by at least one
 * channel. Platform "delivered" or email "sent" is enough.
 */
internal fun RelayDeliveryResult.feedbackTarget(): ExperienceTarget? =
    if (id.isNotBlank() && (platformStatus == "delivered" || emailStatus == "sent")) {
        ExperienceTarget(ExperienceKind.Relay, id)
    } else {
        null
    }

@Composable
internal fun ExperienceFeedbackPanel(
    target: ExperienceTarget,
    busy: Boolean,
    error: String,
    preview: ResearchPreview?,
    previewBusy: Boolean,
    previewError: String,
    onLoadPreview: () -> Unit,
    onSubmit: (Int, Boolean, String?) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val kind = target.kind
    var selectedScore by rememberSaveable(kind.code, target.recordId) { mutableStateOf<Int?>(null) }
    var declineChosen by rememberSaveable(kind.code, target.recordId) { mutableStateOf(false) }
    var showPreviewDialog by remember(target) { mutableStateOf(false) }
    // Approval is a plain remember, so it is lost on recreation and must be given again. It resets
    // whenever the target changes, while the score and the decline choice survive through
    // rememberSaveable.
    var previewToken by remember(target) { mutableStateOf<String?>(null) }
    // Sharing counts only once the currently loaded preview has been approved.
    val tokenMatches = preview != null && previewToken == preview.token

    if (showPreviewDialog && preview != null) {
        ResearchPreviewDialog(
            preview = preview,
            onApprove = {
                previewToken = preview.token
                declineChosen = false
                showPreviewDialog = false
            },
            onClose = { showPreviewDialog = false },
        )
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = surface,
        border = BorderStroke(1.dp, primaryLighter),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 440.dp)
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onClose, enabled = !busy) { Text("关闭") }
            }
            // weight with fill = false lets this middle part shrink and scroll inside the 440.dp
            // cap. The close row and submit button stay visible, and short content does not
            // stretch.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    kind.question,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "（0—10分，0为完全没用，10为帮助很大）",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
                Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Two rows: 0–5 has six cells and 6–10 has five. Each cell uses weight(1f), so
                    // cells in the second row come out wider.
                    listOf(0..5, 6..10).forEach { range ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            range.forEach { score ->
                                val selected = selectedScore == score
                                Surface(
                                    selected = selected,
                                    onClick = { selectedScore = score },
                                    modifier = Modifier.weight(1f),
                                    enabled = !busy,
                                    shape = RoundedCornerShape(8.dp),
                                    color = if (selected) primaryLighter else background,
                                ) {
                                    Row(
                                        Modifier.heightIn(min = 44.dp),
                                        horizontalArrangement = Arrangement.Center,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            score.toString(),
                                            color = if (selected) primaryDark else textPrimary,
                                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                            append(kind.researchIntro)
                        }
                        append(kind.researchExplanation)
                        append(ResearchPurpose)
                    },
                    color = textPrimary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                Column(Modifier.selectableGroup()) {
                    // Share stays disabled while a preview is loading, so it cannot be tapped
                    // again and start a second load.
                    val shareEnabled = !busy && !previewBusy
                    ResearchChoice(
                        kind.shareLabel,
                        selected = tokenMatches,
                        enabled = shareEnabled,
                    ) {
                        // The dialog is requested before the preview exists. The condition above
                        // shows it only once the loaded preview arrives, so one tap both loads and
                        // opens it.
                        showPreviewDialog = true
                        if (preview == null) onLoadPreview()
                    }
                    ResearchChoice(
                        kind.declineLabel,
                        selected = declineChosen,
                        enabled = !busy,
                    ) {
                        // Declining clears any approval and closes the dialog. Approving in turn
                        // resets declineChosen, so at most one of the two radio rows is ever
                        // selected.
                        showPreviewDialog = false
                        previewToken = null
                        declineChosen = true
                    }
                }
                // Loading and error messages for the preview are hidden once the user has
                // declined, since the preview no longer matters.
                if (previewBusy && !declineChosen) {
                    Text(
                        "正在准备脱敏样本…",
                        color = textSecondary,
                        fontSize = 12.sp,
                    )
                }
                if (previewError.isNotBlank() && !declineChosen) {
                    Text(previewError, color = danger, fontSize = 12.sp)
                }
            }
            if (error.isNotBlank()) Text(error, color = danger, fontSize = 12.sp)
            // Submitting needs a score plus a settled research choice: either the decline choice,
            // or approval of the exact preview now loaded. If a new preview arrives with a
            // different token, the approval lapses and the button disables again.
            val canSubmit = !busy && selectedScore != null && (declineChosen || tokenMatches)
            Button(
                onClick = {
                    val score = selectedScore ?: return@Button
                    onSubmit(score, tokenMatches, preview?.takeIf { tokenMatches }?.token)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(containerColor = primaryDark),
            ) { Text(if (busy) "提交中…" else "提交") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExperienceFeedbackSheet(
    target: ExperienceTarget,
    busy: Boolean,
    error: String,
    preview: ResearchPreview?,
    previewBusy: Boolean,
    previewError: String,
    onLoadPreview: () -> Unit,
    onSubmit: (Int, Boolean, String?) -> Unit,
    onClose: () -> Unit,
) {
    // Swipe or scrim dismissal is ignored while a submit is in flight. The lambda is rebuilt when
    // busy or onClose changes, so it never checks a stale busy value.
    val dismiss = remember(busy, onClose) { { if (!busy) onClose() } }
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = surface,
    ) {
        ExperienceFeedbackPanel(
            target = target,
            busy = busy,
            error = error,
            preview = preview,
            previewBusy = previewBusy,
            previewError = previewError,
            onLoadPreview = onLoadPreview,
            onSubmit = onSubmit,
            onClose = onClose,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

@Composable
internal fun ExperienceFeedbackHistory(
    entries: List<ExperienceFeedbackEntry>,
    busy: Boolean,
    error: String,
    onRefresh: () -> Unit,
    onWithdraw: (String) -> Unit,
    onClose: () -> Unit,
) {
    ModalSheet(
        title = "按次反馈与授权",
        onClose = onClose,
        primaryLabel = "返回设置",
        onPrimary = onClose,
    ) {
        Text("撤回后，本次研究信息会被移除，评分仍会保留。", color = textSecondary, fontSize = 13.sp)
        if (busy) Text("正在同步…", color = textSecondary)
        if (error.isNotBlank()) {
            Text(error, color = danger)
            TextButton(onClick = onRefresh, enabled = !busy) { Text("重新加载") }
        }
        // The empty message waits until syncing ends and no error is shown, so it never appears
        // alongside those.
        if (entries.isEmpty() && error.isBlank() && !busy) {
            Text("暂无按次反馈", color = textSecondary)
        }
        entries.forEach { entry ->
            val stateLabel = when (entry.researchState) {
                "granted" -> if (entry.researchScope == "reviewed_text") "已授权预览样本" else "已授权统计"
                "invalidated" -> "样本已移除"
                "withdrawn" -> "已撤回"
                else -> "未授权"
            }
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = background) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "${entry.target.kind.label} · ${entry.score} 分 · $stateLabel",
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(relayMessageTime(entry.createdAt), color = textSecondary, fontSize = 12.sp)
                    // Only granted entries can be withdrawn. Invalidated and withdrawn ones show
                    // no action.
                    if (entry.researchState == "granted") {
                        TextButton(onClick = { onWithdraw(entry.id) }, enabled = !busy) { Text("撤回授权信息") }
                    }
                }
            }
        }
    }
}

@Composable
private fun ResearchChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null leaves the click to the row's selectable modifier. The whole 44.dp row is
        // one radio target for touch and accessibility.
        RadioButton(selected = selected, onClick = null, enabled = enabled, modifier = Modifier.padding(horizontal = 8.dp))
        Text(label, color = textPrimary, fontSize = 13.sp)
    }
}

@Composable
private fun ResearchPreviewDialog(
    preview: ResearchPreview,
    onApprove: () -> Unit,
    onClose: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("授权前核对脱敏样本") },
        text = {
            Column(
                Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("本次授权仅包含下方列出的内容。请先核对，若仍含你或他人的身份或私人细节，请返回并选择不授权。")
                preview.sections.forEach { section ->
                    Text(section.label, color = textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(section.text, color = textPrimary)
                }
            }
        },
        confirmButton = { TextButton(onClick = onApprove) { Text("我已核对并授权") } },
        dismissButton = { TextButton(onClick = onClose) { Text("返回") } },
    )
}

/**
 * Clears the feedback sheet's state. When the sheet was opened on leaving the chat, the chat is
 * left now.
 */
internal fun closeExperienceFeedback(
    experienceTargetDelegate: MutableState<ExperienceTarget?>,
    experienceErrorDelegate: MutableState<String>,
    experiencePreviewDelegate: MutableState<ResearchPreview?>,
    experiencePreviewBusyDelegate: MutableState<Boolean>,
    experiencePreviewErrorDelegate: MutableState<String>,
    experienceSavingDelegate: MutableState<Boolean>,
    experienceLeavesChatDelegate: MutableState<Boolean>,
    screenDelegate: MutableState<AppScreen>,
) {
    if (experienceSavingDelegate.value) return
    experienceTargetDelegate.value = null
    experienceErrorDelegate.value = ""
    experiencePreviewDelegate.value = null
    experiencePreviewBusyDelegate.value = false
    experiencePreviewErrorDelegate.value = ""
    if (experienceLeavesChatDelegate.value) {
        experienceLeavesChatDelegate.value = false
        screenDelegate.value = AppScreen.Main
    }
}

/**
 * Fetches the de-identified sample for the current target. A reply for a target that is no longer
 * shown is dropped.
 */
internal fun loadExperiencePreview(
    backendClient: BackendClient,
    experienceTargetDelegate: MutableState<ExperienceTarget?>,
    backendTokenDelegate: MutableState<String?>,
    experiencePreviewBusyDelegate: MutableState<Boolean>,
    experienceSavingDelegate: MutableState<Boolean>,
    experiencePreviewErrorDelegate: MutableState<String>,
    experienceErrorDelegate: MutableState<String>,
    experiencePreviewDelegate: MutableState<ResearchPreview?>,
) {
    val target = experienceTargetDelegate.value ?: return
    val token = backendTokenDelegate.value ?: return
    if (experiencePreviewBusyDelegate.value || experienceSavingDelegate.value) return
    experiencePreviewBusyDelegate.value = true
    experiencePreviewErrorDelegate.value = ""
    experienceErrorDelegate.value = ""
    backendClient.loadExperienceResearchPreview(token, target) { result ->
        if (experienceTargetDelegate.value != target) return@loadExperienceResearchPreview
        experiencePreviewBusyDelegate.value = false
        result
            .onSuccess { experiencePreviewDelegate.value = it }
            .onFailure { experiencePreviewErrorDelegate.value = it.message ?: "未能准备脱敏样本，请重试" }
    }
}

/**
 * Sends the score with the research consent and the approved preview's token. Success closes the
 * sheet and refreshes the feedback history.
 */
internal fun submitExperience(
    backendClient: BackendClient,
    experienceTargetDelegate: MutableState<ExperienceTarget?>,
    experienceSavingDelegate: MutableState<Boolean>,
    backendTokenDelegate: MutableState<String?>,
    experiencePreviewDelegate: MutableState<ResearchPreview?>,
    experienceErrorDelegate: MutableState<String>,
    experienceEntriesDelegate: MutableState<List<ExperienceFeedbackEntry>>,
    experiencePreviewBusyDelegate: MutableState<Boolean>,
    experiencePreviewErrorDelegate: MutableState<String>,
    experienceLeavesChatDelegate: MutableState<Boolean>,
    screenDelegate: MutableState<AppScreen>,
    toastDelegate: MutableState<String?>,
    experienceHistoryBusyDelegate: MutableState<Boolean>,
    experienceHistoryErrorDelegate: MutableState<String>,
    score: Int,
    researchConsent: Boolean,
    researchPreviewToken: String?,
) {
    val target = experienceTargetDelegate.value ?: return
    val token = backendTokenDelegate.value ?: return
    if (experienceSavingDelegate.value) return
    experienceSavingDelegate.value = true
    experienceErrorDelegate.value = ""
    backendClient.submitExperienceFeedback(token, target, score, researchConsent, researchPreviewToken) { result ->
        experienceSavingDelegate.value = false
        result
            .onSuccess {
                toastDelegate.value = "感谢你的反馈"
                closeExperienceFeedback(
                    experienceTargetDelegate = experienceTargetDelegate,
                    experienceErrorDelegate = experienceErrorDelegate,
                    experiencePreviewDelegate = experiencePreviewDelegate,
                    experiencePreviewBusyDelegate = experiencePreviewBusyDelegate,
                    experiencePreviewErrorDelegate = experiencePreviewErrorDelegate,
                    experienceSavingDelegate = experienceSavingDelegate,
                    experienceLeavesChatDelegate = experienceLeavesChatDelegate,
                    screenDelegate = screenDelegate,
                )
                loadExperienceHistory(backendClient, token, experienceEntriesDelegate, experienceHistoryBusyDelegate, experienceHistoryErrorDelegate)
            }
            .onFailure { experienceErrorDelegate.value = it.message ?: "提交失败，请重试" }
    }
}

/**
 * Reloads the per-use feedback history shown under "设置 → 按次反馈与授权".
 */
internal fun loadExperienceHistory(
    backendClient: BackendClient,
    token: String,
    experienceEntriesDelegate: MutableState<List<ExperienceFeedbackEntry>>,
    experienceHistoryBusyDelegate: MutableState<Boolean>,
    experienceHistoryErrorDelegate: MutableState<String>,
) {
    experienceHistoryBusyDelegate.value = true
    experienceHistoryErrorDelegate.value = ""
    backendClient.loadExperienceFeedback(token) { result ->
        experienceHistoryBusyDelegate.value = false
        result
            .onSuccess { experienceEntriesDelegate.value = it }
            .onFailure { experienceHistoryErrorDelegate.value = it.message ?: "反馈记录加载失败，请重试" }
    }
}

/**
 * Withdraws the research consent of one history entry; the reloaded history then shows it as
 * withdrawn.
 */
internal fun withdrawExperience(
    backendClient: BackendClient,
    token: String,
    entryId: String,
    experienceEntriesDelegate: MutableState<List<ExperienceFeedbackEntry>>,
    experienceHistoryBusyDelegate: MutableState<Boolean>,
    experienceHistoryErrorDelegate: MutableState<String>,
) {
    experienceHistoryBusyDelegate.value = true
    experienceHistoryErrorDelegate.value = ""
    backendClient.withdrawExperienceResearch(token, entryId) { result ->
        result
            .onSuccess { loadExperienceHistory(backendClient, token, experienceEntriesDelegate, experienceHistoryBusyDelegate, experienceHistoryErrorDelegate) }
            .onFailure {
                experienceHistoryBusyDelegate.value = false
                experienceHistoryErrorDelegate.value = it.message ?: "撤回失败，请重试"
            }
    }
}
