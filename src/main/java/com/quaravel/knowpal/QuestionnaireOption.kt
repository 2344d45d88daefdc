/*
 * Draws one list row: a 40 dp rounded tile filled with iconBg and holding the emoji, then a column
 * with the title above the subtitle. The caller supplies every value. The composable holds no
 * state and takes no clicks, so any tap handling has to wrap it.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaravel.knowpal.ui.theme.textPrimary
import com.quaravel.knowpal.ui.theme.textSecondary

/**
 * One questionnaire in the legal questionnaire list: an emoji tile beside its title and details.
 */
@Composable
internal fun QuestionnaireOption(emoji: String, iconBg: Color, title: String, subtitle: String) {
    // The row spans the full width with 12 dp between tile and text, and vertical centring keeps
    // the tile level with the two text lines whatever their height.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Clipping comes before background so the fill takes the 12 dp rounded shape; in the other
        // order the colour would fill the square bounds.
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(iconBg), contentAlignment = Alignment.Center) {
            Text(emoji, fontSize = 18.sp)
        }
        Column {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = textSecondary, fontSize = 12.sp)
        }
    }
}
