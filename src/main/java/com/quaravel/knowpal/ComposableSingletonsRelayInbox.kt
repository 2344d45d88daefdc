/*
 * Provides the fixed Chinese labels for the relay inbox screens, each as a composable lambda that
 * renders a single Text. Values with a RowScope receiver match a Material3 Button's content slot,
 * while the plain composables match the shape of a dialog's title and text slots. As top-level
 * vals, each lambda is created once and shared by every caller.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val relayRetryEmailButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "重试邮件",
        )
    }

/**
 * Button label meaning "confirm retry email", the second step after relayRetryEmailButtonContent.
 */
internal val relayConfirmRetryEmailButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "确认重试邮件",
        )
    }

/**
 * Title asking "delete this relay message?", shown with relayDeleteDialogText,
 * relayConfirmDeleteButtonContent and relayCancelDeleteButtonContent.
 */
internal val relayDeleteDialogTitle: @Composable () -> Unit =
    {
        Text(
            text = "删除这条传话筒消息？",
        )
    }

internal val relayViewFullTextButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "查看全文",
        )
    }

/**
 * Title asking "confirm retry email?".
 */
internal val relayConfirmRetryEmailTitle: @Composable () -> Unit =
    {
        Text(
            text = "确认重试邮件？",
        )
    }

/**
 * Label meaning "refresh send status".
 */
internal val relayRefreshSendStatusButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "刷新发送状态",
        )
    }

/**
 * Dialog body: deleting removes the message only from the user's own list. Emails already sent and
 * in-site messages are not recalled, and the record can no longer be used to reply or view status.
 */
internal val relayDeleteDialogText: @Composable () -> Unit =
    {
        Text(
            text = "仅从你的消息列表删除；已经发出的邮件无法撤回，站内消息也不会撤回。删除后无法继续通过这条记录回复或查看状态。",
        )
    }

internal val relayBackToListButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "返回消息列表",
        )
    }

internal val relayReplyButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "回复对方",
        )
    }

internal val relayCancelButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "取消",
        )
    }

/**
 * Same label as relayReplyButtonContent but a separate value, so editing one leaves the other unchanged.
 */
internal val relayReplyDetailButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "回复对方",
        )
    }

internal val relayCloseButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "关闭",
        )
    }

/**
 * Same text as relayCancelButtonContent. Change both if the cancel wording changes.
 */
internal val relayCancelDeleteButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "取消",
        )
    }

internal val relayMarkReadButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "标记为已读",
        )
    }

/**
 * Label meaning "confirm delete".
 */
internal val relayConfirmDeleteButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "确认删除",
        )
    }

internal val relayReloadButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "重新加载",
        )
    }

/**
 * Label meaning "delete message".
 */
internal val relayDeleteButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "删除消息",
        )
    }
