/*
 * Builds a reusable modal dialog that stacks a header row, a scrollable body and a full-width
 * action button in one padded column on a rounded surface. Callers pass the body as a ColumnScope
 * lambda. Dismissing the dialog and tapping the header button both call onClose, while the bottom
 * button calls onPrimary.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.quaravel.knowpal.ui.theme.primary
import com.quaravel.knowpal.ui.theme.surface
import com.quaravel.knowpal.ui.theme.textPrimary

/**
 * A dialog with a title and close button, scrolling content, and one primary button at the bottom.
 */
@Composable
fun ModalSheet(
    title: String,
    onClose: () -> Unit,
    primaryLabel: String,
    onPrimary: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Back presses and outside taps call onClose, and the composable keeps no open state of its
    // own, so the caller must stop showing it there.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(20.dp), color = surface) {
            Column(Modifier.padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives the title all width the header button leaves, so a long
                    // title wraps instead of pushing that button off.
                    Text(title, Modifier.weight(1f), color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClose, content = ComposableSingletonsModalComponents.closeButtonContent)
                }
                // With fill = false the body shrinks to its content but is capped at the remaining
                // height, so the primary button stays visible while long content scrolls.
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = content,
                )
                Button(onPrimary, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = primary)) { Text(primaryLabel) }
            }
        }
    }
}
