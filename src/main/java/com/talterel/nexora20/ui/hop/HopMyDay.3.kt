package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun HealthScoreBadge(score: Int, hc: Color) {
    Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The dot takes hc at 80% alpha, so it reads slightly lighter than the text drawn in full
        // hc.
        Box(Modifier.size(6.dp).background(hc.copy(0.8f), CircleShape))
        // The score is shown as given and is never clamped, so 130 renders as "Health 130/100".
        Text("Health $score/100", Modifier.padding(start = 6.dp),
            color = hc, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DayLabel(label: String, wa: Boolean) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The null content description leaves the icon out of accessibility services, so only the
        // label text is announced; the icon and the green text color both appear only when wa is
        // true.
        if (wa) Icon(Icons.AutoMirrored.Outlined.Chat, null, Modifier.padding(end = 5.dp).size(13.dp),
            tint = Color(0xFF047857))
        // maxLines = 1 keeps a long label on one line, and the overflow is clipped.
        Text(label,
            color = if (wa) Color(0xFF065F46) else Color(0xFF312E81),
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
