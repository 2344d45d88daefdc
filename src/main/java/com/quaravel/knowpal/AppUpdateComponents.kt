/*
 * Renders the four full-screen overlays of the in-app update flow: a version dialog, an update
 * prompt, a download progress card and a fading toast. Each overlay is stateless apart from the
 * toast's own fade: it draws what its parameters say and reports taps through the callbacks, so
 * the caller owns loading, error, progress and visibility state and decides when to show or remove
 * each one. The three card overlays share one layout of a dimmed full-screen box, a rounded
 * surface and a padded column.
 */
package com.quaravel.knowpal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaravel.knowpal.ui.theme.danger
import com.quaravel.knowpal.ui.theme.primary
import com.quaravel.knowpal.ui.theme.success
import com.quaravel.knowpal.ui.theme.surface
import com.quaravel.knowpal.ui.theme.textPrimary
import com.quaravel.knowpal.ui.theme.textSecondary
import com.quaravel.knowpal.ui.theme.textTertiary

/**
 * Shows the current version and, depending on the caller's state, a spinner, an error with retry,
 * an update offer or an up-to-date notice; the caller moves between these by changing the loading,
 * error and info arguments.
 */
@Composable
fun AboutVersionDialog(
    loading: Boolean,
    info: AppUpdateInfo?,
    error: String?,
    onRetry: () -> Unit,
    onUpdate: () -> Unit,
    onClose: () -> Unit
) {
    // The scrim fills the screen, and its empty click handler absorbs taps so they neither reach
    // the screen below nor dismiss the dialog; closing happens only through the buttons.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x8A1A1A1A))
            .clickable(onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = surface,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            modifier = Modifier.padding(28.dp)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("关于知伴", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("当前版本：${BuildConfig.VERSION_NAME}", color = textSecondary, fontSize = 13.sp)
                // The branches are checked in order, so loading hides any stale error or info, and
                // an error hides info. When none applies (not loading, no error, info null), only
                // the title and version lines appear and no button is shown.
                when {
                    loading -> {
                        Text("正在检查最新版本...", color = textSecondary, fontSize = 13.sp)
                        LinearProgressIndicator(color = primary, modifier = Modifier.fillMaxWidth())
                    }
                    error != null -> {
                        Text(error, color = danger, fontSize = 13.sp)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            TextButton(onClick = onClose, modifier = Modifier.weight(1f)) {
                                Text("关闭")
                            }
                            Button(
                                onClick = onRetry,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = primary)
                            ) {
                                Text("重试")
                            }
                        }
                    }
                    // Comparing with true makes a null info fall through to the next branches
                    // instead of failing; the smart cast lets the branch body read info's fields
                    // directly.
                    info?.updateAvailable == true -> {
                        Text(
                            "发现新版本 ${info.latestVersionName}，是否现在升级？",
                            color = textPrimary,
                            fontSize = 14.sp
                        )
                        // Blank notes, including only whitespace, are skipped so no empty text
                        // block adds spacing to the column.
                        if (info.releaseNotes.isNotBlank()) {
                            Text(info.releaseNotes, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // With a forced update the later button is left out, and the single
                            // upgrade button's weight of 1 makes it take the whole row width.
                            if (!info.forceUpdate) {
                                TextButton(onClick = onClose, modifier = Modifier.weight(1f)) {
                                    Text("稍后")
                                }
                            }
                            Button(
                                onClick = onUpdate,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = primary)
                            ) {
                                Text("立即升级")
                            }
                        }
                    }
                    // Reached only when info exists but reports no update, so this is the
                    // up-to-date result; its one button just closes.
                    info != null -> {
                        Text("当前已是最新版本", color = success, fontSize = 14.sp)
                        Button(
                            onClick = onClose,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = primary)
                        ) {
                            Text("知道了")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Modal card for an update download in progress; progress is expected as a fraction from 0 to 1,
 * which both the bar and the percentage label read.
 */
@Composable
fun DownloadProgressOverlay(progress: Float, onCancel: () -> Unit) {
    // Same tap-absorbing scrim as the version dialog, so the only way out during a download is the
    // cancel button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x8A1A1A1A))
            .clickable(onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = surface,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            modifier = Modifier.padding(28.dp)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("正在下载更新", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                LinearProgressIndicator(progress = progress, color = primary, modifier = Modifier.fillMaxWidth())
                // The percentage is truncated, not rounded: a progress of 0.456 gives 45.6, shown
                // as "45%", and 0.999 shows as "99%".
                Text("${(progress * 100).toInt()}%", color = textSecondary, fontSize = 14.sp)
                Text("下载完成后将打开安装界面", color = textTertiary, fontSize = 12.sp)
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsAppUpdateComponents.cancelDownloadButtonContent
                )
            }
        }
    }
}

/**
 * Update prompt shown when an update is already known, listing both versions and the release
 * notes; with forceUpdate the later option is removed and a warning is added, leaving upgrade as
 * the only action.
 */
@Composable
fun AppUpdateOverlay(update: AppUpdateInfo, onUpdate: () -> Unit, onLater: () -> Unit) {
    // Taps outside the card are swallowed by the scrim, so a forced update cannot be bypassed by
    // tapping the backdrop.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x8A1A1A1A))
            .clickable(onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = surface,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            modifier = Modifier.padding(28.dp)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("发现新版本", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "当前版本：${BuildConfig.VERSION_NAME}    最新版本：${update.latestVersionName}",
                    color = textSecondary,
                    fontSize = 13.sp
                )
                if (update.releaseNotes.isNotBlank()) {
                    Text(update.releaseNotes, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
                }
                // The warning line appears only in the forced case, matching the button row below
                // that loses its later option.
                if (update.forceUpdate) {
                    Text("该版本包含重要更新，需要升级后继续使用。", color = danger, fontSize = 12.sp)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (!update.forceUpdate) {
                        TextButton(
                            onClick = onLater,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("稍后")
                        }
                    }
                    // When the later button is absent, this button's weight alone makes it span
                    // the full row.
                    Button(
                        onClick = onUpdate,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) {
                        Text("立即升级")
                    }
                }
            }
        }
    }
}

/**
 * Shows a message pill near the top of the screen that fades out and then asks the caller to
 * remove it through onDismiss.
 */
@Composable
fun ToastOverlay(message: String, onDismiss: () -> Unit) {
    // Keyed on the message, so a new message starts again from the visible state instead of
    // reusing the finished fade.
    var visible by remember(message) { mutableStateOf(true) }
    // Alpha starts at 1 on the first composition; once visible turns false it animates to 0 over
    // 800 ms, and the finish listener calls onDismiss only when the animation ended in the hidden
    // state, not after a fade back in.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(800),
        label = "toastAlpha",
        finishedListener = { if (!visible) onDismiss() }
    )
    // Runs once per message right after composition and immediately starts the fade, so each toast
    // is shown at full opacity only as the 800 ms fade begins, with no separate hold time.
    LaunchedEffect(message) { visible = false }

    Box(
        modifier = Modifier.fillMaxSize().padding(top = 48.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Only the pill is faded; the full-screen box around it serves to place the pill at the
        // top centre below the 48 dp top padding.
        Surface(
            shape = CircleShape,
            color = Color(0xE62D2D2D),
            tonalElevation = 0.dp,
            shadowElevation = 4.dp,
            modifier = Modifier.alpha(alpha)
        ) {
            Text(
                message,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 12.sp
            )
        }
    }
}
