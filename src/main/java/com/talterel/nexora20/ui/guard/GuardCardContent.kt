package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Face of the dashboard Guard card: the title, a summary line of the [count] open issues and a
 * pill with the count in the card's [accent] colour. Nothing but the title shows at zero issues.
 */
@Composable
internal fun GuardCardContent(count: Int, accent: Color, business: String, d: GuardIssues) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                if (business == "hop") "🛡 NEXORA Guard" else "🛡 NEXORA Guard · Distribution",
                color = Color(0xFF111827), fontWeight = FontWeight.Bold)
            Text(
                when {
                    count == 0 -> "All clear — nothing needs your attention."
                    d.alerts > 0 -> "${d.alerts} urgent · $count to check. Tap to see."
                    else -> "$count thing(s) to check. Tap to see."
                },
                color = Color(0xFF374151), style = MaterialTheme.typography.bodySmall)
        }
        if (count > 0) {
            Box(Modifier.background(accent, RoundedCornerShape(999.dp)).padding(horizontal = 10.dp, vertical = 4.dp)) {
                Text("$count", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
