package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quaravel.knowpal.ui.theme.textSecondary

// Button contents shared by the app update dialogs.
object ComposableSingletonsAppUpdateComponents {

    /**
     * Held in object vals, so each lambda is created once and reused across recompositions. The
     * RowScope receiver matches a button's content slot.
     */
    internal val `lambda$1537925835`: @Composable RowScope.() -> Unit = {
        Text("立即升级")
    }

    /**
     * Same "立即升级" label as lambda$1537925835, kept as a separate instance.
     */
    internal val `lambda$_2097958619`: @Composable RowScope.() -> Unit =
        {
            Text(
                "立即升级",
            )
        }

    internal val `lambda$1447018784`: @Composable RowScope.() -> Unit =
        {
            Text("知道了")
        }

    /**
     * Dismissive labels use textSecondary so they read weaker than the default-coloured primary
     * actions.
     */
    internal val `lambda$_1205917597`: @Composable RowScope.() -> Unit = {
        Text(
            "稍后再说",
            color = textSecondary,
        )
    }

    internal val `lambda$_95647290`: @Composable RowScope.() -> Unit =
        {
            Text("重试")
        }

    internal val `lambda$1157064083`: @Composable RowScope.() -> Unit =
        {
            Text(
                "关闭",
                color = textSecondary,
            )
        }

    internal val `lambda$282954773`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消下载",
            color = textSecondary,
        )
    }

    internal val `lambda$1684575885`: @Composable RowScope.() -> Unit =
        {
            Text(
                "以后再说",
                color = textSecondary,
            )
        }
}
