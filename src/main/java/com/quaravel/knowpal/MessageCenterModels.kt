/*
 * Pure helpers that decide which inbox messages show, whether a message offers an action, and what
 * status, validity and label text the message center displays. inboxMessageCanAct gates
 * inboxMessageActionLabel, so a message that cannot act always gets an empty label.
 */
package com.quaravel.knowpal

/**
 * With unreadOnly, keeps only messages flagged attentionRequired; otherwise it returns the input
 * list itself.
 */
fun visibleInboxMessages(
    items: List<AppInboxMessage>,
    unreadOnly: Boolean,
): List<AppInboxMessage> = if (unreadOnly) items.filter { it.attentionRequired } else items

fun inboxMessageCanAct(message: AppInboxMessage): Boolean {
    if (!message.actionAvailable) return false
    // A relay needs a message id. An invite needs a blank, pending or accepted status plus a
    // session id or invite code. Any other kind never acts.
    return when (message.kind) {
        "relay" -> message.relayMessageId.isNotBlank()
        "assessment_invite" -> message.status in setOf("", "pending", "accepted") &&
            (message.assessmentSessionId.isNotBlank() || message.inviteCode.isNotBlank())
        else -> false
    }
}

fun inboxMessageActionLabel(message: AppInboxMessage): String =
    when {
        !inboxMessageCanAct(message) -> ""
        // A label supplied on the message takes priority over the fixed defaults below.
        message.actionLabel.isNotBlank() -> message.actionLabel
        message.kind == "relay" -> "查看消息"
        message.status == "accepted" -> "进入测评"
        else -> "查看邀请"
    }

/**
 * A blank status depends on actionAvailable, and unrecognised statuses fall to a generic label.
 */
fun inboxInvitationStatus(message: AppInboxMessage): String =
    when (message.status) {
        "accepted" -> "已接受"
        "completed" -> "已完成"
        "cancelled" -> "已取消"
        "declined" -> "已拒绝"
        "expired" -> "已过期"
        "paused" -> "已暂停"
        "pending" -> "等待回应"
        "unavailable" -> "暂不可用"
        "" -> if (message.actionAvailable) "待查看" else "暂不可用"
        else -> "状态待确认"
    }

fun inboxInvitationValidityLabel(message: AppInboxMessage): String =
    when {
        // Only assessment invites get validity text, and expired and pending statuses each split
        // on whether expiresAt is blank.
        message.kind != "assessment_invite" -> ""
        message.status == "expired" && message.expiresAt.isBlank() -> "此邀请已过期，请对方重新邀请"
        message.status == "expired" -> "邀请到期时间"
        message.status == "pending" && message.expiresAt.isBlank() -> "邀请有效期请查看详情"
        message.status == "pending" -> "接受邀请截止"
        else -> ""
    }

/**
 * Zero and negative counts both produce the no-unread text.
 */
fun inboxUnreadDescription(unreadCount: Int): String =
    if (unreadCount > 0) "消息，${unreadCount}条未读" else "消息，无未读消息"

fun newMessageAlertText(newMessageCount: Int): String =
    if (newMessageCount > 0) "你有 $newMessageCount 条新消息，可前往消息页查看。" else "可前往消息页查看收到的消息。"
