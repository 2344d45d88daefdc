/*
 * Builds the profile, settings, research-consent and about/update dialogs. Each keeps its form
 * fields and a busy flag in remembered Compose state and sends changes through BackendClient
 * callbacks. Requests set busy before the call and clear it in the callback, and while it is set
 * the save and account buttons are disabled or do nothing. Local effects in KnowPalStore are
 * applied only after the backend reports success. AppUpdates links a version check to AboutModal
 * and the update overlays, and downloadUpdate fetches the package on a worker thread, posting
 * progress and the result back to the main looper before the package is handed to the system
 * installer.
 */
package com.quaravel.knowpal

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.quaravel.knowpal.ui.theme.danger
import com.quaravel.knowpal.ui.theme.textPrimary
import com.quaravel.knowpal.ui.theme.textSecondary
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

// 个人资料弹窗
@Composable
internal fun ProfileModal(client: BackendClient, token: String, onClose: () -> Unit, onToast: (String) -> Unit) {
    // user stays null until the profile loads, and the save action checks it, so after a failed
    // load the sheet can't save.
    var user by remember { mutableStateOf<BackendUser?>(null) }
    var phone by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf("") }
    var birthDate by remember { mutableStateOf("") }
    // busy starts true, so the button shows the waiting label and save is ignored until the first
    // load answers.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(token) {
        // Keyed on token, so a new token reloads the profile and overwrites whatever is in the
        // fields.
        client.loadProfile(token) { result ->
            busy = false
            result.onSuccess {
                // Every editable field is seeded from the loaded user, so the text fields start
                // from the stored values.
                user = it; phone = it.phone; nickname = it.nickname; avatar = it.avatar; gender = it.gender; birthDate = it.birthDate
            }.onFailure { error = it.message ?: "加载失败" }
        }
    }
    ModalSheet("个人资料", onClose, if (busy) "请稍候…" else "保存资料", {
        if (!busy && user != null) {
            busy = true
            error = ""
            // Fields are trimmed before sending, so a field holding only spaces goes out as an
            // empty string.
            client.updateProfile(token, phone.trim(), nickname.trim(), avatar.trim(), gender.trim(), birthDate.trim()) { result ->
                busy = false
                // The sheet closes only on success; on failure it stays open with the message, and
                // the edits are kept.
                result.onSuccess { onToast("资料已保存"); onClose() }.onFailure { error = it.message ?: "保存失败" }
            }
        }
    }) {
        // Name and email are shown read-only; updateProfile takes no such fields.
        user?.let { Text("${it.name} · ${it.email}", color = textPrimary) }
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true)
        OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
        OutlinedTextField(avatar, { avatar = it }, Modifier.fillMaxWidth(), label = { Text("头像") }, singleLine = true)
        OutlinedTextField(gender, { gender = it }, Modifier.fillMaxWidth(), label = { Text("性别") }, singleLine = true)
        OutlinedTextField(birthDate, { birthDate = it }, Modifier.fillMaxWidth(), label = { Text("出生日期（如 1990-01-31）") }, singleLine = true)
        if (error.isNotEmpty()) Text(error, color = danger, fontSize = 13.sp)
    }
}

