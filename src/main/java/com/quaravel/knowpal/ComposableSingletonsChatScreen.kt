/*
 * Holds the chat screen's fixed pieces of UI as composable lambdas stored in vals, so each lambda
 * is built once when the object is first used and callers pass the same instance every time. The
 * receiver type sets where each one fits: RowScope lambdas go into button content slots,
 * LazyItemScope lambdas go into lazy list items, and plain lambdas go into slots such as menu item
 * text, menu icons and dialog titles. No entry holds state or takes parameters. All text, icons
 * and sizes are fixed here.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaravel.knowpal.ui.theme.danger
import com.quaravel.knowpal.ui.theme.textSecondary
import com.quaravel.knowpal.ui.theme.textTertiary

/*
 * Reusable composable lambdas for the chat screen.
 * */
object ComposableSingletonsChatScreen {
    /**
     * Draws nothing; it is for slots that need a composable but should stay empty.
     */
    internal val emptyContent: @Composable () -> Unit = { }
    internal val newConversationButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "新建对话",
            fontSize = 12.sp,
        )
    }
    internal val viewRecordsButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "查看本次记录")
    }
    internal val requestTransferAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "再次申请人工")
    }
    internal val continueAiChatButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "继续 AI 对话")
    }
    /**
     * The time text is a fixed string; nothing here reads the clock or formats a date.
     */
    internal val todayTimeItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "今天 14:30",
            fontSize = 11.sp,
            color = textTertiary,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
    /**
     * fillParentMaxHeight needs the LazyItemScope receiver; with .52f the box takes 52% of the
     * list's viewport height, so an 800dp list gives a box about 416dp tall with the text centred
     * in it.
     */
    internal val welcomeItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillParentMaxHeight(.52f)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The empty Modifier leaves placement to the Box's contentAlignment, and the 22sp line
            // height spaces out the long paragraph once it wraps at 13sp.
            Text(
                text = "欢迎进入情感空间，无论你是想讨教新婚的相处智慧，还是心里积压了委屈想找人倾诉，亦或是面对婚姻法律问题感到无助，都可以跟我说说。我会为你提供专业、客观的参考，陪你一起理清思绪，勇敢面对。",
                fontSize = 13.sp,
                color = textSecondary,
                modifier = Modifier,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
        }
    }
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }
    internal val quoteMenuText: @Composable () -> Unit = {
        Text(text = "引用")
    }
    /**
     * The menu icons share a 20dp size and a null contentDescription, so accessibility services
     * skip them and the text slot next to each one names the action.
     */
    internal val quoteMenuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_quote),
            modifier = Modifier.size(20.dp),
            contentDescription = null,
        )
    }
    internal val copyMenuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_copy),
            modifier = Modifier.size(20.dp),
            contentDescription = null,
        )
    }
    internal val copyMenuText: @Composable () -> Unit = {
        Text(text = "复制")
    }
    internal val selectTextMenuText: @Composable () -> Unit = {
        Text(text = "选择文本")
    }
    internal val selectTextMenuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_select_text),
            modifier = Modifier.size(20.dp),
            contentDescription = null,
        )
    }
    internal val deleteMenuText: @Composable () -> Unit = {
        Text(text = "删除")
    }
    /**
     * This is the only icon here with an explicit tint (danger), so it stands out from the others,
     * which keep Icon's default tint.
     */
    internal val deleteMenuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete),
            modifier = Modifier.size(20.dp),
            contentDescription = null,
            tint = danger,
        )
    }
    internal val retractMenuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_retract),
            modifier = Modifier.size(20.dp),
            contentDescription = null,
        )
    }
    internal val retractMenuText: @Composable () -> Unit = {
        Text(text = "撤回")
    }
    internal val selectTextDialogTitle: @Composable () -> Unit = {
        Text(
            text = "选择文本",
        )
    }
    internal val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "完成")
    }
    /**
     * The text brings its own 14dp by 6dp padding, so whatever wraps it gets its size from the
     * label, and the white text needs a coloured background from that wrapper to be readable.
     */
    internal val transferLabel: @Composable () -> Unit = {
        Text(
            text = "转人工",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
