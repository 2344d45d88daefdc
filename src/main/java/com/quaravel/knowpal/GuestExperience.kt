package com.quaravel.knowpal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaravel.knowpal.ui.theme.textSecondary

/**
 * The RowScope receiver means these labels can only be called inside a Row-scoped lambda, such as
 * button content.
 */
@Composable
private fun RowScope.EndExperienceLabel() {
    Text("结束体验")
}

@Composable
private fun RowScope.RegisterLoginLabel() {
    Text("注册 / 登录")
}

/**
 * The LazyItemScope receiver limits this to use inside a lazy list item.
 */
@Composable
private fun LazyItemScope.IntroMessage() {
        Text(
            text = "欢迎进入情感空间，无论你是想讨教新婚的相处智慧，还是心里积压了委屈想找人倾诉，亦或是面对婚姻法律问题感到无助，都可以跟我说说。我会为你提供专业、客观的参考，陪你一起理清思绪，勇敢面对。",
            modifier = Modifier.padding(vertical = 16.dp),
            color = textSecondary,
            fontSize = 13.sp,
            lineHeight = 21.sp
        )
}

/**
 * The spinner runs indefinitely because no progress value is given, so it shows only that a reply
 * is pending.
 */
@Composable
private fun LazyItemScope.GeneratingReplyRow() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CircularProgressIndicator()
            Text("正在生成回复…", color = textSecondary)
        }
}

@Composable
private fun RowScope.RetryRoundLabel() {
    Text("重试本轮")
}

@Composable
private fun RowScope.ReeditLabel() {
    Text("重新编辑")
}

@Composable
private fun RowScope.RegisterOrLoginLabel() {
    Text("注册或登录")
}

/**
 * Having no receiver lets this be passed as a text field placeholder.
 */
@Composable
private fun InputPlaceholder() {
    Text("输入你的困惑")
}

@Composable
private fun RowScope.SendLabel() {
    Text("发送")
}
