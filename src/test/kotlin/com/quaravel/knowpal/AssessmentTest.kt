/*
 * Exercises the divorce-assessment flow end to end. MainActivity runs under a Compose test rule
 * against the backend from StandInBackendRule, and each test either taps through screens or sets
 * sessions up directly with api calls, then checks both what the screen shows and what the backend
 * stored. The rules run in a fixed order: backend, then the two accounts, then the activity, so
 * the app starts with a saved session. Helpers split into API setup (preparedSession, prepare,
 * complete), on-screen navigation (startAssessment, consentScreeningAndOrientation, answer,
 * answerAll) and waits. The last three tests call the engine, the report parser and the readiness
 * checks directly.
 */
package com.quaravel.knowpal

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaravel.knowpal.stubs.assessmentReport
import com.quaravel.knowpal.stubs.jointReport
import com.quaravel.knowpal.stubs.questionBank
import com.quaravel.knowpal.stubs.safetyReport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AssessmentTest {
    /**
     * Order 0 starts the backend before the accounts rule registers against it.
     */
    @get:Rule(order = 0) val backendRule = StandInBackendRule()

    /** Two accounts on the stand-in; the app starts signed in as Ann (the owner). */
    @get:Rule(order = 1) val accounts = object : ExternalResource() {
        // Runs before the activity rule, so the first launch already finds the owner's session. bo
        // is only registered, and its token serves API calls and signIn.
        override fun before() {
            ann = registerAndSignIn("ann@example.com")
            bo = registerAccount("bo@example.com")
        }
    }
    /**
     * Order 2 launches MainActivity last, after both accounts exist.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Tokens, filled by the accounts rule before each test.
     */
    private var ann = ""
    private var bo = ""
    /**
     * Question bank JSON, used to match prompts on screen and to build answer maps by question id.
     */
    private val bank = questionBank(dual = true)

    /** A session of [token] through consent, a safe screening and the orientation, as the stand-in's API takes them. */
    private fun preparedSession(token: String, mode: Int, invite: String = ""): String {
        // Creates the session over HTTP at assessment version 2; invite stays empty for a
        // single-person session.
        val id = api("POST", "/api/assessment/sessions", token, JSONObject().put("mode", mode).put("inviteEmail", invite).put("assessmentVersion", 2)).getString("id")
        prepare(token, id)
        return id
    }

    private fun prepare(token: String, id: String) {
        api("POST", "/api/assessment/sessions/$id/consent", token, JSONObject().put("accepted", true))
        // Builds Q_SAFE_001 to Q_SAFE_005 as NO, plus Q_SAFE_006 as YES.
        val safety = JSONObject((1..5).associate { "Q_SAFE_00$it" to "NO" } + ("Q_SAFE_006" to "YES"))
        api("POST", "/api/assessment/sessions/$id/safety", token, JSONObject().put("answers", safety))
        // Orientation answers keyed 0 to 3, all balanced: the four answers the orientation step
        // asks for.
        api("PUT", "/api/assessment/sessions/$id/facts", token, JSONObject().put("orientation", JSONObject((0..3).associate { "$it" to "balanced" })))
    }

    private fun complete(token: String, id: String, option: Int, facts: JSONObject = JSONObject()) {
        // Gives every question without dependsOn the same option index, so follow-ups stay
        // unanswered; option 3, for example, picks each base question's fourth option.
        val answers = JSONObject(bank.filter { !it.has("dependsOn") }.associate { it.getInt("id").toString() to option })
        api("POST", "/api/assessment/sessions/$id/complete", token, JSONObject().put("assessmentVersion", 2).put("answers", answers).put("facts", facts))
    }

    private fun signIn(email: String, token: String) {
        // Saves the token and recreates the activity, so the app restarts as that account.
        store().saveSession(email, token)
        compose.activityRule.scenario.recreate()
        waitFor("常见冲突场景")
    }

    /**
     * Polls the semantics tree for up to 10 s; substring allows partial matches such as the
     * progress header.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * performScrollTo throws for nodes outside a scroll container, so that failure is ignored
     * before the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    /** From the Home tab through consent, screening and orientation to the mode step. */
    private fun startAssessment(hardTrigger: Boolean = false) {
        waitFor("常见冲突场景")
        click("离婚决策评估")
        waitFor("开始新的评估")
        click("开始新的评估")
        consentScreeningAndOrientation(hardTrigger)
    }

    /** Each step's button stays disabled until the step is complete. */
    private fun consentScreeningAndOrientation(hardTrigger: Boolean = false) {
        waitFor("同意并开始")
        // The consent button starts disabled. onNode needs exactly one toggleable node on screen,
        // the consent box that enables the button.
        compose.onNodeWithText("同意并开始").assertIsNotEnabled()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("同意并开始")
        waitFor("先确认当前是否适合进行双人评估")
        compose.onNodeWithText("请完成全部筛查问题").assertIsNotEnabled()
        // Clicks the 没有 options at index 0 to 4 in turn.
        repeat(5) { compose.onAllNodesWithText("没有")[it].performScrollTo().performClick() }
        // Text matching is exact by default, so 有 does not also match 没有.
        if (hardTrigger) compose.onAllNodesWithText("有")[0].performScrollTo().performClick() // recent physical harm
        click("安全")
        click("完成筛查并选择评估模式")
        waitFor("先告诉我们你现在更关注什么")
        // The orientation button stays disabled until all four questions are answered.
        compose.onNodeWithText("请完成4个问题").assertIsNotEnabled()
        listOf("两方面都重要", "还无法区分", "两条路径都需要", "感情和现实交织").forEach { click(it) }
        click("完成倾向识别并选择模式")
    }

    /** Answers the question on screen with [option] (a follow-up with its first option). */
    private fun answer(option: Int = 0) {
        // Finds the bank question whose prompt is on screen. If none matches, the question isn't
        // in the bank, and 不到一个月 is clicked instead.
        val question = bank.firstOrNull { shown(it.getString("prompt")) }
        click(question?.getJSONArray("options")?.getString(option) ?: "不到一个月")
    }

    private fun answerAll(option: Int = 0) {
        waitFor(" 题 · ", substring = true)
        // Each pass answers one question, until the finish button appears.
        while (!shown("完成并保存报告")) answer(option)
    }

    @Test
    fun startWithPartnerInvitesThemAndOwnerCanCancel() {
        startAssessment()
        waitFor("选择评估方式")
        // Without a hard trigger no safety notice is shown and inviting is offered.
        compose.onNodeWithText("请优先关注安全").assertDoesNotExist()
        click("邀请对方一起评估")
        compose.onNode(hasSetTextAction()).performTextInput("bo@example.com")
        click("开始答题")
        waitFor("第 1 / 10 题 · 情感连接")
        // The single-person draft that carried the screening is gone; the two-person session stays.
        compose.waitUntil(10_000) { api("GET", "/api/assessment/sessions", ann).getJSONArray("items").length() == 1 }
        val sessions = api("GET", "/api/assessment/sessions", ann).getJSONArray("items")
        assertEquals(1, sessions.getJSONObject(0).getInt("mode"))
        // bo's inbox holds the invite as its first item, still pending.
        val invite = api("GET", "/api/messages", bo).getJSONArray("items").getJSONObject(0)
        assertEquals("assessment_invite", invite.getString("kind"))
        assertEquals("pending", invite.getString("status"))

        // Going back from the questions shows the owner's cancel option; after cancelling, the
        // invite's status on the server becomes cancelled.
        back()
        waitFor("取消邀请")
        click("取消邀请")
        compose.waitUntil(10_000) { !shown("取消邀请") }
        assertEquals("cancelled", api("GET", "/api/messages", bo).getJSONArray("items").getJSONObject(0).getString("status"))
    }

    @Test
    fun hardTriggerClosesTwoPersonModeAndEndsInSafetyFirstReport() {
        startAssessment(hardTrigger = true)
        waitFor("选择评估方式")
        // With the hard trigger the safety notice shows and the invite option is gone, leaving
        // only the single-person path.
        compose.onNodeWithText("请优先关注安全").assertExists()
        compose.onNodeWithText("邀请对方一起评估").assertDoesNotExist()
        click("开始答题")
        waitFor("安全优先", substring = true)
        // A safety-first report shows no composite score.
        compose.onNodeWithText("综合风险参考分", substring = true).assertDoesNotExist()
    }

    @Test
    fun contradictingAnswersAskForReviewUntilReanswered() {
        startAssessment()
        waitFor("选择评估方式")
        click("开始答题")
        waitFor("第 1 / 9 题 · 情感连接")
        answer(0)
        click("很少，能好好沟通")
        // 越来越僵 conflicts with the earlier answers, so the review message appears and the flow
        // returns to question 3.
        click("越来越僵")
        waitFor("「争吵之后，你们通常怎样收场？」与同一方面的其他回答差别较大，请再确认一次")
        waitFor("第 3 / 9 题 · 冲突与沟通")
        // Re-answering moves on to question 4, and the server then drops reviewQuestion from the
        // session.
        click("一起谈开")
        waitFor("第 4 / 9 题 · 修复意愿")
        val id = api("GET", "/api/assessment/sessions", ann).getJSONArray("items").getJSONObject(0).getString("id")
        compose.waitUntil(10_000) { !api("GET", "/api/assessment/sessions/$id", ann).has("reviewQuestion") }
        answerAll(0)
        click("完成并保存报告")
        waitFor("综合风险参考分", substring = true)
    }

    @Test
    fun answerQuestionsWithFactsPauseAndResume() {
        startAssessment()
        waitFor("选择评估方式")
        click("开始答题")
        waitFor("第 1 / 9 题 · 情感连接")
        answer(0)
        waitFor("第 2 / 9 题 · 冲突与沟通")
        // Going back to question 1 and answering again checks that earlier answers can be changed.
        click("上一题，修改回答")
        waitFor("第 1 / 9 题 · 情感连接")
        answer(0)
        answer(2) // a concerning answer, which brings an adaptive follow-up at the end
        repeat(3) { answer(0) }
        answer(1) // the children are drawn into conflicts: question 7 shows
        // The total grows from 9 to 10 once question 7 appears.
        waitFor("第 7 / 10 题 · 子女安排")

        click("补充具体情况（选填）")
        compose.onNodeWithText("子女的想法、情绪及稳定生活需要").assertExists()
        // The field is picked by its label text, so the right one among several text fields gets
        // the input.
        compose.onNode(hasSetTextAction() and hasText("这次评估最想解决的问题")).performTextInput("想看清还能不能修复")
        click("保存补充")
        // Waits for the facts dialog to close before pausing.
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

        // Pause returns to Home; the server then shows PAUSED with the reason typed into the facts
        // dialog.
        click("暂停，稍后继续")
        waitFor("常见冲突场景")
        val id = api("GET", "/api/assessment/sessions", ann).getJSONArray("items").getJSONObject(0).getString("id")
        val paused = api("GET", "/api/assessment/sessions/$id", ann)
        assertEquals("PAUSED", paused.getString("status"))
        assertEquals("想看清还能不能修复", paused.getJSONObject("facts").getString("reason"))

        click("离婚决策评估")
        waitFor("继续评估")
        click("继续评估")
        waitFor(" 题 · ", substring = true)
        val followUp = hasText("这种情况持续了多久", substring = true)
        // Answers until the follow-up appears. If the finish button shows first, it waits for the
        // follow-up instead of answering.
        while (compose.onAllNodes(followUp).fetchSemanticsNodes().isEmpty()) {
            if (shown("完成并保存报告")) compose.waitUntil(10_000) { compose.onAllNodes(followUp).fetchSemanticsNodes().isNotEmpty() } else answer(0)
        }
        click("不到一个月")
        click("完成并保存报告")
        waitFor("综合风险参考分", substring = true)
        // Checks one weighting line in the finished report.
        compose.onNodeWithText("• 情感连接：14.29%").assertExists()
        val done = api("GET", "/api/assessment/sessions/$id", ann)
        assertEquals("COMPLETED", done.getString("status"))
        // The answer to question 2 is stored as 2, and an answer is also stored under id 102.
        assertEquals(2, done.getJSONObject("answers").getInt("2"))
        assertTrue(done.getJSONObject("answers").has("102"))
    }

    @Test
    fun reportShowsResultWithItsButtons() {
        // Built through the API with option 2 for every base question and a trigger fact, then the
        // activity is recreated so the app loads it.
        val id = preparedSession(ann, 0)
        complete(ann, id, 2, JSONObject().put("trigger", "他又一次深夜不回家"))
        compose.activityRule.scenario.recreate()
        waitFor("常见冲突场景")
        click("我的")
        click("离婚决策评估记录")
        waitFor("查看报告")
        click("查看报告")
        waitFor("综合风险参考分", substring = true)
        compose.onNodeWithText("冲突与沟通：66 分").assertExists()
        compose.onNodeWithText("• 最近一个月你们争吵或冷战的情况如何？：经常争吵或冷战").assertExists()
        // The trigger appears both in the cause chain and in the list of supplied facts.
        compose.onNodeWithText("• 他又一次深夜不回家").assertExists() // the cause chain's trigger
        compose.onNodeWithText("• 让你开始考虑下一步的导火索：他又一次深夜不回家").assertExists()
        // This single-person report has no lawyer or mediator contact and no refresh button.
        compose.onNodeWithText("联系专业律师或调解员").assertDoesNotExist()
        compose.onNodeWithText("刷新报告状态").assertDoesNotExist()
        // The handoff is declined, then the relay button must open a dialog.
        click("联系情感空间人工调解")
        waitFor("确定转接人工调解吗？")
        click("暂不转接")
        click("打开传话筒")
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun historyListsViewsAndDeletesRecords() {
        // Two completed sessions, one answered all option 0 and one all option 3.
        complete(ann, preparedSession(ann, 0), 0)
        complete(ann, preparedSession(ann, 0), 3)
        compose.activityRule.scenario.recreate()
        waitFor("常见冲突场景")
        click("我的")
        click("离婚决策评估记录")
        waitFor("查看报告")
        assertEquals(2, compose.onAllNodesWithText("报告已生成").fetchSemanticsNodes().size)
        // Its score of 100 / 100 shows the all-option-3 session is listed first.
        compose.onAllNodesWithText("查看报告")[0].performClick() // the newest: every answer at the concerning end
        waitFor("综合风险参考分：100 / 100")
        back()
        waitFor("离婚决策评估记录")
        click("离婚决策评估记录")
        waitFor("删除记录")
        // Deletes the first record after confirming; both the list and the server then drop to
        // one.
        compose.onAllNodesWithText("删除记录")[0].performClick()
        click("删除")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("报告已生成").fetchSemanticsNodes().size == 1 }
        assertEquals(1, api("GET", "/api/assessment/sessions", ann).getJSONArray("items").length())
    }

    @Test
    fun invitationFromInboxThenBothAnswerAndJointReportArrives() {
        // The owner's mode 1 session invites bo and already has consent, screening and orientation
        // done.
        val id = preparedSession(ann, 1, "bo@example.com")
        // Switches the app to bo.
        signIn("bo@example.com", bo)
        click("消息")
        waitFor("双人评估邀请")
        click("查看邀请")
        waitFor("接受邀请")
        click("接受邀请")
        consentScreeningAndOrientation()
        answerAll(0)
        click("完成并保存报告")
        // bo finishes first, so the screen waits on the partner, who has answered 0 questions.
        waitFor("等待对方完成（对方已答 0 题）")

        // No navigation follows; the next wait checks that the screen refreshes by itself.
        complete(ann, id, 3) // the owner answers: the open report follows the session
        waitFor("双方均已完成")
        click("查看双方离婚危机与认知错位诊断")
        waitFor("联合分析只依据双方各自的自述，不代表任何一方的对错。")
        click("联系专业律师或调解员")
        // Robolectric records started activities, so the intent from the lawyer button can be
        // checked against the store's mediator URL.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(store().mediatorWebUrl(), opened.dataString)
    }

    @Test
    fun visibleQuestionsFollowTheirConditions() {
        // q builds a question with two options; dependsOn with showWhen forms one condition and
        // showIf the other.
        fun q(id: Int, dependsOn: Int? = null, showWhen: Set<Int> = emptySet(), showIf: List<AssessmentQuestionCondition> = emptyList()) =
            AssessmentQuestion(id, "d", "p$id", listOf("a", "b"), dependsOn, showWhen, showIf)
        val ids = { bank: List<AssessmentQuestion>, answers: Map<Int, Int> -> DivorceAssessmentEngine.visibleQuestions(bank, answers).map { it.id } }
        val chain = listOf(q(1), q(2, 1, setOf(1)), q(3, showIf = listOf(AssessmentQuestionCondition(2, setOf(0)))))
        // With no answers only question 1 shows. Question 1 answered 0 keeps 2 hidden, answered 1
        // shows it, and then 2 answered 0 shows 3.
        assertEquals(listOf(1), ids(chain, emptyMap()))
        assertEquals(listOf(1), ids(chain, mapOf(1 to 0)))
        assertEquals(listOf(1, 2), ids(chain, mapOf(1 to 1)))
        assertEquals(listOf(1, 2, 3), ids(chain, mapOf(1 to 1, 2 to 0)))
        // A source hidden again hides what hangs on it, even with a stored answer.
        assertEquals(listOf(1), ids(chain, mapOf(1 to 0, 2 to 0)))
        // Both kinds of condition must hold; a missing source or a cycle hides the question.
        val both = listOf(q(1), q(2), q(3, 1, setOf(1), listOf(AssessmentQuestionCondition(2, setOf(1)))))
        assertEquals(listOf(1, 2), ids(both, mapOf(1 to 1, 2 to 0)))
        assertEquals(listOf(1, 2, 3), ids(both, mapOf(1 to 1, 2 to 1)))
        // Question 2 depends on 9, which is not in the bank, so it stays hidden even though 9 has
        // an answer.
        assertEquals(listOf(1), ids(listOf(q(1), q(2, 9, setOf(0))), mapOf(9 to 0)))
        // Questions 1 and 2 depend on each other, so neither shows.
        assertEquals(emptyList<Int>(), ids(listOf(q(1, 2, setOf(0)), q(2, 1, setOf(0))), mapOf(1 to 0, 2 to 0)))
        // The local bank: question 13 follows question 4.
        assertFalse(13 in ids(DivorceAssessmentEngine.questions, mapOf(4 to 0)))
        assertTrue(13 in ids(DivorceAssessmentEngine.questions, mapOf(4 to 2)))
    }

    @Test
    fun parseAssessmentReportReadsTheStandInReport() {
        val questions = bank.associateBy { it.getInt("id") }
        // The owner's answers lean to high options and the partner's are all 0, so the two sides
        // differ.
        val owner = mapOf(1 to 3, 2 to 3, 3 to 3, 6 to 2, 7 to 2, 8 to 3, 9 to 1, 10 to 0, 11 to 3)
        val partner = mapOf(1 to 0, 2 to 0, 3 to 0, 6 to 0, 8 to 0, 9 to 0, 10 to 0, 11 to 0)
        val facts = mapOf("trigger" to "深夜不回家", "childNeeds" to "孩子想两边都能见到")
        val joint = jointReport(questions, owner, partner, 2)
        val result = parseAssessmentReport(assessmentReport(questions, owner, facts, mapOf("0" to "emotion"), 2, "GREEN", joint))
        assertTrue(result.scoreApplicable)
        assertTrue(result.score in 1..100)
        // direction holds exactly two lines.
        assertTrue(result.direction.lines().size == 2)
        assertEquals(listOf("深夜不回家"), result.causeChain.trigger)
        assertTrue(result.dimensions.first { it.title == "冲突与沟通" }.evidence.all { it.endsWith("争吵中有贬低、威胁或动手") || it.endsWith("越来越僵") })
        // Contributions must already be sorted from largest down.
        assertEquals(result.contributions.sortedByDescending { it.contribution }, result.contributions)
        assertTrue(result.additionalAdvice.getValue("你补充的事实（自述，待核实）").contains("让你开始考虑下一步的导火索：深夜不回家"))
        assertTrue(result.childAdvice.any { "孩子想两边都能见到" in it })
        assertTrue(result.weighting.all { it.endsWith("%") })
        // Version 2 puts the joint result in jointAnalysis and leaves jointScores empty.
        assertTrue(result.jointScores.isEmpty())
        val analysis = result.jointAnalysis!!
        assertEquals(joint.getInt("ownerScore"), analysis.ownerScore)
        // With these answers the largest mismatch score is 100.
        assertEquals(100, analysis.maxMismatchScore)
        assertEquals(setOf("relay", "mediator"), analysis.actionKeys)
        assertTrue(analysis.topicActions.isNotEmpty())

        // Version 1 shows the two scores as lines and has no joint analysis; a safety-first report has no score.
        val v1 = parseAssessmentReport(assessmentReport(questions, owner, emptyMap(), emptyMap(), 1, "GREEN", jointReport(questions, owner, partner, 1)))
        assertNull(v1.jointAnalysis)
        assertEquals(2, v1.jointScores.size)
        // A YES on Q_SAFE_001 yields a safety-first report with no score and no joint analysis.
        val safety = parseAssessmentReport(safetyReport(questions, owner, mapOf("Q_SAFE_001" to "YES"), 2))
        assertFalse(safety.scoreApplicable)
        assertTrue(safety.safetyPriority)
        assertNull(safety.jointAnalysis)
    }

    @Test
    fun preparationAndInvitationChecks() {
        // A non-owner invitee with consent, screening and full orientation done, GREEN risk, a
        // pending invite and a far-future expiry.
        val ready = BackendAssessmentSession("s", 1, "IN_PROGRESS", "", "", "", -1, 0, myConsentAccepted = true, mySafetyComplete = true,
            orientation = (0..3).associateWith { "balanced" }, isOwner = false, inviteStatus = "pending", riskLevel = "GREEN", expiresAt = "2999-01-01T00:00:00Z")
        assertTrue(assessmentPreparationComplete(ready))
        assertFalse(assessmentPreparationComplete(ready.copy(mySafetyComplete = false)))
        // Removing orientation key 3 makes preparation incomplete.
        assertFalse(assessmentPreparationComplete(ready.copy(orientation = ready.orientation - 3)))
        // An orientation map holding other fails the check.
        assertFalse(assessmentOrientationComplete(mapOf(0 to "emotion", 1 to "material", 2 to "balanced", 3 to "other")))
        // The owner, RED risk, a past expiry or an unparsable one each block proceeding; a past
        // expiry is allowed once the invite is accepted.
        assertTrue(assessmentInvitationCanProceed(ready))
        assertFalse(assessmentInvitationCanProceed(ready.copy(isOwner = true)))
        assertFalse(assessmentInvitationCanProceed(ready.copy(riskLevel = "RED")))
        assertFalse(assessmentInvitationCanProceed(ready.copy(expiresAt = "2000-01-01T00:00:00Z")))
        assertFalse(assessmentInvitationCanProceed(ready.copy(expiresAt = "soon")))
        assertTrue(assessmentInvitationCanProceed(ready.copy(expiresAt = "2000-01-01T00:00:00Z", inviteStatus = "accepted")))
    }
}
