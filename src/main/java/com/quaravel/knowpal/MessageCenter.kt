package com.quaravel.knowpal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaravel.knowpal.ui.theme.BackgroundWarm
import com.quaravel.knowpal.ui.theme.Danger
import com.quaravel.knowpal.ui.theme.Primary
import com.quaravel.knowpal.ui.theme.PrimaryDark
import com.quaravel.knowpal.ui.theme.PrimaryLighter
import com.quaravel.knowpal.ui.theme.Surface as CardSurface
import com.quaravel.knowpal.ui.theme.TextPrimary
import com.quaravel.knowpal.ui.theme.TextSecondary

@Composable
fun MessageCenterScreen(
    items: List<AppInboxMessage>,
    loading: Boolean,
    error: String,
    unreadCount: Int,
    onRefresh: () -> Unit,
    onMessageOpen: (AppInboxMessage) -> Unit,
    onReadAll: () -> Unit,
    onOpenRelayInbox: () -> Unit,
    onOpenRelay: () -> Unit,
    onOpenSupport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The filter survives recomposition and configuration changes, but it lives only in this
    // screen and the caller never sees it. Any unread count it needs must come in through
    // unreadCount.
    val unreadOnly = rememberSaveable { mutableStateOf(false) }
    // This is recomputed on every recomposition from the current items and filter, so a refresh
    // that marks messages read can empty the unread view with no other action.
    val visibleItems = visibleInboxMessages(items, unreadOnly.value)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("收件箱", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("传话筒来信与双人评估邀请", color = TextSecondary, fontSize = 12.sp)
            }
            TextButton(
                onClick = onRefresh,
                enabled = !loading
            ) { Text("刷新") }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onOpenRelay,
                modifier = Modifier.weight(1f),
            ) { Text("想说悄悄话") }
            OutlinedButton(
                onClick = onOpenRelayInbox,
                modifier = Modifier.weight(1f),
            ) { Text("旧传话记录") }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilterChip(
                selected = !unreadOnly.value,
                onClick = { unreadOnly.value = false },
                label = { Text("全部") },
            )
            FilterChip(
                selected = unreadOnly.value,
                onClick = { unreadOnly.value = true },
                label = { Text(if (unreadCount > 0) "未读 ($unreadCount)" else "未读") },
            )
            // Empty weighted box takes the leftover width and pushes the mark-all-read button to
            // the row's end.
            Box(modifier = Modifier.weight(1f))
            // Mark-all-read is offered only when there is something unread and no load is in
            // flight.
            TextButton(
                onClick = onReadAll,
                enabled = !loading && unreadCount > 0,
            ) { Text("全部已读") }
        }

        if (loading) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Text("正在更新消息…", color = TextSecondary, fontSize = 13.sp)
            }
        }

        // Error and loading are independent, so this card can show alongside the spinner. The
        // previously fetched items stay listed beneath it, which is why the wording depends on
        // items.isEmpty().
        if (error.isNotBlank()) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = CardSurface,
                border = BorderStroke(1.dp, PrimaryLighter),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        if (items.isEmpty()) "暂时无法加载消息" else "消息更新失败",
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(error, color = Danger, fontSize = 13.sp)
                    if (items.isNotEmpty()) {
                        Text("下方显示上次获取的消息。", color = TextSecondary, fontSize = 12.sp)
                    }
                    // Retry is disabled during a load, so repeated taps cannot start overlapping
                    // refreshes while the error card is still visible.
                    TextButton(onClick = onRefresh, enabled = !loading) {
                        Text("重试")
                    }
                }
            }
        }

        // The empty card is suppressed while loading or while an error is shown. With an error and
        // no items, only the error card appears, so the two never stack.
        if (visibleItems.isEmpty() && !loading && error.isBlank()) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = CardSurface,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_messages),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = Primary
                    )
                    Text(
                        if (unreadOnly.value) "未读消息已看完" else "还没有收到消息",
                        color = TextPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        if (unreadOnly.value) "切换到“全部”，查看以往消息和邀请。" else "收到传话或双人评估邀请后，会显示在这里。",
                        color = TextSecondary,
                        fontSize = 13.sp
                    )
                    if (unreadOnly.value) {
                        TextButton(onClick = { unreadOnly.value = false }) { Text("查看全部") }
                    }
                }
            }
        }

        // Every visible message is composed at once in a plain Column, not a lazy list. Order is
        // whatever visibleInboxMessages returns.
        for (item in visibleItems) {
            MessageCenterCard(message = item, onOpen = { onMessageOpen(item) })
        }

        TextButton(
            onClick = onOpenSupport,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("遇到问题？联系支持", color = TextSecondary)
        }
    }
}

