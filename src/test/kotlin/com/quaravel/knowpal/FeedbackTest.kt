/*
 * Tests for the per-use rating sheets shown after a chat, an assessment report and a delivered
 * relay, for the feedback history and its consent withdrawal, and for the product questionnaire
 * with its usage bonus. The rule setup matches the other screen tests: the backend first, then a
 * registered and stored session, then the activity. Results are read back from GET
 * /api/experience-feedback, where each item carries kind, recordId, score and researchState. Two
 * tests skip the UI: one calls submitExperience directly with fresh Compose states, and one checks
 * RelayDeliveryResult.feedbackTarget.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaravel.knowpal.stubs.questionBank
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FeedbackTest {
    @get:Rule(order = 0) val backendRule = StandInBackendRule()

    // Registers through the stand-in's HTTP API and stores the session the way sign-in does.
    @get:Rule(order = 1) val session = object : ExternalResource() {
        override fun before() {
            token = registerAndSignIn(EMAIL, "小安")
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private var token = ""

    /**
     * The items from the server's list of recorded ratings.
     */
    private fun experiences() = api("GET", "/api/experience-feedback", token).getJSONArray("items")

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Tries to scroll the node into view first; runCatching ignores the failure when the node has
     * no scrollable parent.
     */
    private fun click(text: String) = compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    private fun back() = compose.onNode(hasContentDescription("返回")).performClick()

    private fun openChatAndLeave() {
        click("情感空间")
        waitFor("转人工")
        back()
    }

    @Test
    fun leavingAChatRatesItWithTheReviewedSample() {
        click("情感空间")
        waitFor("转人工")
        compose.onNode(hasSetTextAction() and !hasAnyAncestor(isDialog())).performTextInput("最近总是吵架")
        click("发送")
        waitFor("我听到你说「最近总是吵架」", substring = true)
        // Waits until a conversation id is stored, so leaving the chat has a conversation to rate.
        compose.waitUntil(10_000) { compose.waitForIdle(); store().conversationId().isNotBlank() }
        back()
        waitFor("这次交流对你有帮助吗？")
        // Closing sends nothing and leaves the chat.
        click("关闭")
        waitFor("常见冲突场景")
        // Closing sends nothing, and the prompt returns on the next visit, because this chat was
        // never rated.
        assertEquals(0, experiences().length())

        openChatAndLeave()
        waitFor("这次交流对你有帮助吗？")
        click("8")
        click("愿意分享，帮助他人")
        waitFor("授权前核对脱敏样本")
        // The preview dialog shows the user's own message as the sample being authorised.
        assertTrue(compose.onAllNodes(hasText("最近总是吵架") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty())
        click("我已核对并授权")
        click("提交")
        waitFor("常见冲突场景")
        val entry = experiences().getJSONObject(0)
        // Each field is turned into a string, so the score 8 compares as "8" and recordId is
        // checked against the stored conversation id.
        assertEquals(listOf("chat", store().conversationId(), "8", "granted"), listOf("kind", "recordId", "score", "researchState").map { entry.get(it).toString() })

        // A rated chat is not asked about again.
        openChatAndLeave()
        waitFor("常见冲突场景")
        compose.onNodeWithText("这次交流对你有帮助吗？").assertDoesNotExist()
    }

    @Test
    fun leavingAnAssessmentReportRatesItWithoutConsent() {
        // Builds a completed assessment through the API alone: a session, then consent, six safety
        // answers (001 to 005 NO, 006 YES via the map plus), four orientation facts, and the
        // answer 1 for every question without dependsOn.
        val id = api("POST", "/api/assessment/sessions", token, JSONObject().put("mode", 0).put("inviteEmail", "").put("assessmentVersion", 2)).getString("id")
        api("POST", "/api/assessment/sessions/$id/consent", token, JSONObject().put("accepted", true))
        api("POST", "/api/assessment/sessions/$id/safety", token, JSONObject().put("answers", JSONObject((1..5).associate { "Q_SAFE_00$it" to "NO" } + ("Q_SAFE_006" to "YES"))))
        api("PUT", "/api/assessment/sessions/$id/facts", token, JSONObject().put("orientation", JSONObject((0..3).associate { "$it" to "balanced" })))
        val answers = JSONObject(questionBank(dual = true).filter { !it.has("dependsOn") }.associate { it.getInt("id").toString() to 1 })
        api("POST", "/api/assessment/sessions/$id/complete", token, JSONObject().put("assessmentVersion", 2).put("answers", answers))
        click("我的")
        click("离婚决策评估记录")
        waitFor("查看报告")
        click("查看报告")
        waitFor("综合风险参考分", substring = true)
        back()
        waitFor("这次评估数据对你有帮助吗？")
        click("3")
        // Declining consent needs no preview step and is saved as declined.
        click("不授权，仅留作个人报告记录")
        click("提交")
        waitGone("这次评估数据对你有帮助吗？")
        val entry = experiences().getJSONObject(0)
        assertEquals(listOf("assessment", id, "3", "declined"), listOf("kind", "recordId", "score", "researchState").map { entry.get(it).toString() })
    }

    @Test
    fun aDeliveredRelayOffersARatingThatCanBeClosed() {
        registerAccount("bo@example.com")
        click("传话筒")
        compose.onNode(hasSetTextAction() and hasText("对方邮箱")).performTextInput("bo@example.com")
        compose.onNode(hasSetTextAction() and hasText("原话或想保留的意思")).performTextInput("周末想一起去看看父母")
        click("生成 AI 转述")
        waitFor("温和表达")
        click("温和表达")
        click("我已检查内容符合原意，没有编造事实或替对方作决定。")
        click("确认回复文字")
        waitFor("确认发送")
        click("确认发送")
        waitFor("这次传话筒功能对你有帮助吗？")
        compose.onAllNodesWithText("关闭").onLast().performClick() // the sheet's, over the relay sheet's own
        waitGone("这次传话筒功能对你有帮助吗？")
        compose.onNodeWithText("发送状态").assertExists() // the relay sheet stays open
        // Closing the relay's rating sheet records nothing.
        assertEquals(0, experiences().length())
    }

    @Test
    fun feedbackHistoryWithdrawsAConsent() {
        val conversation = api("POST", "/api/conversations", token, JSONObject().put("title", "")).getString("id")
        api("POST", "/api/conversations/$conversation/messages", token, JSONObject().put("role", "user").put("text", "我们冷战三天了"))
        // A consented rating needs a preview token, so one is fetched for the conversation first.
        val preview = api("POST", "/api/experience-feedback/research-preview", token, JSONObject().put("kind", "chat").put("recordId", conversation)).getString("previewToken")
        api("POST", "/api/experience-feedback", token, JSONObject().put("kind", "chat").put("recordId", conversation).put("score", 9).put("researchConsent", true).put("researchPreviewToken", preview))
        click("我的")
        click("设置")
        click("按次反馈与授权")
        // The history shows the consented rating; withdrawing it changes the label and removes the
        // withdraw button.
        waitFor("情感空间 · 9 分 · 已授权预览样本")
        click("撤回授权信息")
        waitFor("情感空间 · 9 分 · 已撤回")
        compose.onNodeWithText("撤回授权信息").assertDoesNotExist()
        assertEquals("withdrawn", experiences().getJSONObject(0).getString("researchState"))
    }

    @Test
    fun productFeedbackIsSentAndItsBonusToasted() {
        click("我的")
        click("反馈与建议")
        waitFor("反馈收集问卷")
        // Each entry of feedbackQuestions destructures into its options, and the first option of
        // each is chosen.
        feedbackQuestions.values.forEach { (_, options) -> click(options.first()) }
        click("功能体验不够流畅")
        // The toast fades out on its own, so the clock moves a frame at a time until it shows.
        compose.mainClock.autoAdvance = false
        click("提交反馈")
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText("感谢你的反馈，已赠送 2000 AI 额度")).fetchSemanticsNodes().isNotEmpty() }
        // Restores the clock so later waits advance normally.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("反馈收集问卷").assertDoesNotExist()
        // 30_000 before (see the refusal test) plus the 2000 bonus gives 32_000.
        assertEquals(32_000, api("GET", "/api/usage/me", token).getInt("limit"))
    }

    @Test
    fun feedbackModalRefusesMissingAnswersAndOtherText() {
        click("我的")
        click("反馈与建议")
        waitFor("反馈收集问卷")
        click("提交反馈")
        // The checks run in order: required single-choice answers, then at least one problem, then
        // text for "其他".
        waitFor("请完成所有必答单选题")
        feedbackQuestions.values.forEach { (_, options) -> click(options.last()) }
        click("提交反馈")
        waitFor("请选择试用中遇到的问题；没有问题可选其他并说明")
        click("其他")
        click("提交反馈")
        waitFor("请补充其他问题")
        compose.onNodeWithText("反馈收集问卷").assertExists()
        // Refused submissions leave the limit at 30_000.
        assertEquals(30_000, api("GET", "/api/usage/me", token).getInt("limit"))
    }

    @Test
    fun consentWithoutAPreviewTokenNeverSends() {
        val conversation = api("POST", "/api/conversations", token, JSONObject().put("title", "")).getString("id")
        val target = ExperienceTarget(ExperienceKind.Chat, conversation)
        val targetState = mutableStateOf<ExperienceTarget?>(target)
        val saving = mutableStateOf(false)
        val error = mutableStateOf("")
        // Calls submitExperience on the UI thread with a null researchPreviewToken while consent
        // is true; the unnamed arguments are fresh states that only this call sees.
        compose.runOnIdle {
            submitExperience(
                BackendClient(store().backendUrl()), targetState, saving, mutableStateOf<String?>(token), mutableStateOf<ResearchPreview?>(null), error,
                mutableStateOf(emptyList()), mutableStateOf(false), mutableStateOf(""), mutableStateOf(false),
                mutableStateOf(AppScreen.Chat), mutableStateOf<String?>(null), mutableStateOf(false), mutableStateOf(""),
                score = 6, researchConsent = true, researchPreviewToken = null,
            )
        }
        // saving turning false marks the call as finished.
        compose.waitUntil(10_000) { compose.waitForIdle(); !saving.value }
        assertTrue(error.value.isNotBlank())
        // The target is kept, so the sheet would stay open, and no entry reaches the server.
        assertEquals(target, targetState.value)
        assertEquals(0, experiences().length())
    }

    @Test
    fun aRelayCountsForFeedbackOnceItReachedTheRecipient() {
        // A target exists only with a non-blank id and either platformStatus "delivered" or
        // emailStatus "sent"; both statuses pending, a blank id or a failed email give null.
        assertEquals(ExperienceTarget(ExperienceKind.Relay, "r1"), RelayDeliveryResult("r1", platformStatus = "delivered").feedbackTarget())
        assertEquals(ExperienceTarget(ExperienceKind.Relay, "r1"), RelayDeliveryResult("r1", emailStatus = "sent").feedbackTarget())
        assertEquals(null, RelayDeliveryResult("r1", platformStatus = "pending", emailStatus = "pending").feedbackTarget())
        assertEquals(null, RelayDeliveryResult("", platformStatus = "delivered").feedbackTarget())
        assertEquals(null, RelayDeliveryResult("r1", emailStatus = "failed").feedbackTarget())
    }

    private companion object {
        const val EMAIL = "feedback@example.com"
    }
}
