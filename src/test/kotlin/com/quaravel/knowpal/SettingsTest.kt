/*
 * Drives MainActivity's profile, settings, about and update screens end to end under Robolectric,
 * against the backend that StandInBackendRule starts in the same process, then checks both the
 * screen and what KnowPalStore kept. Each SettingsTest case creates a fresh account through the UI
 * with register(), reading the verification code straight from the backend, and most then open the
 * settings dialog, recognised by the text 新消息提醒. The helpers poll the semantics tree for up to ten
 * seconds because backend replies arrive asynchronously. SettingsUpdateTest gives its backend a
 * newer version, so the update prompt appears at launch.
 */
package com.quaravel.knowpal

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaravel.knowpal.stubs.StandInBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

private const val EMAIL = "ann@example.com"
private const val PASSWORD = "secret1"

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0) val backendRule = StandInBackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls every semantics node for up to 10 s; with substring true, a text that only contains
     * the argument also matches, which the echoed chat reply and the erase warning need.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * onNodeWithText fails unless exactly one node carries the text, so labels clicked here must
     * be unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * performScrollTo brings an entry of a scrollable list into view before the click.
     */
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches an editable node whose text equals label (a field's label counts as its text) and
     * that sits inside a dialog, so a same-named field outside the dialog is never picked.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog()))

    private fun register() {
        click("同意并继续")
        click("跳过")
        click("没有账号？去注册")
        compose.onNode(hasSetTextAction() and hasText("昵称")).performTextInput("小安")
        compose.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput(EMAIL)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput(PASSWORD)
        click("发送验证码")
        // A code exists only once the backend has handled the send-code request, so this waits
        // until lastCode stops being null before typing it.
        compose.waitUntil(10_000) { backendRule.backend.lastCode(EMAIL) != null }
        compose.onNode(hasSetTextAction() and hasText("验证码")).performTextInput(backendRule.backend.lastCode(EMAIL)!!)
        scrollClick("注册")
        // 开始使用 appears once registration succeeded and the tutorial opened; clicking it closes the
        // tutorial, and 我的 then switches to the profile tab.
        waitFor("开始使用")
        click("开始使用")
        click("我的")
    }

    private fun registerAndOpenSettings() {
        register()
        scrollClick("设置")
        // 新消息提醒 is the sign that the settings dialog is open.
        waitFor("新消息提醒")
    }

    @Test
    fun profileLoadsAndSavesEdits() {
        register()
        scrollClick("查看和编辑个人资料")
        // The header shows the registration name and EMAIL, and the test expects it unchanged
        // after reopening even though the nickname becomes 安安.
        waitFor("小安 · $EMAIL")
        // performTextInput appends, so the exact matches checked after reopening rely on every
        // field starting empty for a new account.
        field("手机号").performTextInput("13800000000")
        field("昵称").performTextInput("安安")
        field("头像").performTextInput("🌷")
        field("性别").performTextInput("女")
        field("出生日期（如 1990-01-31）").performTextInput("1990-01-31")
        click("保存资料")
        // The dialog closing after 保存资料 marks the save as finished before the dialog is reopened.
        waitGone("小安 · $EMAIL")
        scrollClick("查看和编辑个人资料")
        waitFor("小安 · $EMAIL")
        // Each saved value must come back exactly, which shows the form is filled from the stored
        // profile.
        listOf("13800000000", "安安", "🌷", "女", "1990-01-31").forEach { waitFor(it) }
    }

    @Test
    fun notificationsSwitchIsStored() {
        registerAndOpenSettings()
        // onNode requires a single toggleable in the dialog; it starts on, and one click must turn
        // it off both on screen and in the store.
        val switch = compose.onNode(isToggleable() and hasAnyAncestor(isDialog()))
        switch.assertIsOn().performClick()
        switch.assertIsOff()
        assertFalse(store().notificationsEnabled())
    }

    @Test
    fun researchConsentIsSavedAndDeclined() {
        registerAndOpenSettings()
        scrollClick("自愿授权案例研究")
        waitFor("聊天记录")
        // The first toggle of the consent form starts off for a new account; turning it on and
        // saving should set researchEnabled.
        compose.onAllNodes(isToggleable())[0].assertIsOff().performClick()
        click("保存授权")
        waitFor("新消息提醒") // back in settings
        assertTrue(store().researchEnabled())
        scrollClick("自愿授权案例研究")
        // Waits until both toggles are composed before reading the first, so the check does not
        // run against a form that is still loading.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(isToggleable())[0].assertIsOn() // loaded back from the backend
        // 不授权 must clear the consent that was just saved, and the store must follow.
        click("不授权")
        waitFor("新消息提醒")
        assertFalse(store().researchEnabled())
    }

    @Test
    fun logOutReturnsToSignIn() {
        registerAndOpenSettings()
        scrollClick("退出当前账号")
        waitFor("登录知伴")
        // Logging out must drop the stored session, not only show the sign-in screen.
        assertFalse(store().hasSession())
    }

    @Test
    fun clearLocalChatAndAiMemory() {
        registerAndOpenSettings()
        // Uses the same backend directly with the signed-in token to create a server conversation,
        // so the test can show that the clear removes it.
        val client = BackendClient(store().backendUrl())
        var records: List<ConversationRecord>? = null
        client.createConversation(store().sessionToken(), "旧对话") {
            store().saveConversationId(it.getOrThrow())
            client.loadConversationRecords(store().sessionToken()) { records = it.getOrThrow() }
        }
        // The client answers through callbacks; calling waitForIdle on each poll lets work queued
        // on the main thread run, and exactly one record must then exist.
        compose.waitUntil(10_000) { compose.waitForIdle(); records?.size == 1 }
        // Puts one message into the local chat so the clear has something to remove.
        store().saveChat(listOf(StoredChatMessage("你好", "user")))
        scrollClick("清除本地聊天和 AI 记忆")
        compose.waitUntil(10_000) { compose.waitForIdle(); store().loadChat().isEmpty() }
        records = null
        client.loadConversationRecords(store().sessionToken()) { records = it.getOrThrow() }
        // The server-side conversations must be gone as well, while the session stays.
        compose.waitUntil(10_000) { compose.waitForIdle(); records?.isEmpty() == true }
        assertTrue(store().hasSession())
        // The chat goes on in a new conversation.
        compose.activityRule.scenario.recreate()
        click("情感空间")
        waitFor("转人工")
        compose.onNode(hasSetTextAction()).performTextInput("还在吗")
        click("发送")
        waitFor("我听到你说「还在吗」", substring = true)
        compose.waitUntil(10_000) { compose.waitForIdle(); store().conversationId().isNotBlank() }
    }

    @Test
    fun clearThisAccountsData() {
        registerAndOpenSettings()
        store().saveChat(listOf(StoredChatMessage("你好", "user")))
        scrollClick("清除当前账号数据")
        waitFor("账号本身保留", substring = true)
        // The data clear needs the current password; the dialog closing shows the request
        // succeeded.
        field("当前密码").performTextInput(PASSWORD)
        click("永久删除")
        waitGone("当前密码")
        // Only data is removed: the local chat is empty but the session survives, unlike closing
        // the account.
        assertTrue(store().loadChat().isEmpty())
        assertTrue(store().hasSession())
    }

    @Test
    fun closeAccountSignsOutAndLoginNoLongerWorks() {
        registerAndOpenSettings()
        scrollClick("注销账号并删除数据")
        field("当前密码").performTextInput(PASSWORD)
        click("永久删除")
        waitFor("登录知伴")
        assertFalse(store().hasSession())
        compose.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput(EMAIL)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput(PASSWORD)
        click("登录")
        // The same credentials now fail, and the backend's error code is shown as it came.
        waitFor("INVALID_CREDENTIALS")
    }

    @Test
    fun wrongPasswordShowsBackendMessageAndEmptyOneCannotBeSent() {
        registerAndOpenSettings()
        scrollClick("注销账号并删除数据")
        // The confirm button stays disabled for both an empty and a blank password, so neither can
        // be sent.
        compose.onNodeWithText("永久删除").assertIsNotEnabled()
        field("当前密码").performTextInput("   ")
        compose.onNodeWithText("永久删除").assertIsNotEnabled()
        // Replacement swaps out the three spaces, where input would append to them.
        field("当前密码").performTextReplacement("wrong")
        click("永久删除")
        waitFor("INVALID_CREDENTIALS")
        // A refused password leaves the user signed in.
        assertTrue(store().hasSession())
    }

    @Test
    fun feedbackAndConsentEntryOpensItsHistory() {
        registerAndOpenSettings()
        scrollClick("按次反馈与授权")
        waitFor("返回设置")
    }

    @Test
    fun aboutShowsLatestVersion() {
        register()
        scrollClick("关于知伴")
        // With the backend's default latest version, the app is expected to count as up to date.
        waitFor("当前已是最新版本")
        click("知道了")
        waitGone("当前已是最新版本")
    }

    @Test
    fun aboutShowsErrorAndRetries() {
        register()
        // With the backend stopped, the version request fails, so the dialog offers 重试; retrying
        // fails again and the button stays.
        backendRule.backend.stop()
        scrollClick("关于知伴")
        waitFor("重试")
        click("重试")
        waitFor("重试")
        click("关闭")
        waitGone("重试")
    }
}

