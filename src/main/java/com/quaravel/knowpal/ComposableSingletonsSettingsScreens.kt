/*
 * Holds fixed composable blocks for the settings area: button labels, the privacy notice, a
 * feature tutorial and a questionnaire list. The RowScope lambdas match a button's content slot,
 * and the ColumnScope lambdas add their children to whatever column calls them. None of the
 * lambdas takes parameters or keeps state, so what they draw depends only on literal text, the
 * theme colour constants and KNOWPAL_PRIVACY_POLICY.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaravel.knowpal.ui.theme.background
import com.quaravel.knowpal.ui.theme.danger
import com.quaravel.knowpal.ui.theme.primaryDark
import com.quaravel.knowpal.ui.theme.textSecondary
import com.quaravel.knowpal.ui.theme.textTertiary

/**
 * Each val is built once, when the object is first used. Because the lambdas capture nothing, that
 * one instance serves every use.
 */
internal object ComposableSingletonsSettingsScreens {

    /**
     * No colour is given here, so Text falls back to the ambient LocalContentColor, which inside a
     * Material3 button is that button's content colour.
     */
    val experienceFeedbackButtonContent: @Composable RowScope.() -> Unit = {
        Text("按次反馈与授权")
    }
    /**
     * Signing out uses primaryDark, which sets it apart from the three data-removing actions below
     * that use danger.
     */
    val signOutButtonContent: @Composable RowScope.() -> Unit = {
        Text("退出当前账号", color = primaryDark)
    }
    /**
     * Shares the danger colour with the next two labels, so every action that removes data is
     * marked the same way.
     */
    val clearAccountDataButtonContent: @Composable RowScope.() -> Unit = {
        Text("清除当前账号数据", color = danger)
    }
    val clearLocalChatButtonContent: @Composable RowScope.() -> Unit = {
        Text("清除本地聊天和 AI 记忆", color = danger)
    }
    val deleteAccountButtonContent: @Composable RowScope.() -> Unit = {
        Text("注销账号并删除数据", color = danger)
    }
    /**
     * The path "设置 → 按次反馈与授权" repeats the settings label in experienceFeedbackButtonContent; if either text
     * changes, change the other so the path still matches a real entry.
     */
    val privacyPolicyContent: @Composable ColumnScope.() -> Unit = {
        Text(
            "原“情感调解室”现称“情感空间”。按次反馈可只提交评分。愿意授权研究时，可先核对本次去标识样本。在“设置 → 按次反馈与授权”可撤回。",
            fontSize = 13.sp,
            color = textSecondary,
            lineHeight = 20.sp,
        )
        Text(
            KNOWPAL_PRIVACY_POLICY,
            fontSize = 13.sp,
            color = textSecondary,
            lineHeight = 20.sp,
        )
    }
    /**
     * The centred intro spans the full width, and vertical padding separates it from the rows. The
     * four TutorialFeatureRow calls appear in the order written, and each pairs an icon drawable
     * with its own tinted background.
     */
    val tutorialContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "让我们快速了解一下知伴的主要功能：",
            fontSize = 14.sp,
            color = textSecondary,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
        )
        TutorialFeatureRow(R.drawable.ic_home, Color(0xFFFDF2F0), "知伴 · 情感空间", "智能对话，专业解答婚恋困惑")
        TutorialFeatureRow(R.drawable.ic_discover, Color(0xFFF0F4FA), "发现 · 知识内容", "情感知识、法律科普、案例分享")
        TutorialFeatureRow(R.drawable.ic_messages, Color(0xFFF2F8F5), "消息 · 随时联系", "情感空间、评估报告、反馈问卷")
        TutorialFeatureRow(R.drawable.ic_profile, Color(0xFFFDF6E8), "我的 · 个人中心", "评估记录、反馈建议、隐私政策")
    }
    /**
     * Three QuestionnaireOption entries are followed by a rounded tip box filled with the theme
     * background.
     */
    val questionnaireContent: @Composable ColumnScope.() -> Unit = {
        QuestionnaireOption(
            emoji = "⚖️",
            iconBg = Color(0xFFFDF2F0),
            title = "离婚法律风险预评估",
            subtitle = "10题 · 约5分钟 · 即时结果",
        )
        QuestionnaireOption(
            emoji = "👶",
            iconBg = Color(0xFFF0F4FA),
            title = "子女抚养权评估",
            subtitle = "30题 · 约20分钟 · 专项报告",
        )
        QuestionnaireOption(
            emoji = "💰",
            iconBg = Color(0xFFF2F8F5),
            title = "财产分割方案测算",
            subtitle = "15题 · 约10分钟 · AI辅助",
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(background)
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Alignment.Top keeps the emoji level with the first line when the longer message
            // wraps onto several lines.
            Text("💡", fontSize = 12.sp)
            Text(
                "完成问卷可获得额外100 token奖励。问卷结果仅您本人可见。",
                fontSize = 11.sp,
                color = textTertiary,
                lineHeight = 16.sp,
            )
        }
    }
}
