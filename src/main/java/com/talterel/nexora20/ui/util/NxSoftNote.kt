package com.talterel.nexora20.ui.util

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun NxSoftNote(
    text: String,
    kind: NxNoteKind,
    modifier: Modifier = Modifier
) {
    // Only WORKING follows the theme; WARN and DONE use fixed colors that stay the same in dark
    // mode, so their contrast does not follow the theme.
    val (bg, fg) = when (kind) {
        NxNoteKind.WORKING -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f) to MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
        NxNoteKind.WARN -> Color(0xFFFFF4E5) to Color(0xFF8A4B0F)
        NxNoteKind.DONE -> Color(0xFFE8F5EC) to Color(0xFF15803D)
    }

    // The caller's modifier sizes the tinted Surface. The Row's padding sits inside it, so the
    // background covers the padding.
    Surface(
        color = bg,
        shape = RoundedCornerShape(12.dp),
        modifier = modifier
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The icon takes the same fg as the text, so both match for each kind. A new
            // NxNoteKind needs a branch here and above.
            when (kind) {
                NxNoteKind.WORKING -> CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(14.dp), color = fg)
                NxNoteKind.WARN -> Text("ⓘ", color = fg, style = MaterialTheme.typography.labelLarge)
                NxNoteKind.DONE -> Text("✓", color = fg, style = MaterialTheme.typography.labelLarge)
            }
            Text(text, color = fg, style = MaterialTheme.typography.bodySmall)
        }
    }
}
