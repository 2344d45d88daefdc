@file:Suppress("ktlint:standard:property-naming")

package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each top-level val is built once, so every caller shares the same lambda instance.
 */
internal val lambda_1060548284: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "重试邮件",
        )
    }

internal val lambda_897674163: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "确认重试邮件",
        )
    }

internal val lambda_925052013: @Composable () -> Unit =
    {
        Text(
            text = "删除这条传话筒消息？",
        )
    }

internal val lambda_1144322323: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "查看全文",
        )
    }

internal val lambda_1179441420: @Composable () -> Unit =
    {
        Text(
            text = "确认重试邮件？",
        )
    }

internal val lambda_1596158959: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "刷新发送状态",
        )
    }

/**
 * Typed () -> Unit rather than RowScope, so it fits slots with no row receiver. It tells the user
 * that deleting only clears their own list and recalls neither a sent email nor an in-site
 * message.
 */
internal val lambda_1698093964: @Composable () -> Unit =
    {
        Text(
            text = "仅从你的消息列表删除；已经发出的邮件无法撤回，站内消息也不会撤回。删除后无法继续通过这条记录回复或查看状态。",
        )
    }

internal val lambda_1724454231: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "返回消息列表",
        )
    }

internal val lambda_1743198544: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "回复对方",
        )
    }

internal val lambda_1851209231: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "取消",
        )
    }

/**
 * Same label as lambda_1743198544 but a separate value, so editing one leaves the other unchanged.
 */
internal val lambda_1980042662: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "回复对方",
        )
    }

internal val lambda_2068758585: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "关闭",
        )
    }

/**
 * Same text as lambda_1851209231. Change both if the cancel wording changes.
 */
internal val lambda_2105598638: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "取消",
        )
    }

internal val lambda_553848998: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "标记为已读",
        )
    }

internal val lambda_643284756: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "确认删除",
        )
    }

internal val lambda_1596966619: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "重新加载",
        )
    }

internal val lambda_521486582: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "删除消息",
        )
    }