// 设置弹窗：通知、研究授权与账号操作
@Composable
internal fun SettingsModal(
    client: BackendClient,
    store: KnowPalStore,
    token: String,
    onClose: () -> Unit,
    onOpen: (ModalType) -> Unit,
    onSignedOut: () -> Unit,
    onToast: (String) -> Unit,
) {
    // Read from the store once, when the sheet enters composition; the switch writes the store
    // before the state, so the two stay in step.
    var notifications by remember { mutableStateOf(store.notificationsEnabled()) }
    // true: clear this account's data; false: close the account; null: no dialog.
    var eraseDialog by remember { mutableStateOf<Boolean?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Shared failure path for the account actions: it re-enables the buttons, closes any password
    // dialog and shows the message, falling back to 操作失败 when the error has none.
    val failed = { failure: Throwable -> busy = false; eraseDialog = null; error = failure.message ?: "操作失败" }
    eraseDialog?.let { erase ->
        val onDelete = { password: String ->
            busy = true
            error = ""
            if (erase) {
                // Erasing keeps the account, so only the business cache is cleared locally and the
                // user stays signed in.
                client.eraseAccountData(token, password) { result ->
                    result.onSuccess { busy = false; eraseDialog = null; store.clearBusinessCache(); onToast("已清除当前账号数据") }.onFailure(failed)
                }
            } else {
                // After a deletion succeeds, all local account data is cleared before onSignedOut
                // runs and the toast shows.
                client.deleteAccount(token, password) { result ->
                    result.onSuccess { busy = false; store.clearAccountData(); onSignedOut(); onToast("账号已注销") }.onFailure(failed)
                }
            }
        }
        // Both choices use DeleteAccountDialog; the erase case supplies its own title and
        // description, and the delete case keeps the dialog's defaults.
        if (erase) {
            DeleteAccountDialog(
                busy, onDelete, { eraseDialog = null },
                title = "清除当前账号数据",
                description = "此操作会删除本账号的聊天、AI 记忆、评估和反馈等数据，账号本身保留。请输入当前密码确认。",
            )
        } else {
            DeleteAccountDialog(busy, onDelete, { eraseDialog = null })
        }
    }
    ModalSheet("设置", onClose, "完成", onClose) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("新消息提醒", Modifier.weight(1f), color = textPrimary)
            Switch(notifications, { store.setNotificationsEnabled(it); notifications = it })
        }
        TextButton({ onOpen(ModalType.ResearchConsent) }) { ComposableSingletonsMainActivity.getResearchConsentTitle()() }
        TextButton({ onOpen(ModalType.ExperienceFeedbackHistory) }, content = ComposableSingletonsSettingsScreens.experienceFeedbackButtonContent)
        // Signs out at once without waiting for the logout request, and this button is not
        // disabled while busy.
        TextButton({ client.logout(token); onSignedOut() }, content = ComposableSingletonsSettingsScreens.signOutButtonContent)
        TextButton({
            busy = true
            error = ""
            // Clearing needs the user id, so the profile loads first and clearUserData is chained
            // inside its callback. A failure in either step ends in failed. On success the local
            // chat is cleared and the saved conversation id is set to an empty string.
            client.loadProfile(token) { loaded ->
                loaded.onSuccess { user ->
                    client.clearUserData(token, user.id) { result ->
                        result.onSuccess { busy = false; store.clearChat(); store.saveConversationId(""); onToast("已清除本地聊天和 AI 记忆") }.onFailure(failed)
                    }
                }.onFailure(failed)
            }
        }, enabled = !busy, content = ComposableSingletonsSettingsScreens.clearLocalChatButtonContent)
        // true opens the erase form of the password dialog; the next button sets false, which
        // opens account deletion.
        TextButton({ eraseDialog = true }, enabled = !busy, content = ComposableSingletonsSettingsScreens.clearAccountDataButtonContent)
        TextButton({ eraseDialog = false }, enabled = !busy, content = ComposableSingletonsSettingsScreens.deleteAccountButtonContent)
        if (error.isNotEmpty()) Text(error, color = danger, fontSize = 13.sp)
    }
}

// 自愿授权案例研究
@Composable
internal fun ResearchConsentDialog(client: BackendClient, store: KnowPalStore, token: String, onClose: () -> Unit, onToast: (String) -> Unit) {
    var chat by remember { mutableStateOf(false) }
    var assessment by remember { mutableStateOf(false) }
    // busy starts true, so the checkboxes and both buttons stay disabled until the current consent
    // flags arrive.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(token) {
        client.loadProfile(token) { result ->
            busy = false
            result.onSuccess { chat = it.researchChat; assessment = it.researchAssessment }.onFailure { error = it.message ?: "加载失败" }
        }
    }
    // Both flags are always sent together. The decline button calls save(false, false), so
    // declining revokes both consents on the server rather than only closing the dialog.
    val save = { chatConsent: Boolean, assessmentConsent: Boolean ->
        busy = true
        error = ""
        client.setResearchConsent(token, chatConsent, assessmentConsent) { result ->
            busy = false
            result.onSuccess {
                // Uses the flags from the server's reply, not the checkboxes, so the store's
                // research switch matches what was saved; it is on if either consent is on.
                store.setResearchEnabled(it.researchChat || it.researchAssessment)
                onToast(if (it.researchChat || it.researchAssessment) "已保存研究授权" else "已不授权案例研究")
                onClose()
            }.onFailure { error = it.message ?: "保存失败" }
        }
    }
    // Outside taps and back do nothing while busy, so the dialog stays open until the request
    // answers.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = ComposableSingletonsMainActivity.getResearchConsentTitle(),
        text = {
            Column {
                Text("授权后，去标识化的记录可用于改进服务的案例研究。授权完全自愿，不影响使用，可随时在这里撤回。", color = textSecondary, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(chat, { chat = it }, enabled = !busy)
                    Text("聊天记录")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(assessment, { assessment = it }, enabled = !busy)
                    Text("评估记录")
                }
                if (error.isNotEmpty()) Text(error, color = danger, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton({ save(chat, assessment) }, enabled = !busy) { Text("保存授权") } },
        dismissButton = { TextButton({ save(false, false) }, enabled = !busy, content = ComposableSingletonsMainActivity.getDeclineConsentButtonContent()) },
    )
}

