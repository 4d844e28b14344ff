package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.theme.NxSpace
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * This uses Indian digit grouping, shows at most 2 decimals and drops trailing zeros. For example,
 * 123456.5 shows as "1,23,456.5" and 120.0 shows as "120".
 */
private val inrCalc = NumberFormat.getNumberInstance(Locale("en", "IN")).apply {
    minimumFractionDigits = 0
    maximumFractionDigits = 2
}

/**
 * Null shows as a dash, not ₹0, so a missing figure is not read as zero.
 */
private fun rsCalc(v: Double?) = if (v == null) "—" else "₹" + inrCalc.format(v)

/**
 * Yields null when the key is absent, JSON null, an array or an object, so the result rows show a
 * dash instead of failing.
 */
private fun JsonObject.num(k: String): Double? = get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asDouble

/**
 * Only digits and dots are kept. For example, "1,250" becomes "1250" and "-5" becomes "5".
 */
private fun String.clean() = filter { it.isDigit() || it == '.' }

/**
 * Stateless price calculator: works out a PTR/DP from the numbers entered.
 * Nothing is persisted.
 *
 * Three choices are kept apart:
 *   • where it starts — MRP, PTR or DP;
 *   • where the GST comes out, and whether a figure already includes it;
 *   • the direction of my % — up from the DP, or down off the PTR.
 */
