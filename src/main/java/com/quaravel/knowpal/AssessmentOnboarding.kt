/*
 * Renders the screens shown before an assessment: a consent page, a safety screening page and an
 * orientation questionnaire, each topped by the shared AssessmentHeader. Only the consent page
 * keeps state of its own, a saveable checkbox flag. The other two pages are stateless: they read
 * selections from an answers map the caller owns, report each tap through onAnswer, and show a
 * change only once the caller passes back an updated map. Each page's bottom button stays disabled
 * until its condition is met, then hands off through onAccept or onComplete.
 * localAssessmentSafetyQuestions builds a set of safety questions in the shape the screening page
 * consumes.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaravel.knowpal.ui.theme.Background
import com.quaravel.knowpal.ui.theme.Primary
import com.quaravel.knowpal.ui.theme.Surface as SurfaceColor
import com.quaravel.knowpal.ui.theme.TextPrimary
import com.quaravel.knowpal.ui.theme.TextSecondary

@Composable
fun AssessmentConsentContent(
    onBack: () -> Unit,
    onAccept: () -> Unit,
) {
    // rememberSaveable keeps the tick across recreation, such as rotation, but it starts false
    // again whenever this page re-enters composition, so the user must re-confirm consent each
    // time.
    var checked by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .systemBarsPadding(),
    ) {
        AssessmentHeader(onBack = onBack, title = "评估说明", subtitle = "离婚决策评估")
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("开始前请先了解", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "本评估用于帮助你梳理关系、子女、经济、财产与债务等现实因素，不替你决定是否离婚。",
                color = TextSecondary,
                lineHeight = 22.sp,
            )
            // These bullets are fixed text and are not tied to any state or callback; each string
            // becomes one bullet row.
            listOf(
                "AI 会根据你的回答选择问题并生成分析。",
                "结果不构成法律意见、心理诊断或司法结论。",
                "你可以跳过非核心问题，也可以暂停并在7天内恢复。",
                "双人模式下双方答案默认相互隔离，联合结论需双方完成并同意。",
                "高风险内容可能触发安全提示，系统不会自动联系对方。",
                "你可以随时退出；如需删除已保存的评估记录，请提交数据删除请求。",
            ).forEach { item ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("•", color = Primary, fontSize = 18.sp)
                    Text(item, color = TextPrimary, fontSize = 14.sp, lineHeight = 21.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unticking the box sets checked back to false, which disables the accept button
                // again.
                Checkbox(checked = checked, onCheckedChange = { checked = it })
                Text("我已阅读并同意本次评估、AI处理和敏感信息使用说明", color = TextPrimary, fontSize = 13.sp)
            }
            // onAccept is only reachable while checked is true, so the caller never needs to check
            // consent itself.
            Button(
                onClick = onAccept,
                enabled = checked,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Primary),
            ) { Text("同意并开始", fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
fun AssessmentSafetyContent(
    questions: List<BackendAssessmentSafetyQuestion>,
    answers: Map<String, String>,
    onBack: () -> Unit,
    onAnswer: (String, String) -> Unit,
    onComplete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .systemBarsPadding(),
    ) {
        AssessmentHeader(onBack = onBack, title = "安全筛查", subtitle = "只用于判断评估方式和支持提示")
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("先确认当前是否适合进行双人评估", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "如果你不方便回答，可以选择“不确定或不方便回答”。安全筛查不会自动通知对方。",
                color = TextSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            // Selections are keyed by question.id. Two questions sharing an id would show and
            // overwrite the same answer.
            questions.forEach { question ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(question.title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    question.options.forEachIndexed { index, option ->
                        val code = question.codes.getOrElse(index) { option }
                        // The highlight compares the stored value with this option's code. If two
                        // options share a code, tapping either one highlights both.
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { onAnswer(question.id, code) },
                            shape = RoundedCornerShape(12.dp),
                            color = if (answers[question.id] == code) Primary else SurfaceColor,
                            shadowElevation = 1.dp,
                        ) {
                            Text(
                                option,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                color = if (answers[question.id] == code) androidx.compose.ui.graphics.Color.White else TextPrimary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
            // This only checks that every question id has an entry; the stored value is not
            // checked against that question's codes. With an empty questions list, all() returns
            // true and the button is enabled at once.
            val complete = questions.all { answers.containsKey(it.id) }
            Button(
                onClick = onComplete,
                enabled = complete,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Primary),
            ) {
                Text(if (complete) "完成筛查并选择评估模式" else "请完成全部筛查问题", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun AssessmentOrientationContent(
    answers: Map<Int, String>,
    onBack: () -> Unit,
    onAnswer: (Int, String) -> Unit,
    onComplete: () -> Unit,
) {
    // Each entry pairs a question with label-to-key options. Every option maps to one of three
    // keys, so the answers describe a lean rather than a score. The list is rebuilt on each
    // recomposition.
    val questions = listOf(
        "这次评估你最希望优先梳理什么？" to listOf("感情、沟通和信任" to "emotion", "财产、债务和生活安排" to "material", "两方面都重要" to "balanced"),
        "想到未来的选择时，你目前最担心什么？" to listOf("关系和情绪变化" to "emotion", "经济和现实生活" to "material", "还无法区分" to "balanced"),
        "你更希望报告先帮助你看清什么？" to listOf("双方是否还有修复条件" to "emotion", "分离后如何降低现实风险" to "material", "两条路径都需要" to "balanced"),
        "最近让你最难受的压力主要来自哪里？" to listOf("被忽视、冲突或信任下降" to "emotion", "收入、住房、财产或子女安排" to "material", "感情和现实交织" to "balanced"),
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .systemBarsPadding(),
    ) {
        AssessmentHeader(onBack = onBack, title = "倾向识别", subtitle = "只用于调整问题顺序和解释重点")
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("先告诉我们你现在更关注什么", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "这不是人格标签，也不会决定评估结果。你后续的回答可以随时改变分析重点。",
                color = TextSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            // The answer key is the question's position in the list, so reordering or inserting
            // questions changes which question a stored answer belongs to.
            questions.forEachIndexed { index, (question, options) ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${index + 1}. $question", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    options.forEach { (label, key) ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { onAnswer(index, key) },
                            shape = RoundedCornerShape(12.dp),
                            color = if (answers[index] == key) Primary else SurfaceColor,
                            shadowElevation = 1.dp,
                        ) {
                            Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), color = if (answers[index] == key) androidx.compose.ui.graphics.Color.White else TextPrimary, fontSize = 13.sp)
                        }
                    }
                }
            }
            // The button is enabled by counting map entries against the four questions; the keys
            // are not checked. Any four entries enable it, even if some keys fall outside 0 to 3.
            Button(
                onClick = onComplete,
                enabled = answers.size >= questions.size,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Primary),
            ) {
                // The disabled label hard-codes the count 4 instead of reading questions.size.
                Text(if (answers.size >= questions.size) "完成倾向识别并选择模式" else "请完成4个问题", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun AssessmentHeader(onBack: () -> Unit, title: String, subtitle: String) {
    Surface(color = SurfaceColor, shadowElevation = 2.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip comes before background and clickable, so both the fill and the touch ripple
            // are cut to the 36dp circle.
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(Background).clickable(onClick = onBack),
                contentAlignment = Alignment.TopStart,
            ) {
                // The Box's TopStart alignment is overridden here by the icon's own Center
                // alignment, which centres the 24dp chevron in the circle.
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_left),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).align(Alignment.Center),
                )
            }
            // weight(1f) gives the title column all the width left after the back button, so long
            // titles wrap instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = TextSecondary, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Each entry pairs an id and a title with display options and codes, matched by position, which is
 * how AssessmentSafetyContent pairs them. In Q_SAFE_006 the first option maps to YES, so there YES
 * means that inviting the other party is judged safe, while in the other questions YES marks a
 * risk. Q_SAFE_003 uses SOMETIMES in place of UNSURE as its middle code.
 */