// 关于与升级：启动时检查新版本，关于弹窗，下载并交给系统安装器
@Composable
internal fun AppUpdates(client: BackendClient, aboutOpen: Boolean, onAboutClose: () -> Unit, onToast: (String) -> Unit) {
    val context = LocalContext.current
    // Set only when the check reports an available update. A failed check leaves it null, so no
    // overlay appears.
    var update by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // null means no download is running; otherwise it holds the 0 to 1 fraction shown by
    // DownloadProgressOverlay.
    var progress by remember { mutableStateOf<Float?>(null) }
    // Holds the flag of the latest download, so cancel reaches the thread that is running; each
    // download swaps in a new flag, so cancelling one can't stop a later one.
    var cancelled by remember { mutableStateOf(AtomicBoolean()) }
    // Keyed on client, so the check runs once per client instance and not on each recomposition.
    LaunchedEffect(client) {
        client.checkAppVersion(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) { result ->
            result.onSuccess { if (it.updateAvailable) update = it }
        }
    }
    // Each download gets a fresh flag and writes to cacheDir/updates, named after the latest
    // version name. Setting progress to 0 shows the progress overlay at once.
    val download = { info: AppUpdateInfo ->
        // A forced update stays on screen after the download, so it can't be put off.
        if (!info.forceUpdate) update = null
        val flag = AtomicBoolean()
        cancelled = flag
        progress = 0f
        val file = File(context.cacheDir, "updates/knowpal-${info.latestVersionName}.apk")
        downloadUpdate(info.downloadUrl, file, flag, { progress = it }) { result ->
            progress = null
            result.onSuccess {
                // The authority is APPLICATION_ID plus .fileprovider, and it yields a content URI
                // for the cached file.
                val uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", it)
                // ACTION_VIEW with the package-archive MIME type goes to the system installer, and
                // FLAG_GRANT_READ_URI_PERMISSION lets it read the content URI.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }.onFailure { onToast(it.message ?: "下载失败") }
        }
    }
    // Choosing update in the about dialog closes that dialog before the download starts.
    if (aboutOpen) AboutModal(client, onAboutClose) { onAboutClose(); download(it) }
    val current = update
    // The update overlay hides while progress is set. After a forced update's download ends,
    // progress returns to null and the overlay comes back, because update was kept.
    if (current != null && progress == null) AppUpdateOverlay(current, { download(current) }, { update = null })
    // Cancel sets the flag and hides the overlay at once. downloadUpdate posts nothing once the
    // flag is set, so no result or install follows.
    progress?.let { DownloadProgressOverlay(it) { cancelled.set(true); progress = null } }
}

/**
 * Runs its own version check when opened and passes check as the retry action, so the dialog can
 * ask again after an error. loading is set and error cleared before each request.
 */
@Composable
private fun AboutModal(client: BackendClient, onClose: () -> Unit, onUpdate: (AppUpdateInfo) -> Unit) {
    var loading by remember { mutableStateOf(true) }
    var info by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val check = {
        loading = true
        error = null
        client.checkAppVersion(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) { result ->
            loading = false
            result.onSuccess { info = it }.onFailure { error = it.message ?: "检查更新失败" }
        }
    }
    LaunchedEffect(Unit) { check() }
    // The update action does nothing until a check has returned info.
    AboutVersionDialog(loading, info, error, check, { info?.let(onUpdate) }, onClose)
}

// Downloads on its own thread; progress and the result arrive on the main thread, nothing once cancelled.
private fun downloadUpdate(url: String, file: File, cancelled: AtomicBoolean, onProgress: (Float) -> Unit, onDone: (Result<File>) -> Unit) {
    // Posting through a main-looper Handler keeps callbacks that change Compose state on the UI
    // thread.
    val mainHandler = Handler(Looper.getMainLooper())
    Thread {
        // runCatching turns any exception, including the IOException HttpURLConnection throws from
        // inputStream on an HTTP error status, into a failed Result for onDone.
        val result = runCatching {
            file.parentFile?.mkdirs()
            val connection = URL(url).openConnection() as HttpURLConnection
            // contentLengthLong is -1 when no length is sent, and then the fraction below stays 0.
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    // The flag is checked before each read, so a cancel stops the loop within one
                    // buffer.
                    while (!cancelled.get()) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Example: 8192 bytes of a 1,000,000-byte file give 0.008192. Each chunk
                        // posts one progress update.
                        val fraction = if (total > 0) done.toFloat() / total else 0f
                        // The flag is checked again when the post runs, so updates queued before a
                        // cancel are dropped.
                        mainHandler.post { if (!cancelled.get()) onProgress(fraction) }
                    }
                }
            }
            connection.disconnect()
            file
        }
        // Posted for success and failure alike, but skipped if a cancel happened before it runs.
        mainHandler.post { if (!cancelled.get()) onDone(result) }
    }.start()
}
