/*
 * Supplies fixed-text composable lambdas. The RowScope receiver on the button labels matches the
 * content slot of Material 3 buttons, so each one can be passed in directly.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

internal val confirmAuthorizeButtonLabel: @Composable RowScope.() -> Unit = { Text("已核对，愿意授权") }

internal val backButtonLabel: @Composable RowScope.() -> Unit = { Text("返回") }

/**
 * Has no RowScope receiver, so it fits a plain slot such as a dialog title.
 */
internal val confirmSampleTitle: @Composable () -> Unit = { Text("确认本次去标识样本") }

internal val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("重试") }

internal val revokeAuthorizationButtonLabel: @Composable RowScope.() -> Unit = { Text("撤回本次授权") }
