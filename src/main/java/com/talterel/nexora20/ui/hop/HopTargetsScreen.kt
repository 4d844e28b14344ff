package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

/** Targets screen: yearly and monthly achievement against target, and a form to set a target. */
@Composable
fun HopTargetsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without an access token the screen renders nothing and makes no request.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    val inr = remember {
        // Whole rupees only, so 1234.56 is shown as ₹1,235.
        NumberFormat.getCurrencyInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }
    }
    // This is null until the first successful load. A later failure keeps the old data on screen
    // beside the error.
    var d by remember { mutableStateOf<JsonObject?>(null) }
    var fy by remember { mutableStateOf<Int?>(null) }
    var month by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var yearlyMode by remember { mutableStateOf(true) }
    var splitEven by remember { mutableStateOf(true) }
    var msg by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // This is only a reload trigger. Incrementing it restarts the load effect for the same year.
    var bump by remember { mutableStateOf(0) }

    // Reruns when fy or bump changes. The first run sends no year and adopts fy_start, which
    // changes fy and fetches that year a second time.
    LaunchedEffect(fy, bump) {
        runCatching {
            val q = fy?.let { "?fy=$it" } ?: ""
            HopJsonApi.get(token, "/api/v1/hop/targets/summary$q").asJsonObject
        }.onSuccess { r ->
            d = r
            err = null
            if (fy == null) {
                fy = r["fy_start"].asInt
            }
        }.onFailure { e ->
            err = e.message
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Targets", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton(onClick = { fy = fy?.minus(1) }) { Text("-") }
            // This shows the server's label, not fy itself, so it changes only after the new year
            // has loaded.
            Text(d?.get("fy")?.asString ?: "", fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { fy = fy?.plus(1) }) { Text("+") }
        }

        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The loading text appears only before the first result, because a reload keeps showing
        // the previous data.
        if (d == null && err == null) Text("Loading\u2026")

        d?.let { root ->
            val yt = root["yearly_target"].asDouble
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Whole year (${root["fy"]?.asString ?: ""})", style = MaterialTheme.typography.labelMedium)
                    Text(
                        "${money(inr, root["achieved_ytd"])} of ${if (yt > 0) money(inr, root["yearly_target"]) else "no yearly target"}",
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                    )
                    if (yt > 0) {
                        // A null yearly_pct is treated as 0%.
                        val yp = root["yearly_pct"]?.takeIf { !it.isJsonNull }?.asFloat ?: 0f
                        LinearProgressIndicator(
                            progress = { (yp / 100f).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            "Year: ${pctTxt(yp)} of the yearly target done \u00b7 still to go ${money(inr, root["gap"])}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        val per = root["per_month_needed"]
                        if (per != null && !per.isJsonNull) {
                            Text(
                                "Needed per remaining month: ${money(inr, per)}",
                                style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    root.getAsJsonObject("current_month")?.let { cm ->
                        val t = cm["target"]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
                        val p = cm["pct"]?.takeIf { !it.isJsonNull }?.asFloat
                        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                        Text("This month (${cm["label"]?.asString ?: ""})", style = MaterialTheme.typography.labelMedium)
                        Text(
                            buildString {
                                append("${money(inr, cm["achieved"])} of ${if (t > 0) money(inr, cm["target"]) else "no month target"}")
                                if (p != null) append("  \u00b7  Month: ${pctTxt(p)}")
                            },
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            Text("Months", fontWeight = FontWeight.SemiBold)
            val months = root.getAsJsonArray("months").map { it.asJsonObject }
            for (m in months) {
                val t = m["target"].asDouble
                val p = m["pct"]?.takeIf { !it.isJsonNull }?.asFloat
                val isFuture = m["future"].asBoolean
                // The order matters. Future months are dimmed even when they have a percentage.
                // Months without one use the plain colour. At least 100% is green, and anything
                // less is amber.
                val pc = when {
                    isFuture -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
                    p == null -> MaterialTheme.colorScheme.onSurface
                    p >= 100f -> Color(0xFF16A34A)
                    else -> Color(0xFFD97706)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${m["label"].asString}${if (m["current"].asBoolean) " \u2022" else ""}",
                        Modifier.weight(1f),
                        fontWeight = if (m["current"].asBoolean) FontWeight.Bold else FontWeight.Normal,
                    )
                    // The star marks a month whose target comes from the yearly one, as the legend
                    // below explains.
                    val star = if (m["from_yearly"].asBoolean) "*" else ""
                    val pct = when {
                        isFuture -> ""
                        p != null -> "  ${pctTxt(p)}"
                        else -> ""
                    }
                    Text(
                        "${money(inr, m["achieved"])} / ${if (t > 0) money(inr, m["target"]) else "\u2014"}$star$pct",
                        color = pc,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Text(
                "Each month's % is that month's sale \u00f7 that month's target. * = month target taken as 1/12 of the yearly target.",
                style = MaterialTheme.typography.labelSmall,
            )

            Text("Set target", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
            val modes = listOf(true, false)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                modes.forEachIndexed { i, isYearly ->
                    SegmentedButton(
                        selected = yearlyMode == isYearly,
                        onClick = { yearlyMode = isYearly },
                        shape = SegmentedButtonDefaults.itemShape(i, modes.size),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = MaterialTheme.colorScheme.primary,
                            activeContentColor = Color.White,
                        ),
                        label = { Text(if (isYearly) "Whole year" else "One month") },
                    )
                }
            }

            if (!yearlyMode) {
                // The chip text is the label up to its first space. The period string is what gets
                // selected and sent.
                val labels = months.map { m -> m["label"].asString.substringBefore(" ") to m["period"].asString }
                // This is -1 when no month is flagged current.
                val curIdx = months.indexOfFirst { it["current"].asBoolean }
                LaunchedEffect(root["fy"]?.asString) {
                    // This runs on first entering month mode and whenever the year label changes,
                    // so it resets the chip to the current month, or to the first month when none
                    // is current. With an empty months list it becomes an empty string.
                    month = months.getOrNull(curIdx.coerceAtLeast(0))?.get("period")?.asString.orEmpty()
                }
                val chipScroll = rememberScrollState()
                LaunchedEffect(curIdx) {
                    // bring the current month's chip into view
                    if (curIdx > 2) chipScroll.scrollTo((curIdx - 2) * 180)
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(chipScroll),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for ((lab, per) in labels) {
                        FilterChip(
                            selected = month == per,
                            onClick = { month = per },
                            label = { Text(lab) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                selectedContainerColor = MaterialTheme.colorScheme.primary,
                                selectedLabelColor = Color.White,
                                selectedLeadingIconColor = Color.White,
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = month == per,
                                borderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
                                selectedBorderColor = MaterialTheme.colorScheme.primary,
                            ),
                        )
                    }
                }
            }
            OutlinedTextField(
                value = amount, onValueChange = { amount = it.filter { ch -> ch.isDigit() || ch == '.' } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Amount") },
                singleLine = true,
            )
            if (yearlyMode) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = splitEven, onCheckedChange = { splitEven = it })
                    Text("Split into 12 equal months")
                }
            }

            Button(
                onClick = {
                    val amt = amount.toDoubleOrNull() ?: return@Button
                    val per = if (yearlyMode) root["fy"].asString else month.trim()
                    scope.launch {
                        msg = null
                        runCatching {
                            // Only a successful call clears the amount and bumps the counter to
                            // reload. A failure leaves the input and shows the exception message.
                            replaceShop(token, per, amt, yearlyMode, splitEven)
                            msg = if (yearlyMode && splitEven)
                                "Yearly \u20b9${amount.trim()} split evenly (\u20b9${(amt / 12.0).toInt()} x 12)."
                            else if (yearlyMode) "Yearly target \u20b9${amount.trim()} saved."
                            else "Target for $per saved."
                            amount = ""
                            bump++
                        }.onFailure { e ->
                            msg = e.message
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (yearlyMode) "Save yearly target" else "Save target for this month")
            }
            msg?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Missing or JSON-null values show as an em dash instead of throwing.
 */
private fun money(inr: NumberFormat, e: JsonElement?): String =
    if (e == null || e.isJsonNull) "\u2014" else inr.format(e.asDouble)

/**
 * Values of 10 and above are truncated, so 99.9 shows "99%". That agrees with the green colour,
 * which needs at least 100.
 */
private fun pctTxt(p: Float): String = when {
    p <= 0f -> "0%"
    // String.format uses the default locale, so the decimal mark can be a comma. For example, 4.25
    // prints as "4.3%".
    p < 10f -> String.format("%.1f%%", p)
    else -> "${p.toInt()}%"
}

/**
 * Sets the shop's target for [period] to [amount] (one month, or the year when [yearly]; a yearly
 * target is split over the months when [splitEven]). Throws the server's message on failure.
 */
private suspend fun replaceShop(token: String, period: String, amount: Double, yearly: Boolean, splitEven: Boolean) {
    val data = JsonObject().apply {
        addProperty("period_label", period)
        addProperty("target_amount", amount)
        if (yearly && splitEven) addProperty("split_months", true)
    }
    hopPostJson(token, "/api/v1/hop/targets", data)
}
