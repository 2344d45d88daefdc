/*
 * Holds fixed composable lambdas that fill the RowScope content slot of buttons in the app update
 * dialogs, each drawing one Text label. Each is a val in an object, so each lambda is built once
 * and the same instance is passed on every recomposition. They keep no state and need no call
 * order, so a button just takes one as its content.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quaravel.knowpal.ui.theme.textSecondary

// Button contents shared by the app update dialogs.
object ComposableSingletonsAppUpdateComponents {

    internal val aboutUpgradeButtonContent: @Composable RowScope.() -> Unit = {
        Text("立即升级")
    }

    /**
     * Same "立即升级" label as aboutUpgradeButtonContent, kept as a separate instance.
     */
    internal val overlayUpgradeButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                "立即升级",
            )
        }

    internal val gotItButtonContent: @Composable RowScope.() -> Unit =
        {
            Text("知道了")
        }

    /**
     * The dismissing labels (this one, close, cancel download and later) pass textSecondary, while
     * the upgrade, got-it and retry labels keep the default Text color.
     */
    internal val notNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "稍后再说",
            color = textSecondary,
        )
    }

    internal val retryButtonContent: @Composable RowScope.() -> Unit =
        {
            Text("重试")
        }

    internal val closeButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                "关闭",
                color = textSecondary,
            )
        }

    internal val cancelDownloadButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消下载",
            color = textSecondary,
        )
    }

    internal val laterButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                "以后再说",
                color = textSecondary,
            )
        }
}
