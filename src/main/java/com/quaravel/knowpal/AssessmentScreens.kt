package com.quaravel.knowpal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaravel.knowpal.ui.theme.Background
import com.quaravel.knowpal.ui.theme.Danger
import com.quaravel.knowpal.ui.theme.Primary
import com.quaravel.knowpal.ui.theme.TextPrimary
import com.quaravel.knowpal.ui.theme.TextSecondary

private enum class AssessmentStep { Home, Consent, Safety, Orientation, Mode, Questions, Report }

/**
 * The divorce-decision assessment: its entry (unfinished sessions), consent, safety screening,
 * orientation, mode, the questions and the report. `initial` opens a session straight away (an
 * accepted invitation or a report from the history).
 */
@Composable
internal fun AssessmentScreen(
    client: BackendClient,
    store: KnowPalStore,
    token: String,
    initial: BackendAssessmentSession?,
    modal: ModalType?,
    onModal: (ModalType?) -> Unit,
    onOpenRelay: () -> Unit,
    onContactMediator: () -> Unit,
    onClose: () -> Unit,
    onRate: (ExperienceTarget) -> Unit,
) {
    var step by remember { mutableStateOf(AssessmentStep.Home) }
    var session by remember { mutableStateOf<BackendAssessmentSession?>(null) }
    var sessions by remember { mutableStateOf(emptyList<BackendAssessmentSession>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var safetyQuestions by remember { mutableStateOf(emptyList<BackendAssessmentSafetyQuestion>()) }
    val safetyAnswers = remember { mutableStateMapOf<String, String>() }
    var safetyResult by remember { mutableStateOf<BackendAssessmentSafetyResult?>(null) }
    val orientation = remember { mutableStateMapOf<Int, String>() }
    var mode by remember { mutableStateOf(0) }
    var inviteEmail by remember { mutableStateOf("") }
    var bank by remember { mutableStateOf(emptyList<AssessmentQuestion>()) }
    var answers by remember { mutableStateOf(emptyMap<Int, Int>()) }
    var index by remember { mutableStateOf(0) }
    val facts = remember { mutableStateMapOf<String, String>() }
    var showJoint by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val failed: (Throwable) -> Unit = { busy = false; error = it.message.orEmpty() }

    fun reload() = client.loadAssessmentHistory(token) { result ->
        result.onSuccess { sessions = it.filter { s -> s.status != "COMPLETED" }.sortedWith(SessionCreatedAtDescending()) }.onFailure(failed)
    }

    fun startQuestions(s: BackendAssessmentSession, questions: List<AssessmentQuestion>) {
        bank = questions
        val visible = DivorceAssessmentEngine.visibleQuestions(questions, s.answers)
        index = visible.indexOfFirst { it.id !in s.answers }.takeIf { it >= 0 } ?: visible.size
        step = AssessmentStep.Questions
    }

    // Opens a session at the step it has reached: its report, its questions, or its preparation.
    fun open(s: BackendAssessmentSession) {
        busy = false
        error = ""
        session = s
        answers = s.answers
        facts.clear(); facts += s.facts
        orientation.clear(); orientation += s.orientation
        safetyAnswers.clear(); safetyAnswers += s.safetyAnswers
        when {
            s.result != null -> step = AssessmentStep.Report
            !assessmentPreparationComplete(s) -> step = AssessmentStep.Consent
            s.questions.isNotEmpty() -> startQuestions(s, s.questions)
            else -> client.loadAssessmentQuestions(token, s.mode) { result ->
                startQuestions(s, result.getOrNull()?.questions ?: DivorceAssessmentEngine.questions)
            }
        }
    }

    fun prepare(s: BackendAssessmentSession, newMode: Int) {
        busy = true
        error = ""
        store.startAssessment(newMode)
        val draft = s.isOwner && s.mode == 0 && newMode == 1
        client.prepareAssessment(
            token, newMode, inviteEmail.trim(), 48, orientation.toMap(), safetyAnswers.toMap(),
            existingSessionId = if (draft) "" else s.id,
        ) { result ->
            result.onSuccess { prepared ->
                // The single-person draft that carried the screening gives way to the two-person session.
                if (draft) client.deleteAssessment(token, s.id) {}
                if (prepared.result == null && !assessmentPreparationComplete(prepared)) {
                    busy = false
                    error = "请先完成本人的同意、安全筛查和倾向识别"
                    session = prepared
                    step = AssessmentStep.Consent
                } else {
                    open(prepared)
                }
            }.onFailure(failed)
        }
    }

    LaunchedEffect(Unit) { if (initial != null) open(initial) else reload() }

    // Two-person sessions follow the other side's progress and the joint report while open.
    val observed = session?.takeIf { it.mode == 1 && step in setOf(AssessmentStep.Questions, AssessmentStep.Report) }
    if (observed != null) {
        DisposableEffect(observed.id) {
            StopDisposer(client.observeAssessmentSession(token, observed.id, { session = it }))
        }
    }

    val back: () -> Unit = {
        error = ""
        // Leaving a report offers to rate it.
        if (step == AssessmentStep.Report) session?.takeIf { it.result != null }?.let { onRate(ExperienceTarget(ExperienceKind.Assessment, it.id)) }
        when (step) {
            AssessmentStep.Home, AssessmentStep.Report -> onClose()
            AssessmentStep.Safety -> step = AssessmentStep.Consent
            AssessmentStep.Orientation -> step = AssessmentStep.Safety
            AssessmentStep.Mode -> step = AssessmentStep.Orientation
            else -> { step = AssessmentStep.Home; reload() }
        }
    }

    when (step) {
        AssessmentStep.Consent -> AssessmentConsentContent(onBack = back, onAccept = {
            busy = true
            error = ""
            val consent = { s: BackendAssessmentSession ->
                session = s
                client.submitAssessmentConsent(token, s.id) { result ->
                    result.onSuccess {
                        client.loadAssessmentSafetyQuestions(token) { loaded ->
                            safetyQuestions = loaded.getOrNull()?.takeIf { it.isNotEmpty() } ?: localAssessmentSafetyQuestions()
                            busy = false
                            step = AssessmentStep.Safety
                        }
                    }.onFailure(failed)
                }
            }
            val current = session
            if (current != null) consent(current)
            else client.createAssessmentSession(token, 0, "") { result -> result.onSuccess(consent).onFailure(failed) }
        })
        AssessmentStep.Safety -> AssessmentSafetyContent(
            questions = safetyQuestions,
            answers = safetyAnswers,
            onBack = back,
            onAnswer = { id, code -> safetyAnswers[id] = code },
            onComplete = {
                busy = true
                error = ""
                client.submitAssessmentSafety(token, session!!.id, safetyAnswers.toMap()) { result ->
                    result.onSuccess {
                        busy = false
                        safetyResult = it
                        step = AssessmentStep.Orientation
                    }.onFailure(failed)
                }
            },
        )
        AssessmentStep.Orientation -> AssessmentOrientationContent(
            answers = orientation,
            onBack = back,
            onAnswer = { index, key -> orientation[index] = key },
            onComplete = {
                val s = session!!
                if (!assessmentOrientationComplete(orientation)) error = "请完成4个问题"
                else if (s.isOwner && s.mode == 0) step = AssessmentStep.Mode
                else prepare(s, s.mode)
            },
        )
        else -> Column(Modifier.fillMaxSize().background(Background).systemBarsPadding()) {
            AssessmentHeader(onBack = back, title = "离婚决策评估", subtitle = session?.let { if (it.mode == 1) "双人评估" else "单人评估" } ?: "不替你做决定，只帮你梳理")
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (step) {
                    AssessmentStep.Home -> {
                        Button({
                            session = null
                            safetyResult = null
                            safetyAnswers.clear()
                            orientation.clear()
                            step = AssessmentStep.Consent
                        }, Modifier.fillMaxWidth()) { Text("开始新的评估") }
                        sessions.forEach { s ->
                            Surface(shape = RoundedCornerShape(12.dp), shadowElevation = 1.dp) {
                                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Text(if (s.mode == 1) (if (s.isOwner) "双人评估 · 邀请 ${s.inviteEmail}" else "双人评估 · 收到的邀请") else "单人评估", fontWeight = FontWeight.SemiBold)
                                    Text("创建时间：${s.createdAt.replace('T', ' ').take(19)} · 已答 ${s.answeredCount} 题", color = TextSecondary, fontSize = 12.sp)
                                    if (s.result != null) TextButton({ open(s) }, content = ComposableSingletonsAssessmentScreens.viewReportButtonContent)
                                    else if (s.isOwner || s.inviteStatus == "accepted") TextButton({
                                        busy = true
                                        client.resumeAssessment(token, s.id) { result -> result.onSuccess(::open).onFailure(failed) }
                                    }, enabled = !busy, content = ComposableSingletonsAssessmentScreens.continueAssessmentButtonContent)
                                    if (!s.isOwner && s.inviteStatus == "pending") TextButton({
                                        busy = true
                                        client.acceptAssessmentInvite(token, s.id) { result -> result.onSuccess(::open).onFailure(failed) }
                                    }, enabled = !busy, content = ComposableSingletonsAssessmentScreens.acceptInvitationButtonContent)
                                    if (s.isOwner && s.mode == 1 && s.inviteStatus == "pending") TextButton({
                                        busy = true
                                        client.cancelAssessmentInvite(token, s.id) { result -> result.onSuccess { busy = false; reload() }.onFailure(failed) }
                                    }, enabled = !busy, content = ComposableSingletonsAssessmentScreens.cancelInvitationButtonContent)
                                }
                            }
                        }
                    }
                    AssessmentStep.Mode -> {
                        val result = safetyResult
                        if (result != null && (result.hardTriggered || result.riskLevel == "RED")) {
                            Surface(color = Color(0xFFFFF1F0), shape = RoundedCornerShape(12.dp), content = ComposableSingletonsAssessmentScreens.safetyPriorityNotice)
                        }
                        val dualAllowed = result != null && 1 in result.allowedModes && !result.hardTriggered && result.riskLevel != "RED"
                        Text("选择评估方式", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        AssessmentChoice("独自评估", mode == 0) { mode = 0 }
                        if (dualAllowed) {
                            AssessmentChoice("邀请对方一起评估", mode == 1) { mode = 1 }
                            if (mode == 1) OutlinedTextField(
                                inviteEmail, { inviteEmail = it }, Modifier.fillMaxWidth(), singleLine = true,
                                label = ComposableSingletonsAssessmentScreens.partnerEmailLabel, placeholder = ComposableSingletonsAssessmentScreens.partnerEmailPlaceholder,
                            )
                        }
                        Button(
                            { prepare(session!!, if (dualAllowed) mode else 0) },
                            Modifier.fillMaxWidth(),
                            enabled = !busy && (mode == 0 || inviteEmail.isNotBlank()),
                        ) { Text("开始答题") }
                    }
                    AssessmentStep.Questions -> {
                        val s = session!!
                        val visible = DivorceAssessmentEngine.visibleQuestions(bank, answers)
                        // A question the server asks to confirm again: shown with its message until re-answered.
                        val review = s.reviewQuestion?.takeIf { r -> visible.any { it.id == r.questionId } }
                        LaunchedEffect(review?.questionId) { if (review != null) index = visible.indexOfFirst { it.id == review.questionId } }
                        if (review != null) Text(review.message, color = Danger)
                        if (s.mode == 1) Text("对方已答 ${if (s.isOwner) s.partnerAnsweredCount else s.ownerAnsweredCount} 题", color = TextSecondary, fontSize = 12.sp)
                        val question = visible.getOrNull(index)
                        if (question == null) {
                            Text(if (bank.isEmpty()) "正在加载题目…" else "全部 ${visible.size} 题已答完", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        } else {
                            Text("第 ${index + 1} / ${visible.size} 题 · ${question.dimension}", color = TextSecondary, fontSize = 12.sp)
                            Text(question.prompt, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            question.options.forEachIndexed { option, text ->
                                AssessmentChoice(text, answers[question.id] == option) {
                                    val changed = answers + (question.id to option)
                                    val nowVisible = DivorceAssessmentEngine.visibleQuestions(bank, changed)
                                    // Answers to questions hidden by this change are dropped.
                                    answers = changed.filterKeys { id -> nowVisible.any { it.id == id } }
                                    val reviewed = review?.questionId == question.id
                                    index = if (reviewed) nowVisible.indexOfFirst { it.id !in answers }.takeIf { it >= 0 } ?: nowVisible.size else nowVisible.indexOf(question) + 1
                                    client.saveAssessmentAnswers(token, s.id, answers, bank, review?.questionId?.takeIf { reviewed }) { result -> result.onSuccess { session = it }.onFailure(failed) }
                                    if (index >= nowVisible.size) {
                                        client.requestAdaptiveAssessmentFollowUps(token, s.id, answers, bank) { result ->
                                            result.onSuccess { followUps -> bank = bank + followUps.filter { f -> bank.none { it.id == f.id } } }
                                        }
                                    }
                                }
                            }
                        }
                        OutlinedButton({ index-- }, Modifier.fillMaxWidth(), enabled = index > 0, content = ComposableSingletonsAssessmentScreens.previousQuestionButtonContent)
                        OutlinedButton({ onModal(ModalType.AssessmentFacts) }, Modifier.fillMaxWidth(), content = ComposableSingletonsAssessmentScreens.addFactsButtonContent)
                        if (question == null && bank.isNotEmpty()) Button({
                            busy = true
                            error = ""
                            client.completeAssessment(token, s.id, answers, bank, facts.toMap(), s.assessmentVersion) { result ->
                                result.onSuccess { store.saveAssessmentResult(it.score); open(it) }.onFailure(failed)
                            }
                        }, Modifier.fillMaxWidth(), enabled = !busy, content = ComposableSingletonsAssessmentScreens.finishReportButtonContent)
                        TextButton({
                            client.pauseAssessment(token, s.id) { result -> result.onSuccess { onClose() }.onFailure(failed) }
                        }) { Text("暂停，稍后继续") }
                        if (modal == ModalType.AssessmentFacts) AssessmentFactsModal(
                            facts = facts,
                            showChildFields = visible.any { "子女" in it.dimension && (it.dependsOn != null || it.showIf.isNotEmpty()) },
                            busy = busy,
                            onChange = { key, value -> facts[key] = value },
                            onSave = {
                                busy = true
                                client.saveAssessmentFacts(token, s.id, facts.toMap()) { result ->
                                    result.onSuccess { busy = false; session = it; onModal(null) }.onFailure(failed)
                                }
                            },
                            onClose = { onModal(null) },
                        )
                    }
                    else -> {
                        val s = session!!
                        val r = s.result
                        if (s.mode == 1) Text(
                            when {
                                s.status == "COMPLETED" -> "双方均已完成"
                                s.mySubmitted -> "等待对方完成（对方已答 ${if (s.isOwner) s.partnerAnsweredCount else s.ownerAnsweredCount} 题）"
                                else -> "对方已答 ${if (s.isOwner) s.partnerAnsweredCount else s.ownerAnsweredCount} 题"
                            },
                            color = TextSecondary, fontSize = 12.sp,
                        )
                        if (r == null) Text("报告尚未生成") else AssessmentReport(r, showJoint)
                        if (r?.jointAnalysis != null || r?.jointDifferences?.isNotEmpty() == true) {
                            OutlinedButton({ showJoint = !showJoint }, Modifier.fillMaxWidth(), content = ComposableSingletonsAssessmentScreens.jointDiagnosisButtonContent)
                        }
                        Button(onOpenRelay, Modifier.fillMaxWidth(), content = ComposableSingletonsAssessmentScreens.openRelayButtonContent)
                        Button(onContactMediator, Modifier.fillMaxWidth(), content = ComposableSingletonsAssessmentScreens.contactMediatorButtonContent)
                        if (r?.jointAnalysis?.actionKeys?.contains("mediator") == true) {
                            OutlinedButton({ uriHandler.openUri(store.mediatorWebUrl()) }, Modifier.fillMaxWidth(), content = ComposableSingletonsAssessmentScreens.contactProfessionalButtonContent)
                        }
                        if (s.mode == 1) OutlinedButton({
                            client.loadAssessmentSession(token, s.id) { result -> result.onSuccess { session = it }.onFailure(failed) }
                        }, Modifier.fillMaxWidth(), content = ComposableSingletonsAssessmentScreens.refreshReportButtonContent)
                    }
                }
                if (busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                if (error.isNotEmpty()) Text(error, color = Danger)
            }
        }
    }
    if (error.isNotEmpty() && step in setOf(AssessmentStep.Consent, AssessmentStep.Safety, AssessmentStep.Orientation)) {
        AlertDialog(
            onDismissRequest = { error = "" },
            confirmButton = { TextButton({ error = "" }, content = ComposableSingletonsMainActivity.getGotItButtonContent()) },
            text = { Text(error) },
        )
    }
}

@Composable
private fun AssessmentChoice(text: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Primary else Color.White,
        shadowElevation = 1.dp,
    ) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 12.dp), color = if (selected) Color.White else TextPrimary, fontSize = 14.sp)
    }
}