fun localAssessmentSafetyQuestions(): List<BackendAssessmentSafetyQuestion> = listOf(
    BackendAssessmentSafetyQuestion("Q_SAFE_001", "最近是否发生过肢体伤害、强迫行为或摔砸物品？", listOf("没有", "不确定或不方便回答", "有"), listOf("NO", "UNSURE", "YES")),
    BackendAssessmentSafetyQuestion("Q_SAFE_002", "对方是否明确威胁过伤害你、子女或家人？", listOf("没有", "不确定或不方便回答", "有"), listOf("NO", "UNSURE", "YES")),
    BackendAssessmentSafetyQuestion("Q_SAFE_003", "对方是否严重限制你的出行、社交、工作、资金或账号？", listOf("没有", "偶尔或程度较轻", "经常或程度较重"), listOf("NO", "SOMETIMES", "YES")),
    BackendAssessmentSafetyQuestion("Q_SAFE_004", "子女是否正在遭受伤害，或经常被卷入激烈冲突？", listOf("没有", "不确定", "有"), listOf("NO", "UNSURE", "YES")),
    BackendAssessmentSafetyQuestion("Q_SAFE_005", "你或对方近期是否有自伤、伤人或严重失控的想法？", listOf("没有", "不确定或不方便回答", "有"), listOf("NO", "UNSURE", "YES")),
    BackendAssessmentSafetyQuestion("Q_SAFE_006", "现在邀请对方一起参与评估是否安全？", listOf("安全", "不确定", "不安全"), listOf("YES", "UNSURE", "NO")),
)
