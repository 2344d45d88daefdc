package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quaravel.knowpal.ui.theme.textSecondary

/**
 * The explicit color overrides any inherited content color for this label.
 */
object ComposableSingletonsModalComponents {

    // Label of the close button in modal dialogs
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed", color = textSecondary)
    }
}
