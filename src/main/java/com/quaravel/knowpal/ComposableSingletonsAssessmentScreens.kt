/*
 * Holds fixed, parameterless Compose content as lambdas stored once in a singleton, so every
 * reference gets the same instance and none captures state. Two kinds appear: plain slot lambdas
 * (a safety notice block and an email field's label and placeholder), and lambdas with a RowScope
 * receiver, the shape of Material 3 button content, each rendering one Chinese action label.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the assessment screens.
 */
internal object ComposableSingletonsAssessmentScreens {

    /**
     * Stacks a bold red heading over smaller dark-red body text, 6 dp apart inside 14 dp padding;
     * the body tells the user that no divorce decision is made for them, that the other party is
     * not notified, and that two-person invitations stay closed for their safety.
     */
    internal val safetyPriorityNotice: @Composable () -> Unit = @Composable {
        Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
            Text("请优先关注安全", color = Color(0xFFB42318), fontWeight = FontWeight.Bold)
            Text("当前筛查提示存在需要优先处理的安全问题。系统不会替你决定是否离婚，也不会向对方发送通知；为保护你的安全，暂不开放双人邀请。", color = Color(0xFF8C2F2F), fontSize = 12.sp)
        }
    }

    /**
     * No receiver, matching the shape of a text field's label slot; the placeholder below has the
     * same shape.
     */
    internal val partnerEmailLabel: @Composable () -> Unit = @Composable {
        Text("对方邮箱号")
    }

    internal val partnerEmailPlaceholder: @Composable () -> Unit = @Composable {
        Text("填写对方注册或准备注册的邮箱")
    }

    /**
     * The four labels from here down are set at 11 sp, while the later button labels take the
     * inherited text size.
     */
    internal val viewReportButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("查看报告", fontSize = 11.sp)
    }

    internal val continueAssessmentButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("继续评估", fontSize = 11.sp)
    }

    internal val acceptInvitationButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("接受邀请", fontSize = 11.sp)
    }

    internal val cancelInvitationButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("取消邀请", fontSize = 11.sp)
    }

    internal val contactProfessionalButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("联系专业律师或调解员")
    }

    internal val jointDiagnosisButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("查看双方离婚危机与认知错位诊断")
    }

    /**
     * The only button label given a SemiBold weight.
     */
    internal val finishReportButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("完成并保存报告", fontWeight = FontWeight.SemiBold)
    }

    internal val refreshReportButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("刷新报告状态")
    }

    internal val addFactsButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("补充具体情况（选填）")
    }

    internal val previousQuestionButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("上一题，修改回答")
    }

    internal val openRelayButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("打开传话筒")
    }

    internal val contactMediatorButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("联系情感空间人工调解")
    }
}
