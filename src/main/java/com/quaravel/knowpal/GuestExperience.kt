/*
 * A Compose screen for a temporary guest chat that keeps its whole conversation in memory and
 * limits it to five completed turns and 2000 characters per message. All state lives in remembered
 * values inside GuestExperience. send adds the user's bubble, marks a round as in flight and
 * passes the text to the caller's onSend together with onResult. onResult turns the reply or error
 * into a bubble or an error line, counts turns and decides when the experience ends. Every way out
 * (back, the end button, the login buttons or leaving composition) runs cleanup, which clears the
 * chat and stops later callbacks from changing anything.
 */
package com.quaravel.knowpal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaravel.knowpal.ui.theme.background
import com.quaravel.knowpal.ui.theme.danger
import com.quaravel.knowpal.ui.theme.primaryLighter
import com.quaravel.knowpal.ui.theme.surface
import com.quaravel.knowpal.ui.theme.textPrimary
import com.quaravel.knowpal.ui.theme.textSecondary

@Composable
private fun RowScope.EndExperienceLabel() {
    Text("结束体验")
}

@Composable
private fun RowScope.RegisterLoginLabel() {
    Text("注册 / 登录")
}

/**
 * Shown only while the message list is empty, so message indices in the list match list positions
 * once chatting starts.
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
 * Added as the last list item while a reply is pending; the auto-scroll effect counts this extra
 * item.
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

@Composable
private fun InputPlaceholder() {
    Text("输入你的困惑")
}

@Composable
private fun RowScope.SendLabel() {
    Text("发送")
}

/**
 * One chat bubble: the user's messages sit on the right, replies on the left.
 */
