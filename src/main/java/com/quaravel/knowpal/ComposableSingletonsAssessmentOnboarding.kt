/*
 * Supplies a single prebuilt button-content lambda for the assessment onboarding screen, drawing a
 * SemiBold label, and the object builds it once for reuse.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Button content of the assessment onboarding screen.
object ComposableSingletonsAssessmentOnboarding {

    internal val agreeAndScreenButtonContent: @Composable RowScope.() -> Unit =
        {
            Text("同意并进行安全筛查", fontWeight = FontWeight.SemiBold)
        }
}
