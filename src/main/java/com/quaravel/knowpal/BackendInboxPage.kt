/*
 * Pairs a list of AppInboxMessage items with an unread count held separately.
 */
package com.quaravel.knowpal

data class BackendInboxPage(
    val items: List<AppInboxMessage>,
    val unreadCount: Int
)
