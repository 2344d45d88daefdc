package com.quaravel.knowpal.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette: a muted rose on warm light backgrounds. PascalCase names for the same
// colours are in ColorAliases.kt (a separate file, since each pair would share one JVM getter).
val primary = Color(0xFFB4574A)
val primaryDark = Color(0xFF8A3F35)
val primaryLighter = Color(0xFFF6DEDA)
val background = Color(0xFFF7F4F2)
val surface = Color(0xFFFFFFFF)
val danger = Color(0xFFB42318)
val success = Color(0xFF2E7D4F)
val textPrimary = Color(0xFF2B2624)
val textSecondary = Color(0xFF6B625E)
val textTertiary = Color(0xFF776E69)
