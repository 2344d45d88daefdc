/*
 * Holds fixed Chinese captions as ready-made composable lambdas for a message-relay screen, so
 * callers pass them straight into Material3 slot parameters. Plain `() -> Unit` values fit slots
 * such as text-field labels or dialog titles. `RowScope` receivers fit button content.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a Kotlin object, each lambda is created once and the same instance is returned on every
 * access.
 */
object MessageRelaySingletons {
    val recipientMailboxLabel: @Composable () -> Unit = { Text("对方的邮箱") }
    /**
     * The caption tells the user that registered recipients get both an in-site message and an
     * email, while unregistered ones get email only.
     */
    val registrationStatusHint: @Composable () -> Unit = { Text("已注册：站内及邮件；未注册：仅邮件") }
    val hardToSayLabel: @Composable () -> Unit = { Text("那些难以说出口的话") }
    val factsLabel: @Composable () -> Unit = { Text("具体发生的事实（可选）") }
    val feelingsLabel: @Composable () -> Unit = { Text("自己的感受（可选）") }
    val needsLabel: @Composable () -> Unit = { Text("在意的需求（可选）") }
    val requestLabel: @Composable () -> Unit = { Text("想商量的请求（可选）") }
    val regenerateButton: @Composable RowScope.() -> Unit = { Text("重新生成几种说法") }
    val finalTextLabel: @Composable () -> Unit = { Text("最终发送的文字") }
    val copyVerifiedTextButton: @Composable RowScope.() -> Unit = { Text("复制已核对的文字") }
    val refreshSendStatusButton: @Composable RowScope.() -> Unit = { Text("刷新发送状态") }
    val retryEmailButton: @Composable RowScope.() -> Unit = { Text("重试邮件") }
    val specialSafetyTitle: @Composable () -> Unit = { Text("特别安全提示") }
    val changeToNewMessageButton: @Composable RowScope.() -> Unit = { Text("改为发送新消息") }
    val confirmCopyTextLabel: @Composable () -> Unit = { Text("确认复制以下文字") }
    val backToEditButton: @Composable RowScope.() -> Unit = { Text("返回修改") }
    val confirmCopyButton: @Composable RowScope.() -> Unit = { Text("确认复制") }
    val confirmRetryEmailLabel: @Composable () -> Unit = { Text("确认重试邮件？") }
    /**
     * Shows the same caption as `backToEditButton` but is a separate instance.
     */
    val backToEditDialogButton: @Composable RowScope.() -> Unit = { Text("返回修改") }
    /**
     * This wording only informs the user and does not perform the retry itself.
     */
    val retryWarningText: @Composable () -> Unit = { Text("仅重试这条记录中你已确认的邮件正文，站内消息不会重复发送。邮件服务器接受后，仍不代表对方已经阅读。") }
    val cancelButton: @Composable RowScope.() -> Unit = { Text("取消") }
    val closeButton: @Composable RowScope.() -> Unit = { Text("我知道了，关闭") }
}
