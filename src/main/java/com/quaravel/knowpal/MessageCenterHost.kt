/*
 * Holds the signed-in account's message-center state and connects two relay screens to backend
 * calls. InboxState keeps the loaded page, a loading flag, an error text and the ids to alert on.
 * Its load fills these from the client callback, and markRead and readAll reload after the backend
 * answers. InboxAlert triggers a load when the token or active flag changes and shows the alert
 * while ids are pending; alertShown stores them so later loads treat them as seen. RelayInboxHost
 * keeps its own record list and patches it after each action.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * The message center's page of the signed-in account. The Messages tab, the unread count on the
 * tab and the new-message alert all read it.
 */
internal class InboxState(private val client: BackendClient, private val store: KnowPalStore) {
    /**
     * Starts as an empty page so the tab and list have a value before the first load returns.
     */
    var page by mutableStateOf(BackendInboxPage(emptyList(), 0))
        private set
    var loading by mutableStateOf(false)
        private set
    /**
     * An empty string means no error; a successful load clears it.
     */
    var error by mutableStateOf("")
        private set
    /** New items the alert tells of; none while notifications are off. */
    var alertIds by mutableStateOf(emptySet<String>())
        private set

    fun load(token: String) {
        // Stays true until the client callback runs; on failure the previous page is kept.
        loading = true
        client.loadInbox(token) { result ->
            loading = false
            result.onSuccess { loaded ->
                page = loaded
                error = ""
                // Pending alert ids are the new items not yet in the stored shown set; this step
                // is skipped when notifications are off.
                if (store.notificationsEnabled()) alertIds = unseenInboxReminderIds(loaded.items, store.shownMessageReminderIds())
            }.onFailure { error = it.message ?: "消息加载失败" }
        }
    }

    /** Either button of the alert counts its items as shown, so they are not announced again. */
    fun alertShown() {
        // Adds to the stored set rather than replacing it, so ids shown earlier stay counted;
        // clearing alertIds then hides the dialog.
        store.saveShownMessageReminderIds(store.shownMessageReminderIds() + alertIds)
        alertIds = emptySet()
    }

    fun markRead(token: String, item: AppInboxMessage) {
        // Only items with a blank readAt reach the backend, and the callback reloads the whole
        // page whatever the result.
        if (item.readAt.isBlank()) client.markInboxRead(token, item.id) { load(token) }
    }

    fun readAll(token: String) {
        loading = true
        // On success, loading stays true until the reload's own callback resets it; only a failure
        // resets it here.
        client.markAllInboxRead(token) { result ->
            result.onSuccess { load(token) }.onFailure { loading = false; error = it.message ?: "操作失败" }
        }
    }
}

/**
 * Loads the message center whenever the main screen shows for an account, and tells of new items
 * there; "view" leads to the Messages tab.
 */
@Composable
internal fun InboxAlert(inbox: InboxState, token: String?, active: Boolean, onView: () -> Unit) {
    // Keyed on token and active, so a new account or a return to the main screen reloads; a null
    // token loads nothing.
    LaunchedEffect(token, active) { if (active && token != null) inbox.load(token) }
    if (active && inbox.alertIds.isNotEmpty()) {
        // The view button records the ids as shown before navigating; the other button only
        // records them.
        MessageAlertDialog(inbox.alertIds.size, { inbox.alertShown(); onView() }, inbox::alertShown)
    }
}

/** The relay composer on the account's backend calls; a reply comes with its recipient. */
@Composable
internal fun RelayComposerModal(
    client: BackendClient,
    token: String,
    recipient: RelayRecipient?,
    onClose: () -> Unit,
    onOpenInbox: () -> Unit,
    onRate: (ExperienceTarget) -> Unit,
    onToast: (String) -> Unit,
) {
    // Each callback closes over the token, so the modal never handles it; the safety
    // acknowledgement ignores its result.
    MessageRelayModal(
        initialRecipient = recipient,
        onClose = onClose,
        onCopied = { onToast("已复制") },
        onValidateRecipient = { checked, done -> client.validateRelayRecipient(token, checked, done) },
        onGenerate = { request, done -> client.generateRelayDraft(token, request, done) },
        onSend = { preview, done -> client.sendRelayMessage(token, preview, done) },
        onRefreshStatus = { id, done -> client.relayMessageStatus(token, id, done) },
        onRetryEmail = { id, done -> client.retryRelayEmail(token, id, done) },
        onCheckSafety = { check, done -> client.checkRelaySafety(token, check, done) },
        onAcknowledgeSafety = { id -> client.acknowledgeRelaySafety(token, id) {} },
        onOpenInbox = onOpenInbox,
        onRate = onRate,
    )
}

/** The relay inbox on the account's backend calls; a refresh or retry is merged into its record. */
@Composable
internal fun RelayInboxHost(
    client: BackendClient,
    token: String,
    initialMessageId: String,
    onClose: () -> Unit,
    onReply: (RelayRecipient) -> Unit,
) {
    var items by remember { mutableStateOf(emptyList<RelayMessageRecord>()) }
    // Starts true because the LaunchedEffect below loads at once.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    fun load() {
        loading = true
        client.loadRelayMessages(token) { result ->
            loading = false
            result.onSuccess { items = it; error = "" }.onFailure { error = it.message ?: "消息加载失败" }
        }
    }
    fun merge(result: RelayDeliveryResult) {
        // Passes every record with the result to relayUpdateDelivery and keeps whatever it
        // returns.
        items = items.map { relayUpdateDelivery(it, result) }
    }
    LaunchedEffect(token) { load() }
    RelayInboxModal(
        items, loading, error, onClose, ::load,
        onDelete = { id ->
            loading = true
            client.deleteRelayMessage(token, id) { result ->
                loading = false
                // Removes the record locally instead of reloading the list.
                result.onSuccess { items = items.filter { it.id != id } }.onFailure { error = it.message ?: "删除失败" }
            }
        },
        onRead = { id ->
            client.markRelayMessageRead(token, id) { result ->
                result.onSuccess { readAt -> items = items.map { if (it.id == id) it.copy(readAt = readAt) else it } }
                    .onFailure { error = it.message ?: "操作失败" }
            }
        },
        onReply = { record -> relayReplyRecipient(record)?.let(onReply) },
        onRefreshStatus = { id ->
            loading = true
            client.relayMessageStatus(token, id) { result ->
                loading = false
                result.onSuccess(::merge).onFailure { error = it.message ?: "状态刷新失败" }
            }
        },
        onRetryEmail = { id ->
            loading = true
            client.retryRelayEmail(token, id) { result ->
                loading = false
                result.onSuccess(::merge).onFailure { failure ->
                    items.firstOrNull { it.id == id }?.let { merge(relayAfterRetryFailure(relayRecordDelivery(it), failure)) }
                    error = failure.message ?: "邮件重试失败"
                }
            }
        },
        initialMessageId = initialMessageId,
    )
}