@Composable
private fun Section(title: String, items: List<String>) {
    if (items.isEmpty()) return
    Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold)
    items.forEach { Text("• $it", color = TextPrimary, fontSize = 13.sp) }
}

/** The report as one plain scrolling column; the joint part only when asked for. */
@Composable
private fun AssessmentReport(r: AssessmentResult, showJoint: Boolean) {
    if (r.safetyPriority) Surface(color = Color(0xFFFFF1F0), shape = RoundedCornerShape(12.dp), content = ComposableSingletonsAssessmentScreens.safetyPriorityNotice)
    if (r.scoreApplicable) Text("综合风险参考分：${r.score} / 100", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(r.scoreExplanation, color = TextSecondary, fontSize = 12.sp)
    if (r.direction.isNotBlank()) Text(r.direction, color = TextPrimary, fontWeight = FontWeight.SemiBold)
    if (r.narrative.isNotBlank()) Text(r.narrative, color = TextPrimary)
    if (r.profileNotice.isNotBlank()) Text(r.profileNotice, color = TextSecondary, fontSize = 12.sp)
    Section("待澄清", r.clarificationNotes)
    r.dimensions.forEach { d ->
        Text("${d.title}：${if (d.applicable && d.scoreApplicable) "${d.score} 分" else "不适用"}", color = TextPrimary, fontWeight = FontWeight.SemiBold)
        d.evidence.forEach { Text("• $it", color = TextSecondary, fontSize = 12.sp) }
    }
    Section("权重", r.weighting)
    Section("较需关注", r.concernDimensions)
    Section("相对稳定", r.matchedDimensions)
    Section("导火索", r.causeChain.trigger)
    Section("反复出现的模式", r.causeChain.repeatedPatterns)
    Section("可能的根源", r.causeChain.possibleRootCauses)
    Section("修复路径", r.repairActions)
    Section("分开准备", r.separationActions)
    Section("子女安排", r.childAdvice)
    Section("财产与债务", r.propertyDebtAdvice)
    Section("法律风险", r.legalAdvice)
    r.additionalAdvice.forEach { (title, items) -> Section(title, items) }
    Section("下一步", r.nextSteps)
    Section("影响较大的回答", r.contributions.map { "${it.prompt}：${it.selectedOption}（${it.contribution}）" })
    if (showJoint) {
        Section("双方得分", r.jointScores)
        Section("双方共同关注", r.jointSharedFocus)
        Section("双方差异", r.jointDifferences)
        r.jointAnalysis?.let { j ->
            Text(j.directionTitle, color = TextPrimary, fontWeight = FontWeight.SemiBold)
            Text(j.summary, color = TextPrimary)
            Section("双方得分", listOfNotNull(j.ownerScore?.let { "发起方：$it / 100" }, j.partnerScore?.let { "受邀方：$it / 100" }, j.mismatchScore?.let { "认知差异：$it / ${j.maxMismatchScore}" }))
            Section("共同关注", j.topics)
            j.topicActions.forEach { Section(it.title, it.actions) }
            Section("共同行动", j.actions)
            Section("修复行动", j.repairActions)
            Section("分开行动", j.separationActions)
            if (j.note.isNotBlank()) Text(j.note, color = TextSecondary, fontSize = 12.sp)
        }
    }
    Text(r.disclaimer, color = TextSecondary, fontSize = 11.sp)
}

/** ModalType.History: the assessment records, newest first, to view or delete. */
@Composable
internal fun AssessmentHistory(client: BackendClient, token: String, onClose: () -> Unit, onView: (BackendAssessmentSession) -> Unit) {
    var history by remember { mutableStateOf(emptyList<BackendAssessmentSession>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    fun load() {
        loading = true
        error = ""
        client.loadAssessmentHistory(token) { result ->
            loading = false
            result.onSuccess { history = it.sortedWith(SessionCreatedAtDescending()) }.onFailure { error = it.message.orEmpty() }
        }
    }
    LaunchedEffect(Unit) { load() }
    AssessmentHistoryModal(
        history, loading, error, onClose, ::load,
        onView = { id -> client.loadAssessmentSession(token, id) { result -> result.onSuccess(onView).onFailure { error = it.message.orEmpty() } } },
        onDelete = { id -> client.deleteAssessment(token, id) { result -> result.onSuccess { load() }.onFailure { error = it.message.orEmpty() } } },
    )
}

/** The dialog an assessment_invite opens: accept (then the invitee's own steps) or decide later. */
@Composable
internal fun AssessmentInvitationDialog(
    client: BackendClient,
    token: String,
    sessionId: String,
    onDismiss: () -> Unit,
    onAccepted: (BackendAssessmentSession) -> Unit,
) {
    var loaded by remember { mutableStateOf<Result<BackendAssessmentSession>?>(null) }
    var busy by remember { mutableStateOf(false) }
    fun load() = client.loadAssessmentSession(token, sessionId) { loaded = it }
    LaunchedEffect(sessionId) { load() }
    val result = loaded ?: return
    val session = result.getOrNull()
    when {
        session == null -> AlertDialog(
            onDismissRequest = onDismiss,
            title = ComposableSingletonsMainActivity.getInvitationUnavailableTitle(),
            text = { Text(result.exceptionOrNull()?.message.orEmpty()) },
            confirmButton = { TextButton({ loaded = null; load() }, content = ComposableSingletonsMainActivity.getRetryButtonContent()) },
            dismissButton = { TextButton(onDismiss, content = ComposableSingletonsMainActivity.getLaterButtonContent()) },
        )
        assessmentInvitationCanProceed(session) -> AlertDialog(
            onDismissRequest = onDismiss,
            title = ComposableSingletonsMainActivity.getJointInvitationTitle(),
            text = { Text("对方邀请你一起完成离婚决策评估。双方答案相互隔离，双方都完成后才会生成联合分析。") },
            confirmButton = {
                TextButton({
                    busy = true
                    client.acceptAssessmentInvite(token, sessionId) { accepted ->
                        busy = false
                        accepted.onSuccess(onAccepted).onFailure { loaded = Result.failure(it) }
                    }
                }, enabled = !busy, content = ComposableSingletonsAssessmentScreens.acceptInvitationButtonContent)
            },
            dismissButton = { TextButton(onDismiss, content = ComposableSingletonsMainActivity.getDecideLaterButtonContent()) },
        )
        else -> AlertDialog(
            onDismissRequest = onDismiss,
            title = ComposableSingletonsMainActivity.getJointInvitationTitle(),
            text = { Text("这份邀请已失效或暂不可参与。") },
            confirmButton = { TextButton(onDismiss, content = ComposableSingletonsMainActivity.getGotItButtonContent()) },
        )
    }
}