@Composable
private fun LazyItemScope.GuestMessageItem(bubble: GuestBubble) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (bubble.fromUser) Arrangement.End else Arrangement.Start) {
        Surface(shape = RoundedCornerShape(12.dp), color = if (bubble.fromUser) primaryLighter else surface) {
            Text(bubble.text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = textPrimary, fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}

/**
 * onSend gets the trimmed message and a callback. The screen stays in the sending state until that
 * callback receives a Result, and an exception thrown by onSend itself is reported through the
 * same callback as a failure.
 */
@Composable
fun GuestExperience(
    onClose: () -> Unit,
    onLogin: () -> Unit,
    onSend: (String, (Result<String>) -> Unit) -> Unit,
) {
    val messages = remember { mutableStateListOf<GuestBubble>() }
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    // Holds the message of the round still waiting for a good reply. While it is non-empty, the
    // input field and send button stay disabled, so the user can only retry or re-edit.
    var lastMessage by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Counts only successful non-blank replies; failed or blank rounds do not use up a turn.
    var turns by remember { mutableStateOf(0) }
    var ended by remember { mutableStateOf(false) }
    // Set to false by cleanup, so onResult ignores a reply that arrives after the user has left.
    var active by remember { mutableStateOf(true) }
    val cleanup = {
        // 临时体验只保存于内存；退出时停止处理回调并清空对话。
        active = false
        messages.clear()
        input = ""
        lastMessage = ""
    }
    // cleanup runs before the navigation callback, so the conversation is already cleared when the
    // caller takes over.
    val close = { cleanup(); onClose() }
    val gotoLogin = { cleanup(); onLogin() }
    BackHandler { close() }
    // Keyed on Unit, so it runs cleanup once when the screen leaves composition, covering exits
    // that bypass close and gotoLogin.
    DisposableEffect(Unit) { onDispose { cleanup() } }
    val onResult: (Result<String>) -> Unit = { result ->
        if (active) {
            // Cleared for every result, which brings back the input row or the retry row.
            sending = false
            result.onSuccess { reply ->
                if (reply.isBlank()) {
                    // lastMessage is kept here, so retry and re-edit stay available and the turn
                    // is not counted.
                    error = "暂未收到有效回复，请重试。"
                } else {
                    messages.add(GuestBubble(reply, false)); lastMessage = ""; error = ""; turns += 1
                    // For example, after four turns another success makes turns 5, so ended
                    // becomes true and the input row is replaced by the register prompt.
                    ended = turns >= 5
                }
            }
            result.onFailure {
                // Server conditions are recognised by substring in the exception message; a null
                // message becomes an empty string and falls through to the generic network error.
                val detail = it.message.orEmpty()
                when {
                    // 临时会话已过期或达到上限时结束体验，停用发送和重试。
                    detail.contains("GUEST_EXPIRED") || detail.contains("GUEST_LIMIT") -> {
                        ended = true; error = "本次临时体验已结束。注册后可继续使用完整服务。"
                    }
                    detail.contains("GUEST_BUSY") -> {
                        error = "服务暂时繁忙，请稍后重试。"
                    }
                    // 内容未能处理时提示改写，而不是误报网络故障。
                    detail.contains("MESSAGE_INVALID") -> {
                        error = "本轮内容未能处理，请重新编辑或重试。"
                    }
                    else -> error = "本轮回复未成功生成，请检查网络后重试。"
                }
            }
        }
    }
    fun send(text: String, isRetry: Boolean) {
        val message = text.trim()
        // Blank input is ignored, as is a message longer than 2000 characters after trimming; for
        // example "  hi  " is sent as "hi".
        if (sending || ended || message.isEmpty() || message.length > 2000) return
        // 重试时用户消息已在列表中，不再重复追加。
        if (!isRetry) messages.add(GuestBubble(message, true))
        lastMessage = message
        // sending must be set before onSend is called. If onSend answers synchronously, onResult
        // then clears the flag; setting it afterwards would leave the screen stuck in the sending
        // state.
        input = ""; error = ""; sending = true
        runCatching {
            onSend(message, onResult)
        }.onFailure {
            onResult(Result.failure(it))
        }
    }
    LaunchedEffect(messages.size, sending) {
        // The index of the last visible item. With 3 messages and a pending reply, count is 4 and
        // the list scrolls to index 3, the progress row. An empty, idle list gives 0 and does not
        // scroll.
        val count = messages.size + if (sending) 1 else 0
        if (count > 0) listState.animateScrollToItem(count - 1)
    }
    Column(
        Modifier.fillMaxSize().background(background).systemBarsPadding().imePadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(close) { EndExperienceLabel() }
            Text("情感空间", Modifier.weight(1f), color = textPrimary, fontWeight = FontWeight.Bold)
            TextButton(gotoLogin) { RegisterLoginLabel() }
        }
        Text("情感疏导·矛盾调解·感情升温·法律参考", Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = textSecondary, fontSize = 11.sp)
        Text(
            "临时体验不保存对话，退出后清除，最长30分钟、最多5轮。内容会交由AI处理，请勿提交身份、联系方式等敏感信息。评估、人工服务及保存记录需注册。",
            Modifier.padding(horizontal = 16.dp), color = textSecondary, fontSize = 12.sp, lineHeight = 18.sp,
        )
        // Shows completed turns only; rounds that have not been answered are not included.
        Text("已完成 $turns / 5 轮", Modifier.padding(horizontal = 16.dp), color = textSecondary, fontSize = 12.sp)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp), state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (messages.isEmpty()) item { IntroMessage() }
            items(messages) {
                GuestMessageItem(it)
            }
            if (sending) item { GeneratingReplyRow() }
        }
        if (error.isNotEmpty()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(error, color = danger, fontSize = 13.sp)
                // The retry row needs a pending message, an open session and no request in flight.
                if (lastMessage.isNotEmpty() && !ended && !sending) Row(verticalAlignment = Alignment.Top) {
                    // Resends the stored message with isRetry set, so no second user bubble is
                    // added.
                    TextButton({ send(lastMessage, true) }) { RetryRoundLabel() }
                    TextButton({
                        // 只移除最后一条用户消息，历史AI回复保持不动。
                        messages.lastOrNull()?.takeIf { it.fromUser }?.let {
                            messages.removeAt(messages.lastIndex)
                        }
                        // Moves the text back into the field and clears lastMessage, which enables
                        // the field and send button again.
                        input = lastMessage
                        lastMessage = ""
                        error = ""
                    }) { ReeditLabel() }
                }
            }
        }
        // Once ended, the input area is replaced by the register prompt, so send can no longer be
        // reached from the UI.
        if (ended) Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("临时体验已结束。注册后可使用完整服务；本次体验对话不会转存到账号。", color = textSecondary, fontSize = 13.sp)
            Button({ gotoLogin() }, Modifier.fillMaxWidth()) { RegisterOrLoginLabel() }
        } else {
            Text("AI生成内容仅供参考，不构成专业法律或心理建议。", Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = textSecondary, fontSize = 10.sp, lineHeight = 15.sp)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    input,
                    { if (it.length <= 2000) input = it },
                    Modifier.weight(1f),
                    enabled = !sending && lastMessage.isEmpty(),
                    placeholder = { InputPlaceholder() },
                    supportingText = { Text("${input.length} / 2000") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send(input, false) }),
                    maxLines = 4,
                )
                // Unlike the keyboard action, the button is also disabled while the input is
                // blank.
                TextButton({ send(input, false) }, enabled = !sending && lastMessage.isEmpty() && input.isNotBlank()) { SendLabel() }
            }
        }
    }
}