@Composable
private fun MessageCenterCard(
    message: AppInboxMessage,
    onOpen: () -> Unit,
) {
    // Kind is matched as a raw string. Any value other than "assessment_invite" or "relay" falls
    // through to the generic label.
    val isInvitation = message.kind == "assessment_invite"
    val action = inboxMessageActionLabel(message)
    val validity = inboxInvitationValidityLabel(message)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = CardSurface,
        border = if (message.attentionRequired) BorderStroke(1.dp, PrimaryLighter) else null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only this content column is clickable. The action button below calls the same onOpen
            // separately, so both paths lead to the same handler.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClickLabel = "查看消息", onClick = onOpen),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        if (isInvitation) "双人评估邀请" else if (message.kind == "relay") "传话筒来信" else "站内消息",
                        color = PrimaryDark,
                        fontSize = 12.sp,
                    )
                    // attentionRequired drives both the highlighted border and this unread dot, so
                    // the two always agree.
                    if (message.attentionRequired) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(Danger, CircleShape)
                        )
                        Text("未读", color = Danger, fontSize = 11.sp)
                    }
                    Box(modifier = Modifier.weight(1f))
                    if (isInvitation) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = BackgroundWarm,
                        ) {
                            Text(
                                text = inboxInvitationStatus(message),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = TextSecondary,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
                Text(
                    message.title.ifBlank {
                        // For a blank title, any non-invitation kind, including the generic one,
                        // falls back to the relay wording.
                        if (isInvitation) "你收到一份双人评估邀请" else "你收到一封传话"
                    },
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (message.summary.isNotBlank()) {
                    Text(
                        message.summary,
                        color = TextSecondary,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Text(relayMessageTime(message.createdAt), color = TextSecondary, fontSize = 11.sp)
                // A blank validity label hides the line entirely. When a label exists, expiresAt
                // is appended only if it is non-blank.
                if (validity.isNotBlank()) {
                    val validityText = if (message.expiresAt.isNotBlank()) {
                        "$validity：${relayMessageTime(message.expiresAt)}"
                    } else {
                        validity
                    }
                    Text(
                        validityText,
                        color = TextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }

            // A blank action label still leaves a way in: the fallback text button also calls
            // onOpen.
            if (action.isNotBlank()) {
                Button(
                    onClick = onOpen,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Primary),
                ) {
                    Text(action)
                }
            } else {
                TextButton(onClick = onOpen) { Text("稍后处理") }
            }
        }
    }
}

@Composable
fun MessageAlertDialog(
    newMessageCount: Int,
    onViewMessages: () -> Unit,
    onLater: () -> Unit,
) {
    // Tapping outside or pressing back is treated the same as choosing later, so both dismissal
    // paths run onLater.
    AlertDialog(
        onDismissRequest = onLater,
        title = { Text("消息中心") },
        text = { Text(newMessageAlertText(newMessageCount)) },
        confirmButton = {
            TextButton(onClick = onViewMessages) { Text("查看消息中心") }
        },
        dismissButton = {
            TextButton(onClick = onLater) { Text("稍后再看") }
        }
    )
}
