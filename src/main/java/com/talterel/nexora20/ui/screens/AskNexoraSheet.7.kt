package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Column content of the listening overlay: a title, a wave animation, the prompt,
// an optional partial transcript, and the cancel and send buttons.
@Composable
private fun NexoraListenOverlay(
    prompt: String,
    partial: String,
    pulseDelegate: State<Float>,
    onCancel: () -> Unit,
    onSend: () -> Unit,
) {
    Column(
        Modifier
            .padding(horizontal = 28.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "NEXORA",
            color = Color(0xFF38BDF8),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(18.dp))
        NexoraWaveBars()
        // Reads the pulse state; the value itself is not used.
        pulseDelegate.value
        Spacer(Modifier.height(18.dp))
        Text(
            prompt,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF7DD3FC),
            textAlign = TextAlign.Center,
        )
        // A blank or whitespace-only partial drops both the text and its 8.dp spacer, so the
        // prompt sits 16.dp above the buttons instead of leaving an empty gap.
        if (partial.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                partial,
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFFE2E8F0),
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Top alignment keeps Cancel in place when Send appears or disappears beside it.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onCancel) {
                Text("Cancel")
            }
            // Send appears only when the transcript has non-whitespace text, so onSend is never
            // offered for an empty or whitespace-only capture. Cancel stays visible in every
            // state.
            if (partial.isNotBlank()) {
                TextButton(onClick = onSend) {
                    Text("Send")
                }
            }
        }
    }
}
