/*
 * UI tests for the chat screen of MainActivity, driven through Compose semantics and checked
 * against both the app's local store (store()) and the backend's HTTP API (api()). The three rules
 * run in order: the backend comes up, the session rule registers an account and keeps its token,
 * then the activity launches already signed in. The helpers wrap the common paths: openChat enters
 * the chat, send types a message, and replied blocks until the echoed AI reply is shown and stored
 * with an id. After a UI action, most tests read the conversation back through the API and compare
 * its fields.
 */
package com.quaravel.knowpal

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatTest {
    /**
     * Order 0 makes this the outermost rule, so its setup runs before the session rule registers
     * against it and before the activity starts.
     */
    @get:Rule(order = 0) val backendRule = StandInBackendRule()

    // Registers through the stand-in's HTTP API and stores the session the way sign-in does.
    @get:Rule(order = 1) val session = object : ExternalResource() {
        override fun before() {
            token = registerAndSignIn(EMAIL, "小安")
        }
    }
    /**
     * Order 2 launches MainActivity only after the session is stored, so the app opens signed in.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Empty until the session rule's before() runs; every api(...) call in the tests passes it.
     */
    private var token = ""

    /**
     * Defaults to the id the app currently has stored, so a call made right after a UI action
     * reads whichever conversation the app is using; pass an id to pin one.
     */
    private fun conversation(id: String = store().conversationId()) = api("GET", "/api/conversations/$id", token)
    /**
     * Matches on either text or id, so a message can be found by its visible text or by an id
     * taken from the stored chat; first throws NoSuchElementException when nothing matches, which
     * fails the test.
     */
    private fun serverMessage(text: String) = conversation().getJSONArray("messages").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }.first { it.getString("text") == text || it.optString("id") == text }
    }

    /**
     * Polls the semantics tree for up to 10 seconds; waitUntil throws a timeout exception if the
     * text never appears.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matching is always by substring, so a node that merely contains the text keeps the wait
     * going.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Text fields inside dialogs are excluded, so this still finds the chat input while a dialog
     * is open; onNode fails if more than one node matches.
     */
    private fun input(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and !hasAnyAncestor(isDialog()))
    private fun longPress(text: String) {
        // Scrolls the chat list until the message is on screen before the long press is sent.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performTouchInput { longClick() }
    }
    private fun menu(text: String, item: String) {
        longPress(text)
        click(item)
    }
    private fun tap(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        click(text)
    }
    // Quick replies sit in their own horizontal scroller, so the chat is scrolled to that row.
    private fun quickReply(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasScrollAction() and hasAnyDescendant(hasText(text)))
        click(text)
        replied(text)
    }
    // Leaving a chat offers to rate it (issue 8); closing that sheet goes home.
    private fun leaveChat() {
        compose.onNode(hasContentDescription("返回")).performClick()
        click("关闭")
        waitFor("我的")
    }

    /**
     * The transfer pill labelled "转人工" appearing marks the chat as loaded.
     */
    private fun openChat() {
        click("情感空间")
        waitFor("转人工")
    }

    private fun send(text: String) {
        input().performTextInput(text)
        click("发送")
        replied(text)
    }
    // A reply is done once it is stored with its id; until then the chat takes no new message.
    private fun replied(text: String) {
        waitFor("我听到你说「$text」", substring = true)
        // waitForIdle runs on each poll so recomposition and store writes settle; the reply counts
        // as done only when the last stored message is an Ai message with a non-blank id.
        compose.waitUntil(10_000) { compose.waitForIdle(); store().loadChat().last().let { it.role == MessageRole.Ai.name && it.id.isNotBlank() } }
    }

    @Test
    fun chatStreamsRepliesQuotesAndSurvivesRestart() {
        openChat()
        send("最近总是吵架")
        // The tag line under the first reply is checked straight after the send.
        compose.onNodeWithText("争吵冲突 · 情绪线索").assertExists()
        menu("最近总是吵架", "引用")
        compose.onNodeWithText("引用：最近总是吵架").assertExists()
        input().performTextInput("他不听")
        click("发送")
        waitFor("你提到之前那句「最近总是吵架」", substring = true)
        // The quoted text and the user's new text both show up in the reply before it is stored.
        replied("他不听")
        // A quick reply is sent on its own, even while a quote is chosen.
        menu("最近总是吵架", "引用")
        quickReply("🗣 如何沟通")
        val id = store().conversationId()
        // The newest item on the backend's list must be the conversation the app has stored.
        assertEquals(api("GET", "/api/conversations", token).getJSONArray("items").getJSONObject(0).getString("id"), id)
        // Three user messages, each followed by one AI reply: 3 × 2 = 6 messages on the server.
        assertEquals(6, conversation(id).getJSONArray("messages").length())
        // An empty quoteText shows that the quote chosen just before the quick reply was not
        // attached to it.
        assertEquals("", serverMessage("🗣 如何沟通").getString("quoteText"))
        assertEquals("最近总是吵架", serverMessage("他不听").getString("quoteText"))

        // recreate rebuilds the activity, so whatever shows afterwards comes from the store and
        // the backend, not from in-memory state.
        compose.activityRule.scenario.recreate()
        openChat()
        // Tags exist only in the stored chat, not on the backend.
        waitFor("我听到你说「🗣 如何沟通」", substring = true)
        waitFor("情绪倾诉 · 情绪线索")
        // Reopening resumes the same conversation rather than starting a new one.
        assertEquals(id, store().conversationId())
    }

    @Test
    fun messageMenuCopiesSelectsRatesRetractsAndDeletes() {
        openChat()
        send("我们冷战三天了")
        // The last stored message is the AI reply to the message just sent.
        val reply = store().loadChat().last()
        menu(reply.text, "复制")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // Reads the real system clipboard to check that the copy menu item wrote the reply text.
        assertEquals(reply.text, clipboard.primaryClip!!.getItemAt(0).text.toString())
        menu(reply.text, "选择文本")
        // "选择文本" shows the text inside a dialog, which "完成" then closes.
        compose.onNode(hasText(reply.text) and hasAnyAncestor(isDialog())).assertExists()
        click("完成")
        tap("👍")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("👍") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // The rating is looked up on the server by the reply's stored id.
        assertEquals("up", serverMessage(reply.id).getString("feedback"))
        menu("我们冷战三天了", "撤回")
        waitFor("消息已撤回")
        // Retracting the user's message sets the retracted flag both in the stored chat and on the
        // server.
        assertTrue(serverMessage(store().loadChat().first { it.retracted }.id).getBoolean("retracted"))
        menu(reply.text, "删除")
        waitGone(reply.text)
        // The reply disappears from the UI, yet serverMessage still finds it, now marked
        // deletedForUser.
        assertTrue(serverMessage(reply.id).getBoolean("deletedForUser"))
    }

    @Test
    fun conversationRecordsContinueDeleteAndStartNew() {
        openChat()
        send("第一段对话")
        val first = store().conversationId()
        click("新建对话")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("家务分工")
        click("创建对话")
        waitGone("第一段对话")
        // Creating a named conversation switches the stored id and clears the earlier messages
        // from view.
        val second = store().conversationId()
        leaveChat()
        click("我的")
        click("情感空间记录")
        waitFor("家务分工")
        click("第一段对话")
        click("继续这次调解")
        waitFor("我听到你说「第一段对话」", substring = true)
        // Continuing a record from the history restores the first conversation's id.
        assertEquals(first, store().conversationId())

        leaveChat()
        click("情感空间记录")
        waitFor("家务分工")
        click("家务分工")
        click("删除")
        click("永久删除")
        waitGone("家务分工")
        // After a permanent delete, the backend answers 404 for the second conversation.
        assertEquals(404, conversation(second).getInt("httpStatus"))

        compose.onNode(hasText("新建对话") and hasAnyAncestor(isDialog())).performClick()
        // The label "对话名称" narrows the match to the name field of the dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()) and hasText("对话名称")).performTextInput("商量家务")
        click("创建对话")
        waitFor(WELCOME, substring = true)
        // The title typed in the dialog is saved on the server.
        assertEquals("商量家务", conversation().getString("title"))
    }

    @Test
    fun transferWaitsInQueueSendsAndCancels() {
        click("人工专家")
        click("确认转接")
        // The queue position reads 0 because no one else is waiting.
        waitFor("等待人工调解，前方排队 0 人")
        val id = store().conversationId()
        assertEquals("waiting", conversation(id).getString("status"))
        input().performTextInput("我需要有人帮忙")
        click("发送")
        waitFor("我需要有人帮忙")
        // A message sent while waiting is stored with the user role.
        assertEquals("user", serverMessage("我需要有人帮忙").getString("role"))
        click("取消")
        waitFor("转人工")
        // Cancelling puts the conversation back to the ai status.
        assertEquals("ai", conversation(id).getString("status"))
        // Another user now waits; the chat's pill asks through the same dialog.
        api("POST", "/api/transfer", registerAccount("other@example.com"), JSONObject().put("reason", "想找人聊聊"))
        click("转人工")
        click("确认转接")
        waitFor("等待人工调解，前方排队 1 人")
        assertEquals(id, store().conversationId())
    }

    @Test
    fun mediatorTakesAndEndsTheConversationThenClosedActions() {
        click("人工专家")
        click("确认转接")
        waitFor("等待人工调解，前方排队 0 人")
        val id = store().conversationId()
        backendRule.backend.mediatorWrites(id, "你好，我是调解员")
        waitFor("你好，我是调解员")
        compose.onNodeWithText("人工调解员").assertExists()
        waitFor("人工调解中", substring = true)
        // Once the mediator writes, the waiting banner is replaced by the in-progress one.
        compose.onNodeWithText("等待人工调解", substring = true).assertDoesNotExist()
        backendRule.backend.mediatorEnds(id, "双方约定先各自冷静一周")
        waitFor("双方约定先各自冷静一周")
        waitFor("会话已结束", substring = true)
        click("查看本次记录")
        // The record counts 2 messages: the mediator's greeting and its closing note, because the
        // user sent nothing in this flow.
        waitFor("会话已结束 · 2 条消息")
        compose.onNode(hasText("关闭") and hasAnyAncestor(isDialog())).performClick()
        click("再次申请人工")
        click("确认转接")
        waitFor("等待人工调解，前方排队 0 人")
        // Applying again puts the same conversation back to waiting.
        assertEquals("waiting", conversation(id).getString("status"))
        backendRule.backend.mediatorEnds(id, "已结束")
        waitFor("继续 AI 对话")
        click("继续 AI 对话")
        waitFor("转人工")
        send("谢谢调解员")
        val next = store().conversationId()
        // Sending after "继续 AI 对话" starts a new conversation, whose status is ai.
        assertTrue(next != id)
        assertEquals("ai", conversation(next).getString("status"))
    }

    @Test
    fun replyOffersQuickRepliesOfItsScene() {
        openChat()
        send("我们总是冷战")
        quickReply("我想好好说话")
        quickReply("我很累") // a reply of another scene, with chips of its own
    }

    @Test
    fun emptyMessageIsNotSentAndSeedCanOnlyBeQuotedCopiedOrSelected() {
        openChat()
        // A message of only spaces is not sent, so no conversation is created and the server's
        // list stays at 0 items.
        input().performTextInput("   ")
        click("发送")
        compose.waitForIdle()
        assertEquals(0, api("GET", "/api/conversations", token).getJSONArray("items").length())
        // chatSeed[1] is a seeded message; its menu offers quote, copy and select, but neither
        // delete nor retract.
        longPress(chatSeed[1].text)
        listOf("引用", "复制", "选择文本").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("删除").assertDoesNotExist()
        compose.onNodeWithText("撤回").assertDoesNotExist()
    }

    @Test
    fun checkInShowsWelcomeAfterSixHoursAway() {
        // Marks the chat as last opened 7 hours ago, which is past the six-hour mark, so entering
        // adds the welcome.
        store().markChatOpened(System.currentTimeMillis() - 7 * 60 * 60 * 1000L)
        openChat()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(WELCOME, substring = true))
        compose.activityRule.scenario.recreate()
        openChat()
        // The previous open was moments ago, so no welcome is added; performScrollToNode throws
        // when nothing matches, and runCatching turns that into a failure result.
        assertTrue(runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(WELCOME, substring = true)) }.isFailure)
    }

    @Test
    fun riskyReplyArrivesByReplaceAndOffersTransfer() {
        openChat()
        input().performTextInput("他威胁我")
        click("发送")
        // The risky message brings up the transfer dialog together with the safety reply.
        waitFor("确定转接人工调解吗？")
        waitFor("你说「他威胁我」，这听起来已经涉及人身安全", substring = true)
        click("暂不转接")
        // Declining leaves the conversation on the ai status.
        assertEquals("ai", conversation().getString("status"))
    }

    @Test
    fun newConversationTitleChecks() {
        openChat()
        click("新建对话")
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextInput("长".repeat(65))
        // 65 characters is one over the limit, so the error shows and the create button is
        // disabled.
        compose.onNodeWithText("请输入不超过64字符的单行名称").assertExists()
        compose.onNodeWithText("创建对话").assertIsNotEnabled()
        field.performTextClearance()
        // Emoji count as one character each.
        field.performTextInput("😀".repeat(64))
        // "😀".repeat(64) has a String length of 128 in Kotlin, yet the counter reads 64 / 64, so
        // the counting is by character rather than by UTF-16 unit.
        compose.onNodeWithText("64 / 64").assertExists()
        compose.onNodeWithText("创建对话").assertIsEnabled()
        field.performTextClearance()
        field.performTextInput("长".repeat(64))
        click("创建对话")
        waitFor(WELCOME, substring = true)
        assertEquals("长".repeat(64), conversation().getString("title"))
    }

    private companion object {
        const val EMAIL = "chat@example.com"
        const val WELCOME = "欢迎进入情感空间"
    }
}
