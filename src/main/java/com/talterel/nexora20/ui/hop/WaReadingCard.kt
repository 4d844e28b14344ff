package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.delay

/**
 * How far the background import has got: the upload step, then the share of screenshots the
 * server has read. While some still wait, the review is fetched again every few seconds and
 * handed to [onReviewed]. An error stays until dismissed, which also calls [onClose].
 */
@Composable
fun WaReadingCard(review: JsonObject?, onReviewed: (JsonObject) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The review, when it says so, is the fresher count of screenshots still waiting.
    LaunchedEffect(review) {
        review?.get("waiting")?.takeIf { it.isJsonPrimitive }?.let { WaProgress.waiting.intValue = it.asInt }
    }
    val waiting = WaProgress.waiting.intValue
    LaunchedEffect(waiting > 0) {
        while (WaProgress.waiting.intValue > 0) {
            delay(4000)
            runCatching { HopJsonApi.get(tokenFrom(ctx), "/api/v1/hop/wa/review").asJsonObject }
                .onSuccess { WaProgress.waiting.intValue = num(it, "waiting").toInt(); onReviewed(it) }
        }
    }
    val error = WaProgress.error.value
    if (!WaProgress.active && error == null) return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)) {
        Column(Modifier.padding(12.dp)) {
            if (error != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { WaProgress.error.value = null; onClose() }) { Text("OK") }
                }
                return@Column
            }
            Text(WaProgress.uploading.value ?: "Reading screenshots · ${WaProgress.percent()}% · $waiting waiting",
                fontWeight = FontWeight.SemiBold)
            if (WaProgress.uploading.value != null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 6.dp))
            else LinearProgressIndicator(progress = { WaProgress.percent() / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        }
    }
}
