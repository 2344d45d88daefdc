/*
 * Renders the relay message inbox and keeps the delivery fields of its records in sync. Pure
 * helpers copy delivery fields between a RelayMessageRecord and a RelayDeliveryResult, pick the
 * peer label and reply target, and format timestamps. RelayInboxModal lists the caller's items in
 * a ModalSheet and layers a viewer, a delete confirmation and an email-retry confirmation on top,
 * each opened by its own local state. The caller owns items, loading and error, and gets every
 * action back through callbacks. When the caller passes updated items back in, the open dialogs
 * pick up the new copies.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Copies only the delivery fields into a result, so checks such as relayCanRetryEmail and
 * relayDeliverySummary can run on a stored record the same way as on a fresh result.
 */
fun relayRecordDelivery(message: RelayMessageRecord): RelayDeliveryResult {
    return RelayDeliveryResult(
        id = message.id,
        deliveryChannels = message.deliveryChannels,
        platformStatus = message.platformStatus,
        emailStatus = message.emailStatus,
        emailRetryAllowed = message.emailRetryAllowed,
        emailUpdatedAt = message.emailUpdatedAt,
        recipientEmail = message.recipientEmail,
    )
}

/**
 * Merges a result into a record by id. A result for another id returns the record unchanged, so
 * callers can map this over a whole list.
 */
fun relayUpdateDelivery(message: RelayMessageRecord, result: RelayDeliveryResult): RelayMessageRecord {
    if (message.id != result.id) return message
    // Records not marked "sent" keep only the platform status from the result, and their email
    // fields are reset to fixed defaults, so email data never attaches to an incoming message.
    if (message.direction != "sent") {
        return message.copy(
            deliveryChannels = listOf("platform"),
            platformStatus = result.platformStatus,
            emailStatus = "unknown",
            emailRetryAllowed = false,
            emailUpdatedAt = "",
            recipientEmail = "",
        )
    }
    // A blank recipientEmail in the result keeps the known address. For example, a result with ""
    // over a record holding an address leaves that address in place.
    return message.copy(
        deliveryChannels = result.deliveryChannels,
        platformStatus = result.platformStatus,
        emailStatus = result.emailStatus,
        emailRetryAllowed = result.emailRetryAllowed,
        emailUpdatedAt = result.emailUpdatedAt,
        recipientEmail = result.recipientEmail.ifBlank { message.recipientEmail },
    )
}

/**
 * A sent record with an address shows the address. Any other record, including a sent one with a
 * blank address, shows peerName, or a fixed fallback label when peerName is blank.
 */
fun relayMessagePeer(message: RelayMessageRecord): String =
    if (message.direction == "sent" && message.recipientEmail.isNotBlank())
        message.recipientEmail
    else
        message.peerName.ifBlank { "对方" }

/**
 * Only incoming, replyable records with a non-blank id can be answered.
 */
fun relayReplyRecipient(message: RelayMessageRecord): RelayRecipient? {
    if (message.direction != "incoming" || !message.canReply || message.id.isBlank()) return null
    // The record must also name itself as the reply target. A record whose replyToMessageId points
    // elsewhere gets no reply button in either the list or the viewer.
    if (message.replyToMessageId != message.id) return null
    return RelayRecipient(
        peerName = message.peerName.ifBlank { "对方" },
        replyToMessageId = message.id,
    )
}

/**
 * Parses an ISO offset timestamp, shifts it to the device's zone and prints it to the minute.
 */
