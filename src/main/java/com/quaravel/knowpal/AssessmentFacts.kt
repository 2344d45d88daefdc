/*
 * Shows an optional sheet of free-text assessment facts, with one text field per entry of the
 * ordered label map. Field values are read from the caller's facts map, and each accepted edit is
 * sent back through onChange with its key, so the caller owns the state. Saving and closing go
 * through ModalSheet, and both input and saving are locked while busy.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * linkedMapOf keeps insertion order, so the fields render in this order. Its keys are the ones
 * used in facts and passed to onChange.
 */
val assessmentFactLabels = linkedMapOf(
    "reason" to "这次评估最想解决的问题",
    "trigger" to "让你开始考虑下一步的导火索",
    "recentConflict" to "最近一次具体冲突及双方反应",
    "income" to "双方收入、支出与经济支持概况（可填约数）",
    "housing" to "继续相处或分开后的居住安排",
    "careRoutine" to "子女日常照护分工及可调整的时间",
    "childNeeds" to "子女的想法、情绪及稳定生活需要",
    "childContact" to "希望讨论的探望和联系安排",
    "childSupport" to "子女每月费用：希望对方承担、自己可承担的约数",
    "separationConcerns" to "分开时最担心的现实问题",
    "repairChange" to "继续相处需要改变什么及观察期限",
    "faultContext" to "你自己的关系问题或需要承担的责任",
    "maxCompromise" to "能够接受或不能接受的协商范围"
)

@Composable
fun AssessmentFactsModal(
    facts: Map<String, String>,
    showChildFields: Boolean,
    busy: Boolean,
    onChange: (String, String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit
) = ModalSheet(
    "补充具体情况（选填）",
    onClose,
    if (busy) "正在保存…" else "保存补充",
    remember(busy, onSave) { { if (!busy) onSave() } }
) {
    Text("选择题之外，你可以用自己的话说明具体情况，帮助报告区分事实、感受和待核实的问题。所有项目均可留空。双人评估中你的原文不会直接展示给对方。")
    Text("无需填写姓名、身份证号、地址或账号密码；金额可以使用约数。每项最多500字。")
    assessmentFactLabels.forEach { (key, label) ->
        // Child-related fields are only shown when the assessment involves children
        if (!showChildFields && key in setOf("careRoutine", "childNeeds", "childContact", "childSupport")) return@forEach
        OutlinedTextField(
            facts[key].orEmpty(),
            remember(onChange, key) { { value: String -> if (value.length <= 500) onChange(key, value) } },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text(label) },
            maxLines = 4,
            minLines = 2
        )
    }
}
