package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.theme.GlassPill

/**
 * Small pill over the app while a WhatsApp export/import runs: the in-flight label, or the share
 * of the batch already read from [WaProgress]. A tap opens the WhatsApp expenses dialog that
 * [WaExpensesHost] shows; an error stays until tapped away.
 */
@Composable
fun WaProgressPill() {
    val ctx = LocalContext.current
    // The batch total survives a restart in prefs.
    LaunchedEffect(Unit) { WaProgress.load(ctx) }
    val error = WaProgress.error.value
    if (!WaProgress.active && error == null) return
    Box(
        Modifier.fillMaxSize().navigationBarsPadding().padding(bottom = 88.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        GlassPill(
            modifier = Modifier.clickable {
                if (error != null) WaProgress.error.value = null else WaExpenses.open.value = true
            },
            tint = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (error == null) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                Text(
                    error ?: WaProgress.uploading.value
                        ?: "WhatsApp files: ${WaProgress.percent()}% read · ${WaProgress.waiting.intValue} waiting",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
