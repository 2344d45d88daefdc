/*
 * Keeps hard-coded labels as composable lambdas. Each one only emits a Text and carries no state,
 * so any screen can reuse it.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val otherIssueLabel: @Composable () -> Unit = { Text("其他问题（必填）") }

internal val suggestionPlaceholder: @Composable () -> Unit = { Text("简短写下您的建议或感受（选答）") }

internal val confirmDeleteButtonLabel: @Composable RowScope.() -> Unit = { Text("确认删除") }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val reloadButtonLabel: @Composable RowScope.() -> Unit = { Text("重新加载") }

internal val viewReportButtonLabel: @Composable RowScope.() -> Unit = { Text("查看分析报告") }

internal val deleteRecordButtonLabel: @Composable RowScope.() -> Unit = { Text("删除记录") }

/**
 * linkedMapOf keeps insertion order, so questions render in this order. The keys become the keys
 * of the submitted answers.
 */
val feedbackQuestions = linkedMapOf(
    "satisfaction" to ("您对知伴的整体满意度？" to listOf("非常满意", "比较满意", "一般", "不太满意", "非常不满意")),
    "intelligence" to ("您认为产品的应答、分析评估的智能程度如何？" to listOf(
        "智能程度很高，输出贴合我的实际情况",
        "智能程度尚可，大部分内容有参考价值",
        "一般，部分内容不够贴合",
        "智能程度偏低，参考意义小"
    )),
    "helpfulness" to ("使用产品后，是否帮助您梳理、解决婚姻情感相关困惑？" to listOf(
        "很好地帮我梳理了问题，收获很大",
        "有一定启发，部分内容有帮助",
        "帮助不大",
        "完全没有用"
    )),
    "launch" to ("您是否希望本平台正式上线？" to listOf(
        "非常希望，期待尽快上线",
        "希望，可以有需要的时候使用",
        "无所谓",
        "不希望"
    ))
)

val feedbackIssues = listOf(
    "评估分析结果深度不足",
    "情感调解的引导不够充分",
    "内容偏理论，缺少落地建议",
    "功能体验不够流畅",
    "其他"
)

@Composable
internal fun FeedbackModal(busy: Boolean, onClose: () -> Unit, onSubmit: (Map<String, String>, List<String>) -> Unit) {
    val answers = remember { mutableStateMapOf<String, String>() }
    val selectedIssues = remember { mutableStateListOf<String>() }
    var otherText by rememberSaveable { mutableStateOf("") }
    var suggestion by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    ModalSheet(
        title = "反馈收集问卷",
        onClose = onClose,
        primaryLabel = if (busy) "正在提交…" else "提交反馈",
        onPrimary = {
            if (!busy) {
                // Rules are checked in order and only the first failure is shown. Passing all of
                // them clears any earlier message.
                error = when {
                    feedbackQuestions.keys.any { answers[it].isNullOrBlank() } -> "请完成所有必答单选题"
                    selectedIssues.isEmpty() -> "请选择试用中遇到的问题；没有问题可选其他并说明"
                    selectedIssues.contains("其他") && otherText.isBlank() -> "请补充其他问题"
                    else -> ""
                }
                // The submitted map holds each question's answer plus "other" and "suggestion".
                // "other" is sent only while "其他" is ticked, so text typed and then unticked is
                // dropped.
                if (error.isEmpty()) onSubmit(answers.toMap() + mapOf("other" to if (selectedIssues.contains("其他")) otherText.trim() else "", "suggestion" to suggestion.trim()), selectedIssues.toList())
            }
        }
    ) {
        Text("您好！感谢参与知伴产品试用，本次问卷仅收集您的真实使用感受，数据仅用于产品迭代优化。")
        feedbackQuestions.forEach { (key, item) ->
            // 单选还是radio
            Text("${item.first} *", fontWeight = FontWeight.SemiBold)
            // The whole row and the radio button both set the answer, and both are disabled while
            // busy.
            item.second.forEach { option -> Row(Modifier.fillMaxWidth().clickable(enabled = !busy) { answers[key] = option }, verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = answers[key] == option, onClick = { answers[key] = option }, enabled = !busy); Text(option, Modifier.weight(1f)) } }
        }
        Text("试用中您遇到哪些问题？（多选）*", fontWeight = FontWeight.SemiBold)
        //多选用checkbox
        feedbackIssues.forEach { item -> val flip: () -> Unit = { if (selectedIssues.contains(item)) selectedIssues.remove(item) else selectedIssues.add(item) }; Row(Modifier.fillMaxWidth().clickable(enabled = !busy, onClick = flip), verticalAlignment = Alignment.CenterVertically) { Checkbox(selectedIssues.contains(item), { flip() }, enabled = !busy); Text(item, Modifier.weight(1f)) } }
        //输入框控件
        if (selectedIssues.contains("其他")) OutlinedTextField(otherText, { if (it.length <= 500) otherText = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("请详细补充…") })
        // An edit that would exceed the limit is rejected whole, not truncated. A long paste
        // leaves the field unchanged.
        OutlinedTextField(suggestion, { if (it.length <= 1000) suggestion = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("请输入您的具体优化建议（选填）") }, singleLine = true)
        Text("请勿填写密码、身份证号等敏感信息。")
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}

