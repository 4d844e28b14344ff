package com.talterel.nexora20.ui.hop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.util.AlertDialog
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// Reports that need a party picker / an item picker / a single "As on" date.
private val NEEDS_PARTY = setOf("party_statement", "party_item")
private val NEEDS_ITEM = setOf("stock_movement")

private val AS_OF = setOf("trial_balance", "balance_sheet", "outstanding", "sale_aging", "purchase_aging")

// Reports that take no date range at all.
private val NO_DATES = setOf("stock_summary", "low_stock", "expiry", "all_parties")

@Composable
fun HopReportsScreen(
    preset: String? = null,
    onOpenDoc: ((Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no access token the screen renders nothing at all.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    val inr = remember {
        NumberFormat.getNumberInstance(java.util.Locale("en", "IN")).apply { maximumFractionDigits = 2 }
    }

    // Financial year start (1 Apr) for the default date range.
    val today = LocalDate.now()
    // April or later counts from this year's 1 April, January to March from last year's. For
    // example, 2025-02-10 gives 2024-04-01 and 2025-05-10 gives 2025-04-01.
    val y = if (today.monthValue >= 4) today.year else today.year - 1
    val fyStart = "$y-04-01"

    var titles by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var key by remember { mutableStateOf(preset) }
    var from by remember { mutableStateOf(fyStart) }
    var to by remember { mutableStateOf(today.toString()) }

    var party by remember { mutableStateOf<Pair<String, String>?>(null) }
    var item by remember { mutableStateOf<Pair<Long, String>?>(null) }
    var parties by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var items by remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
    var picker by remember { mutableStateOf<String?>(null) }  // "party" | "item" | null

    var data by remember { mutableStateOf<JsonElement?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Report insights and their loading flag.
    var insights by remember { mutableStateOf<List<String>>(emptyList()) }
    var aiBusy by remember { mutableStateOf(false) }

    // A dashboard drill (HopMode.openReport) pre-opens a report.
    val wanted = HopMode.openReport.value
    // Setting openReport back to null consumes the request, so it opens once. Reports opened this
    // way leave cameFrom unchanged, so back from them does not return to the report they came
    // from.
    LaunchedEffect(wanted) {
        wanted?.let {
            HopMode.openReport.value = null
            key = it
            data = null
            err = null
        }
    }

    // Report titles come from the backend.
    LaunchedEffect(Unit) {
        // On failure titles stay empty and label(r) is used as the fallback title.
        runCatching { HopJsonApi.get(token, "/api/v1/hop/books") }.onSuccess { books ->
            val rs = books.asJsonObject.getAsJsonArray("reports")
            titles = rs.associate { it.asJsonObject.get("key").asString to it.asJsonObject.get("title").asString }
        }
    }

    // Runs the selected report with its current selection and range.
    fun load() {
        val r = key ?: return
        scope.launch {
            // Old data and insights are cleared before the fetch, so a previous report's body
            // never shows under the new key while loading.
            busy = true; err = null; data = null; insights = emptyList()
            try {
                // A selected party is sent for every dated report, not only NEEDS_PARTY ones. The
                // party id such as "customer:12" is URL-encoded because it contains a colon.
                val q = buildList {
                    if (r !in NO_DATES) {
                        party?.let { add("party=${java.net.URLEncoder.encode(it.first, "UTF-8")}") }
                        if (r == "day_book") add("date=$to")
                        else if (r in AS_OF) add("as_of=$to")
                        else {
                            add("from=$from"); add("to=$to")
                        }
                        if (r in NEEDS_ITEM) item?.let { add("product_id=${it.first}") }
                    }
                }
                // For example, "/api/v1/hop/reports/sale_report?from=2024-04-01&to=2025-02-10".
                // NO_DATES reports get no query string.
                val url = "/api/v1/hop/reports/" + r + (if (q.isEmpty()) "" else q.joinToString("&", prefix = "?"))
                data = HopJsonApi.get(token, url)
            } catch (e: Throwable) { err = e.message } finally { busy = false }
        }
    }

    LaunchedEffect(key) {
        if (key != null) load()
    }

    // The report this one was drilled from, null when opened from reports home.
    var cameFrom by remember { mutableStateOf<String?>(null) }

    // Back leaves any report other than the preset one.
    BackHandler(key != null && key != preset) {
        val back = cameFrom
        cameFrom = null
        if (back != null) {
            // The party is cleared because the drill set it for the target report only.
            key = back; party = null; data = null; err = null
            load()
        } else {
            key = null; data = null
        }
    }

    // Load the picker's options the first time it opens.
    LaunchedEffect(picker) {
        // Party ids carry their type, e.g. "vendor:7", so customers and vendors with equal numeric
        // ids stay distinct. Entries without an id are dropped, and a null company shows as "—".
        fun list(e: JsonElement?, t: String): List<Pair<String, String>> {
            val arr = if (e != null && e.isJsonArray) e.asJsonArray else JsonArray()
            return arr.mapNotNull {
                val o = it.asJsonObject
                val id = o.get("id")?.asLong ?: return@mapNotNull null
                "$t:$id" to ((o.get("company")?.takeIf { n -> !n.isJsonNull }?.asString ?: "—") +
                        if (t == "vendor") " (vendor)" else "")
            }
        }

        // Options are fetched only while the list is empty, so a failed or empty fetch is retried
        // on the next open. Each call fails on its own, so vendors still load if customers fail.
        if (picker == "party" && parties.isEmpty()) {
            val c = runCatching { HopJsonApi.get(token, "/api/v1/hop/customers") }.getOrNull()
            val v = runCatching { HopJsonApi.get(token, "/api/v1/hop/vendors") }.getOrNull()
            parties = (list(c, "customer") + list(v, "vendor")).sortedBy { it.second }
        }
        if (picker == "item" && items.isEmpty()) {
            val p = runCatching { HopJsonApi.get(token, "/api/v1/hop/products") }.getOrNull()
            // The products response may be a bare array or an object wrapping "items". Any other
            // shape gives an empty list.
            val arr = when {
                p == null -> JsonArray()
                p.isJsonArray -> p.asJsonArray
                p.isJsonObject && p.asJsonObject.has("items") -> p.asJsonObject.getAsJsonArray("items")
                else -> JsonArray()
            }
            items = arr.mapNotNull {
                val o = it.asJsonObject
                val id = o.get("id")?.asLong ?: return@mapNotNull null
                id to (o.get("name")?.takeIf { n -> !n.isJsonNull }?.asString ?: "—")
            }.sortedBy { it.second }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val r = key
        if (r == null) {
            // Reports home.
            HopReportsHome(
                token = token,
                titles = titles,
                onOpen = { key = it; data = null },
            )
            Spacer(Modifier.height(NxSpace.bottomClear))
        } else {
            // Falls back to label(r) until the backend titles arrive, or when this key has none.
            val title = titles[r] ?: label(r)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp)) {
                // After a drill this leads back to the report it came from;
                // otherwise back to the reports home.
                val backText = stringResource(if (cameFrom != null) R.string.rep_back else R.string.rep_all_reports)
                RepBackLink(backText) {
                    val back = cameFrom
                    cameFrom = null
                    if (back != null) {
                        key = back; party = null; data = null; err = null
                        load()
                    } else {
                        key = null; data = null
                    }
                }
                Spacer(Modifier.weight(1f))
                // Export stays disabled until a report that needs a party or item has one
                // selected.
                val canExport = (r !in NEEDS_PARTY || party != null) && (r !in NEEDS_ITEM || item != null)
                RepExportTiles(token, r, title, canExport) {
                    // Export query for the current selection and range.
                    buildList {
                        if (r !in NO_DATES) {
                            party?.let { add("party=${java.net.URLEncoder.encode(it.first, "UTF-8")}") }
                            if (r == "day_book") add("date=$to")
                            else if (r in AS_OF) add("as_of=$to")
                            else {
                                add("from=$from"); add("to=$to")
                            }
                            if (r in NEEDS_ITEM) item?.let { add("product_id=${it.first}") }
                        }
                    }.joinToString("&")
                }
            }

            val showRange = r !in NO_DATES && r != "day_book" && r !in AS_OF
            // minusMonths clamps the day, e.g. 2025-03-31 gives 2025-02-28. Only the month is used
            // below.
            val last = today.minusMonths(1)
            // Which quick range the current dates match, if any.
            val chip = if (!showRange) null else when {
                from == fyStart && to == today.toString() -> "fy"
                from == today.withDayOfMonth(1).toString() && to == today.toString() -> "month"
                from == last.withDayOfMonth(1).toString() &&
                    to == last.withDayOfMonth(last.lengthOfMonth()).toString() -> "last"
                else -> null
            }
            val subtitle = when {
                !showRange -> null
                chip == "fy" -> {
                    // For fyStart 2024-04-01 this gives "FY 2024–25".
                    val fy = fyStart.take(4).toInt()
                    "FY $fy\u2013${(fy + 1) % 100}"
                }
                // A custom range shows both ends. "This month" and "Last month" show only the
                // month of from, e.g. "Feb 2025".
                chip != "month" && chip != "last" -> reportDay(from) + " \u2192 " + reportDay(to)
                else -> runCatching {
                    LocalDate.parse(from).format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH))
                }.getOrNull()
            }

            Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                RepTitleRow(title, subtitle)

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (r == "day_book") {
                        HopDateField(value = to, onValue = { to = it }, label = "Date", modifier = Modifier.weight(1f))
                    } else if (r in AS_OF) {
                        HopDateField(value = to, onValue = { to = it }, label = "As on", modifier = Modifier.weight(1f))
                    } else if (r !in NO_DATES) {
                        HopDateField(value = from, onValue = { from = it }, label = "From", modifier = Modifier.weight(1f))
                        HopDateField(value = to, onValue = { to = it }, label = "To", modifier = Modifier.weight(1f))
                    }
                }
                // On these reports the party is an optional filter; on NEEDS_PARTY reports it is
                // required for export.
                if (r in NEEDS_PARTY || r in setOf("sale_report", "purchase_report", "all_transactions")) {
                    OutlinedButton(onClick = { picker = "party" }) { Text(party?.second ?: "Party") }
                }
                if (r in NEEDS_ITEM) {
                    OutlinedButton(onClick = { picker = "item" }) { Text(item?.second ?: "Item") }
                }

                val gst = data?.takeIf { it.isJsonObject }?.let { repGstKpi(it.asJsonObject) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (showRange) {
                            // Quick ranges.
                            RepFlow {
                                FilterChip(
                                    selected = chip == "fy",
                                    onClick = { from = fyStart; to = today.toString(); load() },
                                    label = { Text("This FY") },
                                )
                                FilterChip(
                                    selected = chip == "month",
                                    onClick = { from = today.withDayOfMonth(1).toString(); to = today.toString(); load() },
                                    label = { Text("This month") },
                                )
                                FilterChip(
                                    selected = chip == "last",
                                    onClick = {
                                        from = last.withDayOfMonth(1).toString()
                                        to = last.withDayOfMonth(last.lengthOfMonth()).toString()
                                        load()
                                    },
                                    label = { Text("Last month") },
                                )
                            }
                        }
                        RepFlow {
                            // Disabled while a report or insights request is in flight, so runs do
                            // not overlap.
                            Button(onClick = { load() }, enabled = !busy && !aiBusy) { Text("Run") }
                        }
                    }
                    if (gst != null) {
                        Spacer(Modifier.width(8.dp))
                        RepKpiCard(
                            listOf(
                                stringResource(R.string.rep_total_taxable) to "\u20b9 " + inrMoney(gst.first, inr),
                                stringResource(R.string.rep_total_tax) to "\u20b9 " + inrMoney(gst.second, inr),
                            )
                        )
                    }
                }
            }

            if (insights.isNotEmpty()) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF7C3AED).copy(alpha = 0.08f),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        insights.forEach { Text(it) }
                    }
                }
            }
            if (r == "gstr2") {
                HopGstr2bMatch(token, from, to)
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.height(20.dp).width(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.rep_loading))
                }
            }

            data?.let { body ->
                val onDrill: (String, String) -> Unit = { k, p ->
                    cameFrom = key
                    party = p to p
                    key = k
                    load()
                }
                val onDrillItem: ((Long, String) -> Unit)? =
                    if (r in setOf("stock_summary", "low_stock", "stock_detail")) {
                        { id, nm ->
                            cameFrom = key
                            // The party is cleared so the movement query is filtered by item only.
                            party = null; item = id to nm; key = "stock_movement"
                            load()
                        }
                    } else null
                // These drills go through HopMode.openReport and the effect above, not a direct
                // key change, so cameFrom is not set.
                val onDrillParty: ((String) -> Unit)? =
                    if (r in setOf("trial_balance", "balance_sheet")) {
                        { k -> HopMode.openReport.value = k }
                    } else null
                HopReportBody(
                    r = body, inr = inr,
                    onOpenDoc = onOpenDoc,
                    onDrill = onDrill,
                    onDrillItem = onDrillItem,
                    onDrillParty = onDrillParty,
                    title = title,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    picker?.let { which ->
        var query by remember(which) { mutableStateOf("") }
        // Item ids become strings so one list serves both pickers. The click handler converts them
        // back with toLong.
        val list = if (which == "party") parties else items.map { it.first.toString() to it.second }
        AlertDialog(
            onDismissRequest = { picker = null },
            confirmButton = { TextButton(onClick = { picker = null }) { Text("Close") } },
            title = { Text(if (which == "party") "Select party" else "Select item") },
            text = {
                Column {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    LazyColumn(Modifier.fillMaxWidth().height(360.dp)) {
                        items(list.filter { it.second.contains(query, ignoreCase = true) }) { opt ->
                            Text(opt.second, modifier = Modifier.fillMaxWidth().clickable {
                                // Choosing an option reruns the report right away with the new
                                // selection.
                                if (which == "party") party = opt else item = opt.first.toLong() to opt.second
                                picker = null
                                load()
                            }.padding(12.dp))
                        }
                    }
                }
            },
        )
    }
}
