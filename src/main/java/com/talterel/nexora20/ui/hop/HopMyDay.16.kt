package com.talterel.nexora20.ui.hop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Typewriter effect: reveals the text two characters at a time, restarting when the text changes.
@Composable
private fun TypeText(text: String, size: Int, color: Color) {
    // Keyed on text so a new string starts again from zero rather than keeping the old count.
    var n by remember(text) { mutableStateOf(0) }
    LaunchedEffect(text) {
        while (n < text.length) {
            delay(14L)
            // Capped so odd lengths end exactly: for five characters n goes 2, 4, 5.
            n = (n + 2).coerceAtMost(text.length)
        }
    }
    Text(text.take(n), color = color, fontSize = size.sp)
}
