package com.talterel.nexora20.ui.hop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonElement
import kotlinx.coroutines.launch

// Reports that need a party / an item chosen before they can run.
private val NEEDS_PARTY = setOf("party_statement", "party_item")
private val NEEDS_ITEM = setOf("stock_movement")
// Reports taken as of a single "to" date.
private val AS_OF = setOf("trial_balance", "balance_sheet", "outstanding", "sale_aging", "purchase_aging")
// Reports without any date filter.
private val NO_DATES = setOf("stock_summary", "low_stock", "expiry", "all_parties")

@Composable fun HopReportsScreen(token: String, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf<String?>(null) }      // null = menu
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var party by remember { mutableStateOf<Pair<String, String>?>(null) }   // (type:id, name)
    var item by remember { mutableStateOf<Pair<Long, String>?>(null) }
    var parties by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var items by remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
    var picker by remember { mutableStateOf("") }   // "" | "party" | "item"
    var data by remember { mutableStateOf<JsonElement?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // AI insights (advisory) pinned above the raw report.
    var insights by remember { mutableStateOf<List<String>>(emptyList()) }
    var aiBusy by remember { mutableStateOf(false) }
    // Drill-down navigation: when non-null we drilled into an AR/AP row; this holds
    // the report we came from (key + party + display name) so ⬅ can return there.
    var cameFrom by remember { mutableStateOf<Pair<String, Pair<String, String>>?>(null) }

    fun query(k: String): String {
        val p = ArrayList<String>()
        when {
            // The day book is queried for one date, and the "to" field supplies it.
            k == "day_book" -> p += "date=$to"                 // single business date
            k in AS_OF -> p += "to=$to"
            k !in NO_DATES -> { p += "from=$from"; p += "to=$to" }
        }
        // The party's first value must hold a colon; "t:7" becomes party_type=t and party_id=7.
        // Without the colon, the destructuring of the split throws.
        party?.let { (tp, _) -> tp.split(":").let { (pt, pid) -> p += "party_type=$pt"; p += "party_id=$pid" } }
        item?.let { (pid, _) -> p += "product_id=$pid" }
        // Only the part after the first "=" is URL-encoded, and the key is kept as is. An unset
        // date becomes "from=&to=" rather than being left out.
        return p.joinToString("&") { it.substringBefore("=") + "=" + java.net.URLEncoder.encode(it.substringAfter("="), "UTF-8") }
    }

    fun load() {
        val k = key ?: return
        insights = emptyList()
        // Insights are cleared before these guards, so a stale list is dropped even when no
        // request is sent.
        if (k in NEEDS_PARTY && party == null) { data = null; err = "Choose a party"; return }
        if (k in NEEDS_ITEM && item == null) { data = null; err = "Choose an item"; return }
        // Setting busy disables Run until the request ends, and the spinner replaces the body
        // meanwhile.
        busy = true; err = null
        scope.launch {
            runCatching { HopJsonApi.get(token, "/api/v1/hop/books/$k?${query(k)}") }
                .onSuccess { data = it }
                .onFailure { err = it.message; data = null }
            busy = false
        }
    }

    /** Go back: if we drilled in, return to the source report (swapping back the
     *  party filter); otherwise close the report to the menu. */
    fun goBack() {
        val back = cameFrom
        // cameFrom is cleared first, so a second back press returns to the menu. The stored key
        // and party are restored, then the report reloads.
        if (back != null) { cameFrom = null; key = back.first; party = back.second; data = null; err = null; load() }
        else { key = null; data = null; err = null }
    }

    BackHandler(enabled = key != null) { goBack() }

    Column(
        modifier.fillMaxSize().background(NexoraColors.Base).navigationBarsPadding().imePadding().padding(12.dp),
    ) {
        // A key not found in REPORTS shows an empty title.
        Text(if (key == null) "HOP Reports" else (REPORTS.firstOrNull { it.key == key }?.name ?: ""),
            color = NexoraColors.TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp))

        if (key == null) {
            LazyColumn(Modifier.fillMaxSize()) {
                items(REPORTS) { r ->
                    GlassCard(Modifier.fillMaxWidth().clickable { key = r.key; picker = ""; data = null; err = null }.padding(vertical = 4.dp), contentPadding = 12.dp) {
                        Text(r.name, color = NexoraColors.TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(r.group, color = NexoraColors.TextMid, fontSize = 11.sp)
                    }
                }
            }
            // This return leaves HopReportsScreen itself, so on the menu the pickers and the
            // picker BackHandler below are never composed.
            return
        }

        // ── Filter bar: optional date range + party + item pickers where the report needs them ──
        Column(Modifier.fillMaxWidth()) {
            if (key in NEEDS_PARTY || key in NEEDS_ITEM) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    if (key in NEEDS_PARTY) {
                        Box(Modifier.clip(RoundedCornerShape(999)).background(NexoraColors.GlassFill).clickable {
                            picker = "party"
                            // Parties are fetched only while the list is empty. After a failure it
                            // stays empty and the next tap retries. The picker opens at once,
                            // possibly empty until the fetch lands.
                            if (parties.isEmpty()) scope.launch { runCatching { HopJsonApi.get(token, "/api/v1/hop/parties") }.onSuccess { parties = HopJsonApi.arr(it, "parties").map { o -> "${o.str("party_type")}:${o.str("party_id")}" to o.str("name") } } }
                        }.padding(horizontal = 11.dp, vertical = 7.dp)) {
                            Text(party?.second ?: "Choose party…", color = NexoraColors.TextPrimary, fontSize = 11.sp)
                        }
                    }
                    if (key in NEEDS_ITEM) {
                        Box(Modifier.clip(RoundedCornerShape(999)).background(NexoraColors.GlassFill).clickable {
                            picker = "item"
                            // Items are cached the same way as parties and fetched only while the
                            // list is empty.
                            if (items.isEmpty()) scope.launch { runCatching { HopJsonApi.get(token, "/api/v1/hop/items") }.onSuccess { items = HopJsonApi.arr(it, "items").map { o -> o.num("product_id") to o.str("description") } } }
                        }.padding(horizontal = 11.dp, vertical = 7.dp)) {
                            Text(item?.second?.take(20) ?: "Choose item…", color = NexoraColors.TextPrimary, fontSize = 11.sp)
                        }
                    }
                }
            }
            if (key !in NO_DATES) {
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (key in AS_OF) NField("as of", to, Modifier.weight(1f)) { to = it }
                    else { NField("from", from, Modifier.weight(1f)) { from = it }; Spacer(Modifier.width(6.dp)); NField("to", to, Modifier.weight(1f)) { to = it } }
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.clip(RoundedCornerShape(10.dp)).background(NexoraColors.BrandGradient()).clickable(enabled = !busy) { load() }.padding(horizontal = 14.dp, vertical = 10.dp)) { Text("Run", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                }
            }
        }

        when {
            busy -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NexoraColors.Blue) }
            err != null -> Text(err!!, color = NexoraColors.Neg, fontSize = 13.sp)
            data == null -> Text("Set the filters above and tap Run.", color = NexoraColors.TextFaint, fontSize = 13.sp)
            else -> Column(Modifier.fillMaxSize()) {
                // ── One tap turns this report into plain-language insights pinned
                //    above it. Advisory only; a failure just leaves the list empty.
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                    Box(
                        Modifier.clip(RoundedCornerShape(8.dp)).background(NexoraColors.GlassFill)
                            .clickable(enabled = !aiBusy && data != null) {
                                // Data is checked again at tap time because it can turn null
                                // between composition and the click.
                                data ?: return@clickable
                                aiBusy = true
                                scope.launch {
                                    // Any failure, including a thrown Throwable, yields null,
                                    // which leaves the insights list empty.
                                    val arr = try { HopJsonApi.utilAi(token, mapOf("action" to "explain", "report_key" to (key ?: ""))) } catch (_: Throwable) { null }
                                    // Entries without text, or with blank text, are dropped.
                                    insights = arr?.mapNotNull { e -> e.asJsonObject.get("text")?.asString?.takeIf { it.isNotBlank() } } ?: emptyList()
                                    aiBusy = false
                                }
                            }.padding(horizontal = 10.dp, vertical = 4.dp),
                    ) { Text(when { aiBusy -> "Thinking…"; insights.isEmpty() -> "✨ AI insights"; else -> "✨ Refresh" }, color = NexoraColors.Blue, fontSize = 11.sp) }
                }
                if (insights.isNotEmpty()) {
                    GlassCard(Modifier.fillMaxWidth(), contentPadding = 10.dp) {
                        Text("AI insights", color = NexoraColors.Warn, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        insights.forEach { Text("• $it", color = NexoraColors.TextPrimary, fontSize = 12.sp) }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                // A drill-in stores the current key with the tapped row's party and clears both
                // dates before reloading.
                ReportBody(data!!, onOpen = { party = it; cameFrom = key!! to it; from = ""; to = ""; load() })
            }
        }
    }

    // Drawn after the main column so the picker overlays it. Choosing an entry only sets the
    // filter; the report reruns on the next Run.
    if (picker == "party") ListPicker("Choose party", parties, { it.second }, { picker = ""; party = it })
    if (picker == "item") ListPicker("Choose item", items, { it.second }, { picker = ""; item = it })
    // Composed after the BackHandler near the top, so while a picker is open this one takes the
    // back press and only closes the picker.
    BackHandler(enabled = picker.isNotEmpty()) { picker = "" }
}
