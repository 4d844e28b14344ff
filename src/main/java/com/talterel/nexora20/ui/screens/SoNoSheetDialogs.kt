package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.data.model.NoSheetItem
import com.talterel.nexora20.data.model.NoSheetPrompt
import com.talterel.nexora20.ui.hop.HopNoteMiniButton
import com.talterel.nexora20.ui.util.GlassCancelButton
import com.talterel.nexora20.ui.util.GlassDialog
import com.talterel.nexora20.ui.util.GlassSaveButton
import com.talterel.nexora20.ui.util.GlassTokens

import java.text.NumberFormat
import java.util.Locale

/**
 * "Save SOs without order sheet" dialogs: the plan with a skip / replace choice
 * per changed SO, and the result with the name-your-RFA rows.
 */

private val inr = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }

/**
 * Null shows as ₹0. Fractions are rounded away because maximumFractionDigits is 0.
 */
private fun money(v: Double?): String = "₹" + inr.format(v ?: 0.0)

private fun qty(v: Double?): String {
    if (v == null) return "0"
    // Whole values drop the decimal part: 12.0 shows as "12", 12.5 as "12.5".
    return if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
}

private val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
    "Nov", "Dec")

/** Returns a pair: (human dd Mon yyyy display, yyyyMMdd key for grouping/sort).
 *  Accepts yyyy-MM-dd... and dd.MM.yyyy (also with / or -) forms; other non-blank text is returned as is. */
private fun dateParts(d: String?): Pair<String, String>? {
    // The pattern is anchored only at the start, so any time part after yyyy-MM-dd is ignored.
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(d?.trim() ?: "")
    if (m != null) {
        val (y, mo, da) = m.destructured
        val mn = mo.toInt() - 1
        val mon = if (mn in months.indices) months[mn] else mo
        // The key is built year, month, day, so sorting it as a plain string gives date order. A
        // month number outside 01–12 is shown as its digits.
        return Pair("$da $mon $y",  y + mo + da)
    }
    val m2 = Regex("^(\\d{2})[./-](\\d{2})[./-](\\d{4})").find(d?.trim() ?: "")
    if (m2 != null) {
        val (da, mo, y) = m2.destructured
        val mn = mo.toInt() - 1
        val mon = if (mn in months.indices) months[mn] else mo
        return Pair("$da $mon $y", y + mo + da)
    }
    val raw = d?.trim() ?: ""
    // For text that is not a date, the key is the raw text, so such entries sort by their
    // characters, not by date.
    return if (raw.isNotBlank()) Pair(raw, raw) else null
}

private fun statusText(status: String?): String = when (status) {
    "new" -> "New — will save"
    "same" -> "Already saved — skip"
    "changed" -> "Changed — choose"
    "changed_on_sheet" -> "Changed on an order sheet — use Match FO"
    else -> status ?: ""
}

private fun resultText(r: String?): String = when (r) {
    "saved" -> "Saved"
    "replaced" -> "Replaced"
    "already_saved" -> "Already saved"
    "skipped" -> "Skipped"
    "not_saved" -> "Not saved"
    "needs_decision" -> "Waiting for your choice"
    "needs_order_sheet_replace" -> "Use Match FO (order sheet)"
    else -> r ?: ""
}

private fun rfaText(it: NoSheetItem): String {
    if (it.rfa.isNullOrBlank()) return "No RFA on SO"
    val label = it.rfaLabel ?: "RFA ${it.rfa}"
    val head = if (!it.rfaName.isNullOrBlank()) "${it.rfaName} ($label)" else label
    return head + if (it.special == true) " · Special" else ""
}

@Composable
private fun Header(title: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = GlassTokens.textPrimary,
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        HopNoteMiniButton()
    }
}

