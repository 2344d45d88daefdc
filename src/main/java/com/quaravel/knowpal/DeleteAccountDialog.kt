/*
 * Shows a confirmation dialog that collects the current password and passes it to onDelete when
 * the user confirms account deletion. The password is held in remembered local state. While busy
 * is true, outside-tap dismissal, the text field and both buttons are disabled. The dialog never
 * closes itself after onDelete, so the caller owns both the busy flag and closing.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun DeleteAccountDialog(
    busy: Boolean,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
    title: String = "注销账号并删除数据",
    description: String = "此操作会永久删除账号、聊天、AI 记忆和关联评估，包括共同参与的双人评估。请输入当前密码确认。",
) {
    // Not reset after onDelete, so the typed password stays while the dialog remains shown.
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(description)
                Text("服务之外的备份副本按隐私政策的保留期限处理。")
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("当前密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    enabled = !busy,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onDelete(password) }, enabled = !busy && password.isNotBlank()) {
                // The button needs a non-blank password, but the value is sent untrimmed.
                Text(if (busy) "正在删除…" else "永久删除")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("取消") }
        },
    )
}