@Composable
fun DistPriceCalcScreen() {
    val ctx = LocalContext.current
    // Without a session token nothing is shown.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return

    // Start point; MRP by default.
    var start by remember { mutableStateOf("mrp") } // mrp | ptr | dp

    // The MRP path: the MRP, the retailer % and the extra (perceived) %.
    var mrp by remember { mutableStateOf("") }
    var retail by remember { mutableStateOf("") }
    var extra by remember { mutableStateOf("") }
    // Where the GST is taken out on the MRP path.
    var gstOut by remember { mutableStateOf("retail") } // retail | awd | none
    var ptr by remember { mutableStateOf("") }
    var ptrGst by remember { mutableStateOf(false) }
    var dp by remember { mutableStateOf("") }
    var dpGst by remember { mutableStateOf(false) }
    var gst by remember { mutableStateOf("5") }
    var my by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("up") } // up | down
    var res by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Recalculate a beat after the last keystroke, so typing a long figure does
    // not fire a request per digit.
    LaunchedEffect(start, mrp, retail, extra, gstOut, ptr, ptrGst, dp, dpGst, gst, my, mode) {
        // Any change to a key cancels this run while it waits here. Only the last edit in a burst
        // goes on to post.
        delay(350)
        // Figures go as the raw text typed, and blank ones are sent as "" rather than left out.
        // Parsing happens on the server.
        val body = buildMap<String, Any?> {
            put("gst_pct", gst)
            put("my_pct", my)
            put("my_mode", mode)
            // The "dp" start adds nothing here. Its fields are added by the check below.
            when (start) {
                "mrp" -> {
                    put("mrp", mrp)
                    put("retail_pct", retail)
                    put("perceived_pct", extra)
                    put("gst_out", gstOut)
                }
                "ptr" -> {
                    put("ptr", ptr)
                    put("ptr_has_gst", ptrGst)
                }
            }
            // The DP is sent when starting from it, or from a PTR with no my %.
            if (start == "dp" || (start == "ptr" && my.isBlank())) {
                put("dp", dp)
                put("dp_has_gst", dpGst)
            }
        }
        // On the MRP path the extra % is optional. The else branch covers the "dp" start.
        val ready = when (start) {
            "mrp" -> mrp.isNotBlank() && retail.isNotBlank()
            "ptr" -> ptr.isNotBlank()
            else -> dp.isNotBlank()
        }
        // Both are cleared so a result from earlier input is not left showing against incomplete
        // fields.
        if (!ready) {
            res = null
            err = null
            return@LaunchedEffect
        }
        try {
            res = HopJsonApi.post(token, "/api/v1/hop/dist/price-calc", body).asJsonObject
            err = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            res = null
            err = e.message
        }
    }

    val decimalKeyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 112.dp),
        verticalArrangement = Arrangement.spacedBy(NxSpace.item),
    ) {
        Text("Price calculator", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(
            "Mark-up or mark-down, DP with or without GST — nothing is saved.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
        )

        Text("Start from", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("mrp" to "MRP", "ptr" to "PTR", "dp" to "DP").forEach { (k, l) ->
                FilterChip(start == k, { start = k }, label = { Text(l) })
            }
        }

        // GST % is sent whatever the start point.
        OutlinedTextField(
            gst, { gst = it.clean() }, label = { Text("GST %") },
            keyboardOptions = decimalKeyboard, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )

        // Fields hidden by a start choice keep their typed values in state. They are not sent
        // until that start is chosen again.
        if (start == "mrp") {
            OutlinedTextField(
                mrp, { mrp = it.clean() }, label = { Text("MRP ₹  (the price that gets printed on the carton — GST-inclusive)") },
                keyboardOptions = decimalKeyboard, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                retail, { retail = it.clean() }, label = { Text("Retailer %  (off the MRP)") },
                keyboardOptions = decimalKeyboard, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                extra, { extra = it.clean() }, label = { Text("Your %  (off the retailer's cost — what the customer is made to believe they save)") },
                keyboardOptions = decimalKeyboard, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Text("GST comes out", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("retail" to "Before retailer %", "awd" to "Before my %", "none" to "No GST step")
                    .forEach { (k, l) ->
                        FilterChip(gstOut == k, { gstOut = k }, label = { Text(l, maxLines = 1) })
                    }
            }
        } else if (start == "ptr") {
            OutlinedTextField(
                ptr, { ptr = it.clean() }, label = { Text("PTR ₹") },
                keyboardOptions = decimalKeyboard, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            GstTick("This PTR includes GST", ptrGst) { ptrGst = it }
        }

        // This must match the condition used when building the body. That way the DP field is on
        // screen exactly when its value is sent.
        if (start == "dp" || (start == "ptr" && my.isBlank())) {
            OutlinedTextField(
                dp, { dp = it.clean() },
                label = { Text(if (start == "ptr") "DP ₹ (optional — shows the % between PTR and DP)" else "DP ₹") },
                keyboardOptions = decimalKeyboard, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            GstTick("This DP includes GST", dpGst) { dpGst = it }
        }

        Text("My %", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The mode is always sent, even while My % is blank.
            FilterChip(mode == "up", { mode = "up" }, label = { Text("Mark up ↑ from DP") })
            FilterChip(mode == "down", { mode = "down" }, label = { Text("Mark down ↓ from PTR") })
        }
        OutlinedTextField(
            my, { my = it.clean() },
            label = { Text("My %") },
            keyboardOptions = decimalKeyboard, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )

        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        res?.let { r ->
            Surface(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f),
            ) {
                Column(
                    Modifier.padding(horizontal = NxSpace.cardH, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // PTR and DP rows always show, with a dash for any figure not returned.
                    CalcRow("PTR", rsCalc(r.num("ptr")), sub = "with GST ${rsCalc(r.num("ptr_with_gst"))}")
                    CalcRow("DP (ex-mill)", rsCalc(r.num("dp")), sub = "with GST ${rsCalc(r.num("dp_with_gst"))}")
                    // The margin row appears only when the response carries a number for it.
                    r.num("my_margin")?.let { CalcRow("My margin a piece", rsCalc(it), sub = null) }
                    // Both figures describe the same gap between DP and PTR, from opposite ends.
                    // For example, DP 100 and PTR 125 give a mark-up of 25% on the DP and a
                    // mark-down of 20% off the PTR.
                    if (r.num("markup_pct") != null) {
                        Text(
                            "Mark-up ${inrCalc.format(r.num("markup_pct"))}% on the DP  =  mark-down " +
                                "${inrCalc.format(r.num("markdown_pct"))}% off the PTR",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
            // A missing array gives an empty list, and entries that are not strings are dropped.
            val steps = r.getAsJsonArray("steps")?.mapNotNull { runCatching { it.asString }.getOrNull() }.orEmpty()
            // The heading is hidden when there are no steps to list.
            if (steps.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("How it is worked out", style = MaterialTheme.typography.labelLarge)
                    steps.forEach {
                        Text(
                            "• $it", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                        )
                    }
                }
            }
        }
    }
}

/* A checkbox marking that an entered figure already includes GST. */
@Composable
private fun GstTick(label: String, on: Boolean, set: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(on, set)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The label takes the leftover width and the value is pushed right. A null sub leaves out the
 * second line.
 */
@Composable
private fun CalcRow(label: String, value: String, sub: String?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Column(horizontalAlignment = Alignment.End) {
            Text(value, fontWeight = FontWeight.Bold)
            if (sub != null) {
                Text(sub, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
        }
    }
}