fun relayMessageTime(value: String): String =
    runCatching {
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrElse {
        // When parsing fails, the raw text is used instead: 'T' becomes a space and the text is
        // cut to 19 characters, which is seconds precision for an ISO local date-time. A blank
        // value becomes a placeholder label.
        value.replace('T', ' ').take(19).ifBlank { "时间未记录" }
    }

@Composable
fun RelayInboxModal(
    items: List<RelayMessageRecord>,
    loading: Boolean,
    error: String,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onDelete: (String) -> Unit,
    onRead: (String) -> Unit,
    onReply: (RelayMessageRecord) -> Unit,
    onRefreshStatus: (String) -> Unit,
    onRetryEmail: (String) -> Unit,
    initialMessageId: String = "",
) {
    // deleteTarget and retryTarget each open a confirmation dialog. Null means that dialog is
    // closed.
    var deleteTarget by remember { mutableStateOf<RelayMessageRecord?>(null) }
    // Keyed on initialMessageId, so a new initial id from the caller reopens the viewer. A blank
    // id becomes null, which matches no record.
    var selectedId by remember(initialMessageId) {
        mutableStateOf(initialMessageId.ifBlank { null })
    }
    var retryTarget by remember { mutableStateOf<RelayMessageRecord?>(null) }
    // Looked up again on every recomposition. The viewer therefore shows the latest copy after a
    // refresh, and it closes by itself once the record leaves items, for example after a delete.
    val viewing = items.firstOrNull { it.id == selectedId }
    // Keyed on the resolved record so the read mark also fires once the items arrive
    LaunchedEffect(viewing?.id) {
        // Only unread incoming messages are marked. The effect reruns only when the viewed id
        // changes, so a readAt that is still blank does not cause repeated onRead calls.
        if (viewing != null && viewing.direction == "incoming" && viewing.readAt.isBlank()) {
            onRead(viewing.id)
        }
    }
    viewing?.let { selected ->
        AlertDialog(
            onDismissRequest = { selectedId = null },
            confirmButton = {
            if (relayReplyRecipient(selected) != null) {
                // The selection is cleared before onReply runs, so the viewer does not stay open
                // over whatever the caller shows next.
                TextButton(
                    onClick = {
                        selectedId = null
                        onReply(selected)
                    },
                    enabled = !loading,
                ) { Text("回复") }
            } else TextButton(onClick = { selectedId = null }) { Text("关闭") }
            },
            dismissButton = { TextButton(onClick = { selectedId = null }) { Text("关闭") } },
            title = {
                Text(
                    if (selected.direction == "incoming") "来自 ${relayMessagePeer(selected)}"
                    else "发给 ${relayMessagePeer(selected)}"
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(relayMessageTime(selected.createdAt), style = MaterialTheme.typography.bodySmall)
                    SelectionContainer {
                        Text(selected.text)
                    }
                    if (selected.direction == "incoming") {
                        Text(
                            if (selected.readAt.isBlank()) "尚未记录已读状态" else "已读",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Gives a manual way to mark the message read while readAt is still blank
                        // after the automatic attempt.
                        if (selected.readAt.isBlank()) {
                            TextButton(onClick = { onRead(selected.id) }, enabled = !loading) {
                                Text("标为已读")
                            }
                        }
                    }
                    // onRetry closes the viewer and opens the retry confirmation in its place, so
                    // those two dialogs never show together.
                    if (selected.direction == "sent") {
                        RelayOutgoingStatus(
                            record = selected,
                            loading = loading,
                            onRefresh = onRefreshStatus,
                            onRetry = { selectedId = null; retryTarget = selected },
                        )
                    }
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
    // Tapping outside does not close the dialog while loading, so it stays up until the current
    // operation ends.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!loading) deleteTarget = null },
            title = { Text("删除消息") },
            text = { Text("删除后，双方列表都将移除") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTarget = null
                        onDelete(target.id)
                    },
                    enabled = !loading,
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }, enabled = !loading) { Text("取消") }
            },
        )
    }
    // The target is captured when the user taps. latest reads it again from items, so confirming
    // is allowed only while the record still exists and its current delivery state still permits a
    // retry.
    retryTarget?.let { target ->
        val latest = items.firstOrNull { it.id == target.id }
        AlertDialog(
            onDismissRequest = { if (!loading) retryTarget = null },
            title = { Text("重新发送邮件") },
            text = {
                Text(
                    "将重试发给 ${relayMessagePeer(target)} 的已确认正文，"
                        + "站内消息不会重复发送。"
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        retryTarget = null
                        onRetryEmail(target.id)
                    },
                    enabled = !loading && latest != null &&
                        relayCanRetryEmail(relayRecordDelivery(latest)),
                ) { Text("重新发送") }
            },
            dismissButton = {
                TextButton(onClick = { retryTarget = null }, enabled = !loading) { Text("取消") }
            },
        )
    }
    ModalSheet(
        "传话筒消息",
        onClose,
        "关闭",
        onClose,
    ) {
        Text("查看收到和发出的文字、表情。打开收到的消息可查看全文并回复对方。")
        // The spinner and the error can show together. The empty-list hint appears only when there
        // is neither loading nor an error.
        if (loading) {
            CircularProgressIndicator()
            Text("正在加载消息…")
        }
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onRetry, enabled = !loading) { Text("重新加载") }
        } else if (!loading && items.isEmpty()) {
            Text("暂无传话筒消息。填写对方邮箱即可整理并确认发送，对方无需先注册。")
        }
        // Items stay rendered during loading or after an error, so the previous list remains
        // visible.
        items.forEach { record ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        if (record.direction == "incoming") "收到 · 来自 ${relayMessagePeer(record)}"
                        else "发送记录 · 发给 ${relayMessagePeer(record)}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        relayMessageTime(record.createdAt),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (record.direction == "incoming") {
                        Text(
                            if (record.readAt.isBlank()) "未读" else "已读",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (record.direction == "sent") {
                        RelayOutgoingStatus(
                            record = record,
                            loading = loading,
                            onRefresh = onRefreshStatus,
                            onRetry = { retryTarget = record },
                        )
                    }
                    // The preview keeps the first 100 characters and adds an ellipsis only when
                    // the text is longer. For example, 150 characters show as 100 plus "…".
                    Text(record.text.take(100) + if (record.text.length > 100) "…" else "")
                    TextButton(onClick = { selectedId = record.id }, enabled = !loading) { Text("查看") }
                    if (relayReplyRecipient(record) != null) {
                        // This reply path skips the viewer and its read effect, so an unread
                        // message is marked read here before onReply runs.
                        TextButton(
                            onClick = {
                                if (record.readAt.isBlank()) onRead(record.id)
                                onReply(record)
                            },
                            enabled = !loading,
                        ) { Text("回复") }
                    }
                    // Tapping only stores the target. onDelete runs after the user confirms in the
                    // dialog.
                    TextButton(onClick = { deleteTarget = record }, enabled = !loading) { Text("删除") }
                }
            }
        }
    }
}