@RunWith(AndroidJUnit4::class)
class SettingsUpdateTest {
    /**
     * Version 9.9.9 with code 99 is meant to be newer than the installed app, so the check at
     * launch offers an update.
     */
    @get:Rule(order = 0) val backendRule = StandInBackendRule(StandInBackend(latestVersionName = "9.9.9", latestVersionCode = 99))
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun updateOnStartDownloadsAndHandsItToTheInstaller() {
        // No navigation is needed: the update prompt appears by itself at launch.
        waitFor("发现新版本")
        compose.onNodeWithText("立即升级").performClick()
        // Robolectric's ShadowActivity records the intents this activity starts.
        val app = shadowOf(compose.activity)
        // The download runs asynchronously, so this peeks, without consuming the intent, until the
        // install intent shows up.
        compose.waitUntil(10_000) { compose.waitForIdle(); app.peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off the queue for the checks below.
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is handed over through the app's FileProvider URI, and the viewer must get read
        // permission on it.
        assertEquals(BuildConfig.APPLICATION_ID + ".fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The download is kept under cacheDir/updates, named after the version name, and must hold
        // the bytes the backend served.
        val file = File(compose.activity.cacheDir, "updates/knowpal-9.9.9.apk")
        assertTrue(file.readText().startsWith("KnowPal stand-in package 9.9.9"))
        compose.onNodeWithText("发现新版本").assertDoesNotExist()
    }

    @Test
    fun laterPutsOffAnUpdateButNotAForcedOne() {
        waitFor("发现新版本")
        // 稍后 dismisses an optional update for now.
        compose.onNodeWithText("稍后").performClick()
        compose.onNodeWithText("发现新版本").assertDoesNotExist()
        // forceUpdate is a var on the running backend, so the next version check reports a forced
        // update without restarting the backend.
        backendRule.backend.forceUpdate = true
        // Recreating the activity repeats the launch check; the forced prompt must offer no 稍后.
        compose.activityRule.scenario.recreate()
        waitFor("该版本包含重要更新，需要升级后继续使用。")
        compose.onNodeWithText("稍后").assertDoesNotExist()
    }
}
