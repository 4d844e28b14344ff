package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.ui.theme.GlassPill
import com.talterel.nexora20.ui.theme.GlassSurface
import com.talterel.nexora20.ui.theme.NxPrimaryButton

/** Colours of the Business pages' glass look. */
object HopColors {
    val Cyan = Color(0xFF0891B2)
    val TextPrimary = Color(0xFF0F172A)
    val TextSecondary = Color(0xFF64748B)
    val Warning = Color(0xFFB45309)
    val LimeBright = Color(0xFF65A30D)
}

/** A page with a back link, a title, a one-line hint under it, and scrolling content. */
@Composable
fun HopScreenScaffold(title: String, hint: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = HopColors.TextPrimary)
        }
        if (hint.isNotBlank()) Text(hint, color = HopColors.TextSecondary, fontSize = 13.sp)
        content()
    }
}

/** A glass card holding a column of content. */
@Composable
fun HopGlassCard(modifier: Modifier = Modifier, contentPadding: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit) {
    GlassSurface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.fillMaxWidth().padding(contentPadding), content = content)
    }
}

@Composable
fun HopBodyText(text: String) {
    Text(text, color = HopColors.TextPrimary, style = MaterialTheme.typography.bodyMedium)
}

/** A small pill with a state in [color]. */
@Composable
fun HopStatusChip(label: String, color: Color) {
    GlassPill(tint = color) {
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

/** A one-line notice under a form (saved, failed, ...). */
@Composable
fun HopInlineNotice(text: String) {
    Box(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Text(text, color = HopColors.TextSecondary, fontSize = 12.sp)
    }
}

/** The page's main action, in the app's primary button look. */
@Composable
fun HopPrimaryButton(text: String, onClick: () -> Unit) {
    NxPrimaryButton(text, onClick, Modifier.fillMaxWidth())
}