/**
 * Shows the delivery state of a sent record, together with refresh and retry actions.
 */
@Composable
private fun RelayOutgoingStatus(
    record: RelayMessageRecord,
    loading: Boolean,
    onRefresh: (String) -> Unit,
    onRetry: () -> Unit,
) {
    val result = relayRecordDelivery(record)
    Text(
        relayDeliverySummary(result),
        style = MaterialTheme.typography.bodySmall,
    )
    // The read state is shown only when the platform channel was used and reports "delivered".
    if ("platform" in record.deliveryChannels && record.platformStatus == "delivered") {
        Text(
            if (record.readAt.isBlank()) "站内消息：对方未读"
            else "站内消息：对方已读",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The email update time is shown only for records using the email channel that have a
    // timestamp.
    if ("email" in record.deliveryChannels && record.emailUpdatedAt.isNotBlank()) {
        Text(
            "邮件状态更新：${relayMessageTime(record.emailUpdatedAt)}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    TextButton(onClick = { onRefresh(record.id) }, enabled = !loading) { Text("刷新状态") }
    // The retry button appears only when relayCanRetryEmail allows it. It calls onRetry, which
    // RelayInboxModal routes to the confirmation dialog instead of sending directly.
    if (relayCanRetryEmail(result)) {
        TextButton(onClick = onRetry, enabled = !loading) { Text("重试邮件") }
    }
}
