package com.talterel.nexora20.ui.hop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/** Uploads a GSTR-2B file picked by the user and shows how the period's
 *  purchase bills match it, grouped by match status. */
@Composable
fun HopGstr2bMatch(
    token: String,
    from: String,
    to: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<JsonObject?>(null) }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Clear the previous outcome first so a stale result or error never shows while a new file
        // is being matched; busy also disables the button.
        busy = true; error = null; result = null
        scope.launch {
            try {
                // Read the whole file into memory before uploading it.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw Exception("Could not read the file")
                val fileName = HopNoteFileApi.displayName(context, uri)
                // Fall back to a generic binary type when the provider reports none.
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                result = HopBinApi.upload(
                    token, "/api/v1/hop/gst/2b-match", bytes, fileName, mime,
                    mapOf("from" to from, "to" to to),
                )
            } catch (e: Throwable) {
                // If the throwable carries no message, a generic error text is shown instead.
                error = e.message ?: "Could not match the file"
            }
            // Reached after both success and a caught failure, so the button is always re-enabled.
            busy = false
        }
    }

    WkCard {
        Text("Match with GSTR-2B (portal file)", color = WK_INK, fontWeight = FontWeight.Bold)
        Text("Download GSTR-2B (JSON or Excel) from the GST portal and pick it. Each purchase bill of this period is matched by supplier GSTIN + the supplier's bill number. Nothing is saved; your CA decides.",
            color = WK_MUTED, fontSize = 12.sp)
        OutlinedButton(onClick = {
            picker.launch(arrayOf("application/json",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "*/*"))
        }, enabled = !busy) {
            Text(if (busy) "Matching…" else "Pick GSTR-2B file & match")
        }
        error?.let { Text(it, color = WK_RED, fontSize = 12.sp) }

        result?.let { r ->
            val t = r.getAsJsonObject("totals")
            val counts = r.getAsJsonObject("counts")
            Text("Portal ITC ${wkInr(t.wd("portal_itc"))} · books ITC ${wkInr(t.wd("books_itc"))} · difference ${wkInr(t.wd("difference"))}",
                color = WK_INK, fontSize = 13.sp)
            Text("ITC at risk ${wkInr(t.wd("itc_at_risk"))}", color = WK_RED, fontWeight = FontWeight.Bold)
            // A missing count shows as 0 rather than blank.
            val portalN = counts.wl("portal") ?: 0L
            val booksN = counts.wl("books") ?: 0L
            Text("$portalN on the portal · $booksN in the books", color = WK_MUTED, fontSize = 12.sp)

            // Fixed display order: problem groups first, matched last. Each key names a list in
            // the response.
            for ((key, label, tone) in listOf(
                Triple("books_only", "In books only — supplier has not filed (ITC at risk)", WK_RED),
                Triple("differs", "Amount / tax differs", WK_AMBER),
                Triple("gstin_differs", "GSTIN differs", WK_AMBER),
                Triple("no_itc", "Credit not available on the portal", WK_AMBER),
                Triple("portal_only", "On the portal only — not in the books", WK_INK),
                Triple("matched", "Matched", WK_GREEN),
            )) {
                val items = r.wlist(key)
                Text("$label (${items.size})", color = tone, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth())
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Only the first 50 entries per group are listed.
                    for (m in items.take(50)) {
                        // An entry may carry a books side, a portal side, or both; each side
                        // present gets its own line.
                        m.getAsJsonObject("books")?.let { Text("Books: ${docLine(it)}", color = WK_INK, fontSize = 12.sp) }
                        m.getAsJsonObject("portal")?.let { Text("Portal: ${docLine(it)}", color = WK_INK, fontSize = 12.sp) }
                        if (m.ws("note").isNotBlank()) Text(m.ws("note"), color = WK_MUTED, fontSize = 11.sp)
                    }
                    // For example, 120 entries show 50 rows and then "… and 70 more".
                    if (items.size > 50) Text("… and ${items.size - 50} more (see the web)", color = WK_MUTED, fontSize = 11.sp)
                }
            }
            if (r.ws("note").isNotBlank()) Text(r.ws("note"), color = Color.Gray, fontSize = 11.sp)
        }
    }
}

private fun docLine(d: JsonObject?): String {
    if (d == null) return ""
    // Uses bill_no, falling back to number when it is blank.
    val no = d.ws("bill_no").ifBlank { d.ws("number") }
    val supp = d.ws("supplier")
    val gstin = d.ws("gstin").ifBlank { "no GSTIN" }
    val taxable = wkInr(d.wd("taxable"))
    // Tax is the sum of all four heads, e.g. CGST 90 + SGST 90 = 180.
    val tax = wkInr(d.wd("igst") + d.wd("cgst") + d.wd("sgst") + d.wd("cess"))
    return "$no · $supp · $gstin · taxable $taxable · tax $tax"
}
