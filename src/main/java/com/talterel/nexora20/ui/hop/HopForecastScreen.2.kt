package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.theme.NxSpace
import kotlinx.coroutines.launch

private val FC_MUTED = Color(0xFF64748B)

private val FC_RED = Color(0xFFB91C1C)

@Composable
fun HopForecastScreen(onOpenDoc: (Long) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a stored access token the screen renders nothing and nothing is requested.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val overview = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val tab = remember { mutableStateOf("") }
    val explain = remember { mutableStateOf<JsonObject?>(null) }
    val explaining = remember { mutableStateOf(false) }
    val explainErr = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the overview loads once per time the screen enters composition; a failure
    // is not retried here.
    LaunchedEffect(Unit) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/forecast").asJsonObject }
            .onSuccess {
                overview.value = it
                err.value = null
            }
            .onFailure { err.value = it.message }
    }
    // The overview lists exactly the sections this login may open; tabs follow.
    val ov = overview.value
    // The list stays empty until the overview arrives, because the filter needs a non-null
    // overview.
    val avail = listOf("cash" to "Cash", "stock" to "Stock", "customers" to "Customers",
        "sales" to "Sales").filter { ov != null && hasVal(ov, it.first) }
    // Picks the first allowed section only while no tab is chosen, so a user's later choice is
    // kept across recompositions.
    if (tab.value.isBlank() && avail.isNotEmpty()) tab.value = avail.first().first
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = NxSpace.screen)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // Disabled during a request so only one explain call runs at a time, and before the
            // overview loads.
            OutlinedButton(
                enabled = !explaining.value && overview.value != null,
                onClick = {
                    explaining.value = true
                    explainErr.value = null
                    scope.launch {
                        try {
                            // The explain window is fixed at 7 days.
                            explain.value = HopJsonApi.post(token, "/api/v1/hop/forecast/explain",
                                JsonObject().apply { addProperty("window_days", 7) }
                            ).asJsonObject
                        } catch (e: Exception) {
                            explainErr.value = e.message
                        } finally {
                            // Runs on success and failure alike, so the button is always
                            // re-enabled and the spinner cleared.
                            explaining.value = false
                        }
                    }
                },
            ) {
                if (explaining.value) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                else Text("AI explain")
            }
        }
        Text("What is coming, from your own books. No forecast is 100% sure — each figure " +
            "says if it is from the books or an estimate, and how right it was before.",
            color = FC_MUTED, fontSize = 12.sp)
        explainErr.value?.let {
            Text(it, color = FC_RED, fontSize = 12.sp)
        }
        explain.value?.let { ex ->
            FcCard {
                Text("AI explain (read-only)", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Shows a dash when the response has no narration.
                Text(if (hasVal(ex, "narration")) ex["narration"].asString else "—")
                val warnings = ex.getAsJsonArray("warnings")
                if (warnings != null && warnings.size() > 0) {
                    Spacer(Modifier.height(4.dp))
                    warnings.forEach { Text("• ${it.asString}", color = FC_MUTED, fontSize = 12.sp) }
                }
                val parity = ex.getAsJsonObject("parity")
                // The parity chip appears only when the response carries a verified flag.
                if (parity != null && hasVal(parity, "verified")) {
                    val ok = parity["verified"].asBoolean
                    Spacer(Modifier.height(6.dp))
                    // The click handler does nothing; the chip only displays the parity result.
                    AssistChip(onClick = {},
                        label = { Text(if (ok) "Parity ✓ narration matches the figures"
                            else "Parity ✗ narration diverges — treat with suspicion") })
                }
            }
        }
        val e = err.value
        if (e != null) Text(e, color = FC_RED, fontSize = 13.sp)
        // While loading, an error replaces the loading text, and nothing below is drawn.
        if (ov == null) {
            if (e == null) Text("Loading…", color = FC_MUTED)
            return@Column
        }
        // An empty list after a successful load means this login may open no section.
        if (avail.isEmpty()) {
            Text("Your login has no permission for any part of the forecast. Ask the owner.",
                color = FC_MUTED)
            return@Column
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            avail.forEach { (k, label) ->
                FilterChip(selected = tab.value == k, onClick = { tab.value = k },
                    label = { Text(label) })
            }
        }
        // A blank tab, or a key not listed here, shows no section body.
        when (tab.value) {
            "cash" -> CashTab(token, onOpenDoc)
            "stock" -> StockTab(token)
            "customers" -> CustomersTab(token)
            "sales" -> SalesTab(token)
        }
    }
}
