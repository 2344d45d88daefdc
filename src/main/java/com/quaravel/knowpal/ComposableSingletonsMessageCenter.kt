/*
 * Keeps fixed text labels as composable lambdas in a singleton object, so each lambda is created
 * once and the same instance is handed to every slot that uses it.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Shared composable button and label contents used by the message center screen.
 */
object ComposableSingletonsMessageCenter {

    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, so these labels
     * can be passed straight in as button content.
     */
    internal val `lambda$90334633`: @Composable RowScope.() -> Unit = {
        Text("\u5237\u65b0")
    }

    internal val `lambda$2108673747`: @Composable RowScope.() -> Unit = {
        Text("\u5199\u4e00\u5c01\u4f20\u8bdd")
    }

    internal val `lambda$1987844565`: @Composable RowScope.() -> Unit = {
        Text("\u4f20\u8bdd\u7b52\u8bb0\u5f55")
    }

    /**
     * This one has no receiver, unlike the RowScope labels, so it fits only slots typed as a plain
     * composable lambda.
     */
    internal val `lambda$-443608233`: @Composable () -> Unit = {
        Text("\u5168\u90e8")
    }

    /**
     * The explicit 12.sp overrides the font size the surrounding text style would otherwise apply.
     */
    internal val `lambda$1302330593`: @Composable RowScope.() -> Unit = {
        Text("\u5168\u90e8\u5df2\u8bfb", fontSize = 12.sp)
    }

    internal val `lambda$2029359778`: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u8bd5")
    }

    internal val `lambda$-1160292952`: @Composable RowScope.() -> Unit = {
        Text("\u67e5\u770b\u5168\u90e8\u6d88\u606f")
    }

    internal val `lambda$-263866107`: @Composable RowScope.() -> Unit = {
        Text("\u8054\u7cfb\u652f\u6301\u4e0e\u53cd\u9988")
    }

    internal val `lambda$622983468`: @Composable RowScope.() -> Unit = {
        Text("\u67e5\u770b\u8be6\u60c5")
    }

    internal val `lambda$-1500728283`: @Composable RowScope.() -> Unit = {
        Text("\u67e5\u770b\u6d88\u606f")
    }

    internal val `lambda$-1833371421`: @Composable RowScope.() -> Unit = {
        Text("\u7a0d\u540e")
    }

    /**
     * This label also has no receiver, so it cannot be passed where a RowScope content lambda is
     * expected.
     */
    internal val `lambda$604104766`: @Composable () -> Unit = {
        Text("\u6709\u65b0\u6d88\u606f")
    }
}
