/*
 * Fixed composable labels for the delete-account dialog: cancel button content and the
 * current-password field label.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val deleteAccountCancelButtonContent: @Composable RowScope.() -> Unit = { Text("取消") };

internal val currentPasswordLabel: @Composable () -> Unit = { Text("当前密码") };
