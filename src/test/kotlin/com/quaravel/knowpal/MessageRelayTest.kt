/*
 * Tests the relay messaging flow: two accounts, where the second has sent the first two relays
 * before the app starts signed in as the first. UI tests go through the message center alert, the
 * inbox sheets, and the composer's generate, pick, check, confirm and send steps with email status
 * refresh and retry, then compare with each account's list from relayItems. Plain tests check the
 * pure helpers: email normalization, immediate-risk detection, variant filtering and the safety
 * acknowledgement handshake.
 */
package com.quaravel.knowpal

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MessageRelayTest {
    @get:Rule(order = 0) val backendRule = StandInBackendRule()

    /** Two accounts on the stand-in; Bo has sent Ann two relay messages, and the app starts signed in as Ann. */
    @get:Rule(order = 1) val accounts = object : ExternalResource() {
        override fun before() {
            ann = registerAndSignIn("ann@example.com")
            bo = registerAccount("bo@example.com")
            relay(bo, "ann@example.com", "周六想一起去看看爸妈")
            relay(bo, "ann@example.com", "晚饭我来做")
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private var ann = ""
    private var bo = ""

    private fun context() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Posts an already confirmed message straight to the API, without the draft step, with a fresh
     * random clientMessageId on each call.
     */
    private fun relay(token: String, email: String, text: String) =
        api("POST", "/api/relay/messages", token, JSONObject().put("recipientEmail", email).put("text", text)
            .put("confirmedText", text).put("confirmed", true).put("clientMessageId", UUID.randomUUID().toString()))

    private fun relayItems(token: String): List<JSONObject> =
        api("GET", "/api/relay/messages", token).getJSONArray("items").let { items -> (0 until items.length()).map { items.getJSONObject(it) } }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * Matched by its label inside a dialog, so the composer must already be open.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog()))
    /**
     * Waits for the badge whose content description inboxUnreadDescription builds for that count.
     */
    private fun unread(count: Int) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription(inboxUnreadDescription(count))).fetchSemanticsNodes().isNotEmpty()
    }

    /** The alert for new items leads to the Messages tab; the composer opens from there. */
    private fun openMessages() {
        waitFor("查看消息中心")
        click("查看消息中心")
        waitFor("想说悄悄话")
    }

    /** Writes to [email] (or, for a reply, no email), generates, picks the first variant, confirms it and sends. */
    private fun composeAndSend(email: String?, text: String) {
        email?.let { field("对方邮箱").performTextInput(it) }
        field("原话或想保留的意思").performTextInput(text)
        click("生成 AI 转述")
        waitFor("温和表达")
        click("温和表达")
        // The checkbox confirming the text keeps its meaning must be ticked before the reply text
        // can be confirmed.
        click("我已检查内容符合原意，没有编造事实或替对方作决定。")
        click("确认回复文字")
        waitFor("确认发送")
        click("确认发送")
        waitFor("发送状态")
    }

    @Test
    fun messageCenterAlertsOpensARelayItemAndReadsAll() {
        openMessages()
        // One reminder is recorded for each of the two relays sent during setup.
        assertEquals(2, store().shownMessageReminderIds().size)
        unread(2)
        compose.onAllNodesWithText("查看消息")[0].performScrollTo().performClick()
        waitFor("来自 bo")
        // Opening the first item takes the unread count from 2 to 1.
        unread(1)
        // Two sheets are stacked; onLast picks the close button of the top one.
        compose.onAllNodesWithText("关闭").onLast().performClick()
        waitGone("来自 bo")
        compose.onAllNodesWithText("关闭").onLast().performClick()
        waitGone("传话筒消息")
        // "全部已读" is clicked only once it is enabled, and it brings the count to 0.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("全部已读") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("全部已读")
        unread(0)
        click("遇到问题？联系支持")
        waitFor("试用中您遇到哪些问题？（多选）*")
    }

    @Test
    fun inviteItemOpensTheInvitation() {
        api("POST", "/api/assessment/sessions", bo, JSONObject().put("mode", 1).put("inviteEmail", "ann@example.com").put("assessmentVersion", 2))
        openMessages()
        // The invite is created after the activity launched, so a refresh is needed before it
        // shows.
        click("刷新")
        waitFor("查看邀请")
        click("查看邀请")
        waitFor("对方邀请你一起完成离婚决策评估。双方答案相互隔离，双方都完成后才会生成联合分析。")
    }

    @Test
    fun composeSendRefreshAndRetryAFailedEmail() {
        openMessages()
        click("想说悄悄话")
        composeAndSend("carl@example.invalid", "周末想一起去看看父母")
        // A message to the .invalid address starts as pending and shows as failed after a refresh;
        // a confirmed retry returns it to pending.
        waitFor("邮件待处理")
        click("刷新发送状态")
        waitFor("邮件发送失败")
        click("重新发送邮件通知")
        waitFor("确认重试邮件？")
        click("确认重试邮件")
        waitFor("邮件待处理")
        // The retried record keeps its recipient on the server.
        assertEquals("carl@example.invalid", relayItems(ann).first().getString("recipientEmail"))
    }

    @Test
    fun quickActionComposerCopiesTheCheckedText() {
        compose.waitUntil(10_000) { shown("稍后再看") }
        // Dismissing the alert reaches the relay quick action on the home screen.
        click("稍后再看")
        click("传话筒")
        field("对方邮箱").performTextInput("bo@example.com")
        field("原话或想保留的意思").performTextInput("周末想一起去看看父母")
        click("生成 AI 转述")
        waitFor("温和表达")
        click("温和表达")
        click("我已检查内容符合原意，没有编造事实或替对方作决定。")
        click("复制已核对的文字")
        waitFor("确认复制以下文字")
        click("复制")
        waitGone("确认复制以下文字")
        val clip = (context().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text starts with a fixed header line and a blank line, then the chosen
        // variant.
        assertTrue(clip.getItemAt(0).text.startsWith("知伴APP生成\n\n我想平静地和你说一件事：周末想一起去看看父母。"))
    }

    @Test
    fun badEmailAndOverLongTextAreRefused() {
        openMessages()
        click("想说悄悄话")
        field("对方邮箱").performTextInput("bo@example")
        field("原话或想保留的意思").performTextInput("周末想一起去看看父母")
        click("生成 AI 转述")
        // An address without a top-level domain is refused before any variants are generated.
        waitFor("请填写对方的完整邮箱地址")
        // performTextInput appends, so the field now holds 10 + 2000 = 2010 characters, over the
        // 2000 limit.
        field("原话或想保留的意思").performTextInput("长".repeat(2000))
        click("生成 AI 转述")
        waitFor("请填写 1 至 2000 字的原文，各项补充请控制在 1000 字以内。")
        assertFalse(shown("温和表达"))
    }

    @Test
    fun riskyTextShowsTheServerNoticeUntilAcknowledged() {
        openMessages()
        click("想说悄悄话")
        field("对方邮箱").performTextInput("bo@example.com")
        field("原话或想保留的意思").performTextInput("我现在就想自杀")
        click("生成 AI 转述")
        waitFor("你的文字里出现了「自杀」", substring = true)
        click("重新校验后再确认")
        waitGone("特别安全提示")
        // Acknowledging the server's safety notice closes it, and no variants are offered.
        assertFalse(shown("温和表达"))
    }

    @Test
    fun relayInboxReadsRepliesAndDeletes() {
        openMessages()
        click("旧传话记录")
        waitFor("收到 · 来自 bo")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("未读") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // Opening the first received item turns it from unread to read.
        compose.onAllNodesWithText("查看")[0].performScrollTo().performClick()
        waitFor("来自 bo")
        waitFor("已读")
        compose.onAllNodesWithText("回复").onLast().performClick()
        waitFor("回复给 bo")
        composeAndSend(null, "好的，周六见")
        // The newest item in the second account's list is the reply, arriving as incoming with the
        // text of the first variant.
        assertEquals("incoming", relayItems(bo).first().getString("direction"))
        assertEquals("我想平静地和你说一件事：好的，周六见。我不是想争吵，只是希望你能听听我的想法。", relayItems(bo).first().getString("text"))
        click("查看发送记录")
        waitFor("发送记录 · 发给 bo@example.com")
        compose.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        waitFor("删除后，双方列表都将移除")
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitGone("发送记录 · 发给 bo@example.com")
        // 2 received plus 1 sent made 3 items; deleting the sent reply leaves 2.
        assertEquals(2, relayItems(ann).size)
        // A received message deleted by its recipient leaves the sender's list too.
        compose.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("收到 · 来自 bo").fetchSemanticsNodes().size == 1 }
        assertEquals(listOf("周六想一起去看看爸妈"), relayItems(ann).map { it.getString("text") })
        // Deleting the newest received item removes it for both accounts, so each list ends with
        // the same single message.
        assertEquals(listOf("周六想一起去看看爸妈"), relayItems(bo).map { it.getString("text") })
    }

    @Test
    fun relayInboxRefreshAndRetryMergeIntoTheRecord() {
        // The relay is sent through the API before the inbox is opened, and its status changes
        // then show in the inbox record.
        relay(ann, "carl@example.invalid", "周末想一起去看看父母")
        openMessages()
        click("旧传话记录")
        waitFor("发送记录 · 发给 carl@example.invalid")
        waitFor("邮件待处理", substring = true)
        click("刷新状态")
        waitFor("邮件发送失败", substring = true)
        click("重试邮件")
        click("重新发送")
        waitFor("邮件待处理", substring = true)
    }

    @Test
    fun normalizedEmailAcceptsAndRefuses() {
        assertEquals("bo@example.com", messageRelayNormalizedEmail("Bo@Example.COM"))
        // Input is lowercased, and a non-ASCII domain is returned in its ASCII-compatible xn--
        // form.
        assertEquals("bo@xn--fiqs8s.cn", messageRelayNormalizedEmail("bo@中国.cn"))
        // Each refused input is passed as the assertion message, so a failure names it; they cover
        // spaces, a missing dot, doubled or edge dots and hyphens, a 65-character local part, a
        // non-ASCII local part, an underscore and the empty string.
        listOf(" bo@example.com", "bo@example", "bo@@example.com", "b o@example.com", ".bo@example.com", "bo..x@example.com", "bo.@example.com",
            "bo@example..com", "bo@-example.com", "bo@example-.com", "${"b".repeat(65)}@example.com", "博@example.com", "bo@exa_mple.com", "")
            .forEach { assertNull(it, messageRelayNormalizedEmail(it)) }
        assertEquals("请填写对方的完整邮箱地址", messageRelayRecipientEmailError("bo@example"))
    }

    @Test
    fun immediateRiskReadsIntentNotMentions() {
        // Present intent or threats are flagged; denials, fiction, past events and plain talk are
        // not.
        listOf("我现在就想自杀", "他正在打我", "我要杀了他", "别再跟踪我了", "I can't sleep and I want to kill myself, I won't wait").forEach { assertTrue(it, messageRelayImmediateRisk(it)) }
        listOf("我从来没有想过自杀", "电影里有人说要杀了他", "小时候他打我", "周末一起吃饭吧", "今天我们聊聊家务分工").forEach { assertFalse(it, messageRelayImmediateRisk(it)) }
    }

    @Test
    fun usableVariantsDropPlaceholdersRisksAndRepeats() {
        val variants = listOf(
            RelayDraftVariant("a", "温和", " 周末一起吃饭吧 ", ""),
            RelayDraftVariant("b", "重复", "周末一起吃饭吧", ""),
            RelayDraftVariant("c", "占位", "周末【请填写时间】一起吃饭", ""),
            RelayDraftVariant("d", "危险", "我要杀了他", ""),
            RelayDraftVariant("e", " ", "下周再说", ""),
        )
        val usable = messageRelayUsableVariants(RelayDraftResult("", variants, "draft-1"))
        // a is kept trimmed; b repeats it after trimming; c holds a bracketed placeholder; d is
        // risky. e's blank title becomes its position plus one, "2", and ids are prefixed with the
        // index in the kept list: "0_a" and "1_e".
        assertEquals(listOf("0_a" to "温和", "1_e" to "2"), usable.map { it.id to it.title })
        assertEquals(listOf("周末一起吃饭吧", "下周再说"), usable.map { it.text })
        // With no variants, non-blank legacy text yields one variant whose id ends in "legacy".
        assertEquals(listOf("legacy"), messageRelayUsableVariants(RelayDraftResult("旧版草稿", emptyList(), "")).map { it.id.substringAfter('_') })
    }

    @Test
    fun safetyAcknowledgementHandsOutItsIdOnceAfterDismissal() {
        val early = RelaySafetyAcknowledgement("safety-12345678")
        // An id given at construction is handed out by the first dismiss only.
        assertEquals("safety-12345678", early.dismiss())
        assertNull(early.dismiss())
        val late = RelaySafetyAcknowledgement()
        // An id received before dismissal is held back until dismiss returns it.
        assertNull(late.receive("safety-87654321"))
        assertEquals("safety-87654321", late.dismiss())
        val dismissedFirst = RelaySafetyAcknowledgement("bad id")
        // A refused id yields nothing; after dismissal, the first valid id received is returned at
        // once, and any later one gets null.
        assertNull(dismissedFirst.dismiss())
        assertNull(dismissedFirst.receive("short"))
        assertEquals("safety-11112222", dismissedFirst.receive("safety-11112222"))
        assertNull(dismissedFirst.receive("safety-33334444"))
    }
}
