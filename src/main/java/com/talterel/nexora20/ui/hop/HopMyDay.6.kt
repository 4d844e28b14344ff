package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val MD_INK = Color(0xFF0F172A)
internal val MD_MUTED = Color(0xFF64748B)

// Runs the callback and captures any thrown error in the returned Result.
private fun onChangedSafe(f: () -> Unit): Result<Unit> = runCatching { f() }

@Composable
private fun PrefRow(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column all width the switch leaves, so long titles wrap instead
        // of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = MD_INK, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = MD_MUTED, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        // The switch only shows the passed-in state; it flips when the caller updates on after
        // onChange.
        Switch(checked = on, onCheckedChange = onChange)
    }
}