// 历史评估记录弹窗
@Composable
internal fun AssessmentHistoryModal(history: List<BackendAssessmentSession>, loading: Boolean, error: String, onClose: () -> Unit, onRetry: () -> Unit, onView: (String) -> Unit, onDelete: (String) -> Unit) {
    var confirmDelete by remember { mutableStateOf<BackendAssessmentSession?>(null) }
    // The pending item is cleared before onDelete, so the dialog closes whatever the delete does.
    confirmDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("删除这份评估记录？") },
            text = { Text(if (item.mode == 1) "这会删除双方关联的作答与联合报告，无法恢复。请先保存需要的内容。" else "这会删除本次作答与报告，无法恢复。") },
            confirmButton = { TextButton({ confirmDelete = null; onDelete(item.id) }) { Text("删除") } },
            dismissButton = { TextButton({ confirmDelete = null }) { Text("取消") } }
        )
    }
    ModalSheet("离婚决策评估记录", onClose, "关闭", onClose) {
        if (loading) { CircularProgressIndicator(); Text("正在加载记录…") }
        // An error still shows during a reload, but retry stays disabled until loading ends.
        if (error.isNotEmpty()) { Text(error, color = MaterialTheme.colorScheme.error); TextButton(onRetry, enabled = !loading) { Text("重试") } }
        else if (!loading && history.isEmpty()) Text("暂无评估记录，完成评估后可在这里查看报告。")
        history.forEach { item ->
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any mode other than 0 is labelled as a two-person assessment.
                Text(if (item.mode == 0) "单人离婚决策评估" else "双人离婚决策评估", fontWeight = FontWeight.SemiBold)
                // Replacing 'T' and keeping 19 characters turns an ISO-style timestamp into
                // "yyyy-MM-dd HH:mm:ss". Fractional seconds and zone are dropped.
                Text("创建时间：${item.createdAt.replace('T', ' ').take(19)}")
                // Any one of the three signals marks the report as ready.
                val isDone = item.completedAt.isNotBlank() || item.status == "COMPLETED" || item.result != null
                Text(if (isDone) "报告已生成" else "报告尚未生成 · 已答 ${item.answeredCount} 题")
                if (isDone) Button({ onView(item.id) }, enabled = !loading) { Text("查看报告") }
                // Delete is offered only to the owner or to an invitee who accepted.
                if (item.isOwner || item.inviteStatus == "accepted") TextButton({ confirmDelete = item }, enabled = !loading) { Text("删除记录") }
            } }
        }
    }
}
