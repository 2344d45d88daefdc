/*
 * Each label is a top-level composable lambda created once and reused. Values with a RowScope
 * receiver fit button content slots. Those without a receiver fit dialog title, field label and
 * placeholder slots.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed text contents used by the conversation history screen's dialogs and buttons.

internal val newConversationCancelButtonContent: @Composable RowScope.() -> Unit = { Text("取消") };

internal val newConversationTitle: @Composable () -> Unit = { Text("新建对话") };

internal val conversationNameLabel: @Composable () -> Unit = { Text("对话名称（选填）") };

internal val conversationNamePlaceholder: @Composable () -> Unit = { Text("例如：商量家务分工") };

internal val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = { Text("确认删除") };

/**
 * Shows the same text as newConversationCancelButtonContent but is a separate value for the delete
 * confirmation dialog.
 */
internal val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = { Text("取消") };

internal val deleteRecordDialogTitle: @Composable () -> Unit = { Text("删除这条调解记录？") };

internal val reloadButtonContent: @Composable RowScope.() -> Unit = { Text("重新加载") };

internal val viewFullRecordButtonContent: @Composable RowScope.() -> Unit = { Text("查看完整记录") };

internal val deleteRecordButtonContent: @Composable RowScope.() -> Unit = { Text("删除记录") };

internal val backToRecordListButtonContent: @Composable RowScope.() -> Unit = { Text("返回记录列表") };

/**
 * Same text as deleteRecordButtonContent, kept as a separate value for the record detail view.
 */
internal val deleteRecordDetailButtonContent: @Composable RowScope.() -> Unit = { Text("删除记录") };
