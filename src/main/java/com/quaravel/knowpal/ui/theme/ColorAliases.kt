package com.quaravel.knowpal.ui.theme

import androidx.compose.ui.graphics.Color

// The PascalCase names some screens use for the colours in Color.kt.
val Primary = primary
val PrimaryDark = primaryDark
val PrimaryLighter = primaryLighter
val Background = background
val BackgroundWarm = Color(0xFFFDF2F0)
val Surface = surface
val Danger = danger
val TextPrimary = textPrimary
val TextSecondary = textSecondary
