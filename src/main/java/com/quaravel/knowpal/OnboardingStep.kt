/*
 * Immutable record of one onboarding step's texts, integer icon and background Color.
 */
package com.quaravel.knowpal

import androidx.compose.ui.graphics.Color

data class OnboardingStep(val title: String, val subtitle: String, val icon: Int, val iconBg: Color)