@Composable
private fun UnreadWarning(files: List<String>) {
    // An empty list shows nothing.
    if (files.isEmpty()) return
    Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer) {
        Text("${files.size} PDF(s) NOT read — their SOs are not in this list: ${files.joinToString(", ")}",
            modifier = Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SoCard(item: NoSheetItem, trailing: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        color = GlassTokens.rowFill, border = BorderStroke(1.dp, GlassTokens.fieldBorder)) {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("SO ${item.soNumber}", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(dateParts(item.orderDate)?.first ?: "",
                    color = GlassTokens.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            val distName = item.distributorName ?: item.buyer ?: "—"
            val tag = when {
                // A null distributorId takes priority over the inactive tag.
                item.distributorId == null -> " (not in masters — saved with the SO buyer name)"
                item.distributorStatus == "inactive" -> " (inactive in masters)"
                else -> ""
            }
            val bcode = item.buyerCode?.let { " · Buyer code $it" } ?: ""
            Text("$distName$tag$bcode", color = GlassTokens.textSecondary,
                style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${rfaText(item)} · ${qty(item.qty)} pcs · ${money(item.net)}",
                color = GlassTokens.textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            trailing()
        }
    }
}

@Composable
fun SoNoSheetPlanDialog(prompt: NoSheetPrompt, onSave: (Map<String, String>) -> Unit, onDismiss: () -> Unit) {
    // Without a plan, nothing is shown.
    val plan = prompt.plan ?: return
    // Choices are keyed by SO number and kept across recompositions, but not across a
    // configuration change, since this is remember and not rememberSaveable.
    val choices = remember { mutableStateMapOf<String, String>() }
    val c = plan.counts ?: emptyMap()
    GlassDialog(onDismiss = onDismiss, scrollable = false) {
        Header("Save SOs without order sheet")
        // The changed figure adds "changed" and "changed_on_sheet", so it can be larger than the
        // number of SOs that offer a choice.
        Text("${plan.soCount ?: plan.items.size} SO · ${c["new"] ?: 0} new · ${c["same"] ?: 0} already saved · " +
            "${(c["changed"] ?: 0) + (c["changed_on_sheet"] ?: 0)} changed. Each SO is kept by its own number under its distributor and RFA.",
            color = GlassTokens.textSecondary, style = MaterialTheme.typography.bodySmall)
        UnreadWarning(prompt.unreadPdfs)

        // weight(1f, fill = false) lets the list shrink to its content but never push the buttons
        // below off the dialog. The list scrolls by itself.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            plan.items.forEach { item ->
                SoCard(item) {
                    // Only plain "changed" SOs get a choice. "changed_on_sheet" falls to the
                    // status text, which points to Match FO instead.
                    if (item.status == "changed") {
                        // The old qty comes from the compare JSON. If it is missing, qty() shows
                        // "0".
                        val oldQty = item.compare?.getAsJsonObject("old")?.get("qty")?.asDouble
                        Text("Old ${qty(oldQty)} pcs → new ${qty(item.qty)} pcs",
                            color = GlassTokens.textSecondary, style = MaterialTheme.typography.labelSmall)
                        // No entry means "skip", the same default the Save action uses, so what is
                        // shown matches what is sent.
                        val pick = choices[item.soNumber] ?: "skip"
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            val onSkip = remember(item) { { choices[item.soNumber] = "skip" } }
                            FilterChip(selected = pick == "skip", onClick = onSkip,
                                label = { Text("Skip") })
                            val onReplace = remember(item) { { choices[item.soNumber] = "replace" } }
                            FilterChip(selected = pick == "replace", onClick = onReplace,
                                label = { Text("Replace") })
                        }
                    } else {
                        Text(statusText(item.status), color = GlassTokens.textPrimary,
                            style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            GlassCancelButton("Cancel", onDismiss, modifier = Modifier.weight(1f))
            // Only "changed" SOs are sent, keyed by SO number. An SO the user never touched goes
            // as "skip", matching the chip shown as selected. "new", "same" and "changed_on_sheet"
            // SOs are never part of the map.
            val onSaveClick = remember(plan, onSave) {
                {
                    val final = plan.items.filter { it.status == "changed" }
                        .associate { it.soNumber to (choices[it.soNumber] ?: "skip") }
                    onSave(final)
                }
            }
            GlassSaveButton("Save", onSaveClick, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
fun SoNoSheetResultDialog(prompt: NoSheetPrompt, onNameRfa: (String, String, String?, (Boolean) -> Unit) -> Unit,
    onCheckAgain: () -> Unit, onViewMatches: () -> Unit, onDismiss: () -> Unit) {
    val res = prompt.result ?: return
    val missing = res.notInArticleMaster ?: emptyList()
    GlassDialog(onDismiss = onDismiss, scrollable = false) {
        Header("SOs saved")
        Text("${res.savedCount ?: 0} SO saved", color = GlassTokens.textSecondary,
            style = MaterialTheme.typography.bodySmall)
        UnreadWarning(prompt.unreadPdfs)

        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            res.items.forEach { item ->
                SoCard(item) {
                    // Only "saved" and "replaced" count as done. Every other result, including
                    // "already_saved", is shown in the error colour.
                    val done = item.result in setOf("saved", "replaced")
                    Text(resultText(item.result) + (item.message?.let { " — $it" } ?: ""),
                        color = if (done) GlassTokens.textPrimary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                }
            }

            // The !! holds because the filter keeps only non-blank rfa. This gives one name row
            // per RFA code for the SOs whose RFA has no name yet.
            val unnamed = res.items.filter { !it.rfa.isNullOrBlank() && it.rfaName.isNullOrBlank() }
                .groupBy { it.rfa!! }
            if (unnamed.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("Name the RFA (your own name, e.g. \"AW26 Bed\")", fontWeight = FontWeight.SemiBold)
                unnamed.forEach { (key, group) ->
                    val dates = group.mapNotNull { dateParts(it.orderDate) }.sortedBy { it.second }
                    val span = when {
                        dates.isEmpty() -> "—"
                        dates.first().first == dates.last().first -> dates.first().first
                        else -> "${dates.first().first} – ${dates.last().first}"
                    }
                    val rfaLabel = group.first().rfaLabel ?: "RFA $key"
                    val info = listOfNotNull(group.first().category, "SO dates $span", "${group.size} SO").joinToString(" · ")
                    // The category sent with the name is taken from the group's first SO.
                    val onNameSave = remember(key, group, onNameRfa) {
                        { name: String, done: (Boolean) -> Unit -> onNameRfa(key, name, group.first().category, done) }
                    }
                    RfaNameRow(rfaLabel, info, onNameSave)
                }
            }

            if (missing.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("${missing.size} article(s) not in Article Master — saved under \"Others\"", fontWeight = FontWeight.SemiBold)
                Text("Qty and value are already counted. Add them in Article Master, then tap Check again — the SO moves them to their own line.",
                    color = GlassTokens.textSecondary, style = MaterialTheme.typography.labelSmall)
                // At most 60 missing articles are listed, while the heading still gives the full
                // count.
                missing.take(60).forEach { m ->
                    val code = m.itemKey ?: m.materialCode ?: ""
                    // A line count is shown only when it is above 1.
                    val lines = m.lines?.let { if (it > 1) " · $it colour / design lines" else "" } ?: ""
                    val nameLine = "${m.itemName ?: ""}"
                    Text("• $code — ${qty(m.qty)} pcs$lines\n   $nameLine",
                        color = GlassTokens.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // Check again needs both missing articles and saved runs. View matches needs only
                // saved runs.
                val showCheckAgain = missing.isNotEmpty() && !res.savedRuns.isNullOrEmpty()
                if (showCheckAgain) {
                    GlassCancelButton("Check again", onCheckAgain, modifier = Modifier.weight(1f))
                }
                if (!res.savedRuns.isNullOrEmpty()) {
                    GlassCancelButton("View matches", onViewMatches, modifier = Modifier.weight(1f))
                }
            }
            GlassSaveButton("Close", onDismiss, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun RfaNameRow(rfaLabel: String, info: String, onSave: (String, (Boolean) -> Unit) -> Unit) {
    var name by remember { mutableStateOf("") }
    var saved by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(rfaLabel, fontWeight = FontWeight.SemiBold)
        Text(info, color = GlassTokens.textSecondary, style = MaterialTheme.typography.labelSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any edit clears saved, so a name that was already saved can be changed and saved
            // again.
            OutlinedTextField(value = name, onValueChange = { name = it; saved = false },
                modifier = Modifier.weight(1f), placeholder = { Text("RFA name") }, singleLine = true)
            Spacer(Modifier.width(8.dp))
            // The lambda reads name through its state at click time, so keying it on onSave alone
            // still sends the current text. The callback's result sets saved, which turns the
            // button into "Saved" and disables it.
            val onSaveClick = remember(onSave) { { onSave(name) { ok -> saved = ok } } }
            TextButton(onClick = onSaveClick, enabled = name.isNotBlank() && !saved) {
                Text(if (saved) "Saved" else "Save name")
            }
        }
    }
}
