package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.util.HopDocLayout

object HopQaMarks {
    val screens = mutableStateOf<JsonObject?>(null)
    private var loaded = false

    /**
     * loaded is set only on success, so failed fetches retry next call; screens stays null unless
     * "show" is true.
     */
    suspend fun load(token: String) {
        if (loaded) return
        runCatching {
            HopJsonApi.get(token, "/api/v1/hop/qa-marks").asJsonObject
        }.onSuccess { body ->
            loaded = true
            screens.value = if (body.get("show")?.asBoolean == true) body.getAsJsonObject("screens") else null
        }
    }
}

/** Small green "Tested & Passed" pill for a screen; tapping it shows the passed checks. */
@Composable
fun HopQaBadge(screenKey: String) {
    val ctx = LocalContext.current

    // Loading starts only when an access token is present; without one the marks stay unloaded and
    // the badge never appears.
    LaunchedEffect(Unit) {
        NexoraAppGraph.tokenManager(ctx).peekAccessToken()?.let { HopQaMarks.load(it) }
    }

    // The store keys the orders screen as "orders", so the "hop_orders" screen key is mapped to it
    // before lookup; other keys are used unchanged.
    val key = if (screenKey == "hop_orders") "orders" else screenKey
    // Only a JSON object entry for this screen counts as a mark.
    val mark: JsonObject? = when (val store = HopQaMarks.screens.value) {
        null -> null
        else -> when (val item = store[key]) {
            null -> null
            else -> when {
                item.isJsonObject -> item.asJsonObject
                else -> null
            }
        }
    }
    // With no object mark for this screen nothing is drawn, so a screen without a mark shows no
    // badge at all.
    val entry = mark ?: return
    val green = Color(0xFF16A34A)
    var open by remember { mutableStateOf(false) }

    Surface(
        onClick = { open = true },
        shape = RoundedCornerShape(50),
        color = green
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            Icon(Icons.Outlined.VerifiedUser, contentDescription = null,
                tint = Color.White, modifier = Modifier.size(12.dp))
            Text("  TESTED & PASSED", color = Color.White,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        }
    }

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Got it") } },
            title = { Text("Tested & Passed") },
            text = {
                Column {
                    // A missing "date" leaves the line as "Checked on " with nothing after it.
                    val date = (entry.get("date")?.asString ?: "")
                    androidx.compose.material3.Text(
                        "Checked on $date",
                        style = MaterialTheme.typography.labelMedium
                    )
                    // A missing "passed" array shows no check lines, only the date.
                    val passed = entry.getAsJsonArray("passed")
                    passed?.forEach { p ->
                        Text("✓ ${p.asString}",
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        )
    }
}

/** Expandable settings section listing every "Tested & Passed" screen with its passed checks. */
@Composable
fun HopQaSettingsSection() {
    val ctx = LocalContext.current

    LaunchedEffect(Unit) {
        NexoraAppGraph.tokenManager(ctx).peekAccessToken()?.let { HopQaMarks.load(it) }
    }

    // The whole section stays hidden until the marks have loaded.
    val screens = HopQaMarks.screens.value ?: return
    val green = Color(0xFF16A34A)
    var open by remember { mutableStateOf(false) }

    Surface(
        onClick = { open = !open },
        shape = RoundedCornerShape(12.dp),
        color = green.copy(alpha = 0.1f)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(50), color = green) {
                    Icon(Icons.Outlined.VerifiedUser, contentDescription = null, tint = Color.White,
                        modifier = Modifier.padding(4.dp).size(14.dp))
                }
                // The count covers every entry in the store, including non-object entries that the
                // expanded list skips.
                Text("  Tested & Passed — ${screens.size()} screens",
                    modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(if (open) "▲" else "▼")
            }
            Text("Temporary list for the testing phase.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall)
            if (open) {
                screens.entrySet().forEach { (key, elem) ->
                    if (!elem.isJsonObject) return@forEach
                    val o = elem.asJsonObject
                    // An entry without a "title" is listed under its store key.
                    val title = o.get("title")?.asString ?: key
                    val dateIso = o.get("date")?.asString
                    // A missing date shows as an empty string; a present one goes through
                    // vyaparDate, while the badge dialog shows it unformatted.
                    val date = dateIso?.let { HopDocLayout.vyaparDate(it) } ?: ""
                    androidx.compose.material3.Text("$title  · $date",
                        modifier = Modifier.padding(top = 10.dp),
                        fontWeight = FontWeight.SemiBold)
                    o.getAsJsonArray("passed")?.forEach { p ->
                        Text("✓ ${p.asString}",
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
