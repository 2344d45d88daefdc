/*
 * Covers MainActivity's first-run and sign-in flows under Robolectric, against the backend started
 * by StandInBackendRule: the agreement and onboarding, registration with the e-mailed code, login,
 * password reset, the guest trial and the four tabs. It also checks how KnowPalStore keeps the
 * session and the backend URL. The helpers pick fields inside or outside dialogs and scroll only
 * when a node lies in a scrollable container. restart() recreates the activity, so tests can see
 * what survives from stored state.
 */
package com.quaravel.knowpal

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val backendRule = StandInBackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * performScrollTo fails for a node that has no scrollable ancestor, so it is called only when
     * a matching node has one; onNodeWithText still needs the text to be unique.
     */
    private fun click(text: String) {
        val node = compose.onNodeWithText(text)
        if (compose.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) node.performScrollTo()
        node.performClick()
    }
    /**
     * inDialog true picks a label's field inside a dialog and false excludes dialog fields,
     * because the sign-in screen and the reset dialog share labels such as 邮箱.
     */
    private fun field(label: String, inDialog: Boolean = false): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label) and if (inDialog) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog()))
    private fun restart() = compose.activityRule.scenario.recreate()

    private fun acceptAgreement() {
        click("同意并继续")
        // 跳过 passes over the onboarding steps, and 登录知伴 marks the sign-in screen.
        click("跳过")
        waitFor("登录知伴")
    }

    private fun register(email: String, password: String = "secret1") {
        acceptAgreement()
        click("没有账号？去注册")
        field("昵称").performTextInput("小安")
        field("邮箱").performTextInput(email)
        field("密码").performTextInput(password)
        click("发送验证码")
        // Waits until the backend has issued a code for this address; the code is read from the
        // backend, not from any mailbox.
        compose.waitUntil(10_000) { backendRule.backend.lastCode(email) != null }
        field("验证码").performTextInput(backendRule.backend.lastCode(email)!!)
        click("注册")
        // 常见冲突场景 on the home tab marks a finished registration.
        waitFor("常见冲突场景")
    }

    @Test
    fun firstRunShowsAgreementAndOnboardingOnce() {
        // On first run the agreement screen shows the full privacy policy text.
        compose.onNodeWithText(KNOWPAL_PRIVACY_POLICY).assertExists()
        click("同意并继续")
        // Each 下一步 advances onboardingSteps by one; on the third step the button reads 开始使用.
        compose.onNodeWithText(onboardingSteps[0].title).assertExists()
        click("下一步")
        waitFor(onboardingSteps[1].title)
        click("下一步")
        waitFor(onboardingSteps[2].title)
        click("开始使用")
        waitFor("登录知伴")
        // Acceptance is stored, so after the restart sign-in comes up without the agreement.
        assertTrue(store().isAgreementAccepted())
        restart()
        waitFor("登录知伴")
        compose.onNodeWithText("同意并继续").assertDoesNotExist()
    }

    @Test
    fun registerWithEmailedCodeThenRestartGoesHome() {
        register("ann@example.com")
        compose.onNodeWithText("知伴 · 情感空间").assertExists() // the tutorial opens after registering
        assertTrue(store().hasSession())
        // The stored session lets a restart skip sign-in.
        restart()
        waitFor("常见冲突场景")
        compose.onNodeWithText("登录知伴").assertDoesNotExist()
    }

    @Test
    fun logInAgainAndWrongPasswordShowsBackendMessage() {
        register("ann@example.com")
        // Clearing only the stored session and restarting lands on sign-in, while the account
        // stays on the backend.
        store().clearSession()
        restart()
        waitFor("登录知伴")
        field("邮箱").performTextInput("ann@example.com")
        field("密码").performTextInput("wrong")
        click("登录")
        // The backend's error code is shown as it came, and the home screen must not appear.
        waitFor("INVALID_CREDENTIALS")
        compose.onNodeWithText("常见冲突场景").assertDoesNotExist()
        // performTextReplacement swaps out the wrong password instead of appending to it.
        field("密码").performTextReplacement("secret1")
        click("登录")
        waitFor("常见冲突场景")
        // The session is saved under the login that was used.
        assertEquals("ann@example.com", store().sessionIdentifier())
    }

    @Test
    fun emptyFieldsAndWrongCodeAreRefused() {
        acceptAgreement()
        // These checks run without waiting, so the messages come from local validation before any
        // request.
        click("登录")
        compose.onNodeWithText("请填写邮箱和密码").assertExists()
        click("没有账号？去注册")
        click("注册")
        compose.onNodeWithText("请填写完整的注册信息").assertExists()
        click("发送验证码")
        compose.onNodeWithText("请先填写邮箱").assertExists()
        field("昵称").performTextInput("小安")
        field("邮箱").performTextInput("bo@example.com")
        field("密码").performTextInput("secret1")
        // No code was ever sent to this address, so the backend refuses the guessed one and no
        // session is saved.
        field("验证码").performTextInput("000000")
        click("注册")
        waitFor("VERIFICATION_CODE_INVALID")
        assertFalse(store().hasSession())
    }

    @Test
    fun forgotPasswordResetsWithEmailedCode() {
        register("ann@example.com")
        store().clearSession()
        restart()
        waitFor("登录知伴")
        click("忘记密码")
        // Replacement overwrites whatever the dialog's field already holds.
        field("邮箱", inDialog = true).performTextReplacement("ann@example.com")
        // Scoped to the dialog, so the click cannot land on a button with the same text outside
        // it.
        compose.onNode(hasText("发送验证码") and hasAnyAncestor(isDialog())).performClick()
        waitFor("验证码已发送到邮箱")
        field("验证码", inDialog = true).performTextReplacement(backendRule.backend.lastCode("ann@example.com")!!)
        field("新密码", inDialog = true).performTextReplacement("newpass2")
        click("重置密码")
        // The reset is done once every dialog has closed; the new password must then work on the
        // sign-in screen.
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        field("邮箱").performTextInput("ann@example.com")
        field("密码").performTextInput("newpass2")
        click("登录")
        waitFor("常见冲突场景")
    }

    @Test
    fun guestTrialRepliesAndLeadsToSignIn() {
        acceptAgreement()
        click("先体验一下（无需注册）")
        compose.onNode(hasSetTextAction()).performTextInput("我们总是吵架")
        click("发送")
        // After one reply, the counter reads one of five turns.
        waitFor("已完成 1 / 5 轮")
        click("注册 / 登录")
        waitFor("登录知伴")
    }

    @Test
    fun fourTabsOpenTheirContent() {
        register("ann@example.com")
        // 开始使用 closes the tutorial that opens after registering, uncovering the home tab.
        click("开始使用") // closes the tutorial
        // quickActions, conflictChips, articles and profileMenu are the app's own lists, so these
        // checks follow whatever they contain.
        quickActions.forEach { compose.onNodeWithText(it.title).assertExists() }
        conflictChips.forEach { compose.onNodeWithText(it).assertExists() }
        click("情感知识")
        compose.onNodeWithText(articles[0].emoji + " " + articles[0].title).assertExists()
        click("我的")
        // The profile tab shows the signed-in address.
        compose.onNodeWithText("ann@example.com").assertExists()
        profileMenu.forEach { compose.onNodeWithText(it.title).assertExists() }
        compose.onNodeWithText("设置").assertExists()
        click("首页")
        compose.onNodeWithText("常见冲突场景").assertExists()
    }

    @Test
    fun tutorialQuestionnaireAndPrivacyModals() {
        register("ann@example.com")
        // The tutorial opened after registering shows this text before it is closed.
        compose.onNodeWithText("发现 · 知识内容").assertExists()
        click("开始使用")
        click("法律问卷")
        compose.onNodeWithText("子女抚养权评估").assertExists()
        click("我知道了")
        click("我的")
        click("隐私政策")
        // The privacy entry shows the same policy text as the agreement screen.
        compose.onNodeWithText(KNOWPAL_PRIVACY_POLICY).assertExists()
    }

    @Test
    fun sessionNeedsATokenAndBackendUrlFallsBack() {
        val store = store()
        // An identifier without a token does not count as a session.
        store.saveSession("ann@example.com")
        assertFalse(store.hasSession())
        store.saveSession("ann@example.com", "t1")
        assertTrue(store.hasSession())
        assertEquals("t1", store.sessionToken())
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("knowpal_store", Context.MODE_PRIVATE)
        // A blank setting falls back to the default URL.
        prefs.edit().putString("backend_url", " ").commit()
        assertEquals("https://knowpal.example", store.backendUrl())
        // A plain-http LAN address also falls back, while the other tests use the loopback http
        // URL that StandInBackendRule writes, so the store's check looks at more than the scheme.
        prefs.edit().putString("backend_url", "http://192.168.1.187:8080").commit()
        assertEquals("https://knowpal.example", store.backendUrl())
    }
}
