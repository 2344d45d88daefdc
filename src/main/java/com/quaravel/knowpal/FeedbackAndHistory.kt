/*
 * Keeps hard-coded labels as composable lambdas. Each one only emits a Text and carries no state,
 * so any screen can reuse it.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val otherIssueLabel: @Composable () -> Unit = { Text("其他问题（必填）") }

internal val suggestionPlaceholder: @Composable () -> Unit = { Text("简短写下您的建议或感受（选答）") }

internal val confirmDeleteButtonLabel: @Composable RowScope.() -> Unit = { Text("确认删除") }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Unlike the button labels, it has no RowScope receiver, so it fits title or label slots that take
 * a plain composable.
 */
internal val deleteRecordDialogTitle: @Composable () -> Unit = { Text("删除这条评估记录？") }

internal val reloadButtonLabel: @Composable RowScope.() -> Unit = { Text("重新加载") }

internal val viewReportButtonLabel: @Composable RowScope.() -> Unit = { Text("查看分析报告") }

internal val deleteRecordButtonLabel: @Composable RowScope.() -> Unit = { Text("删除记录") }
