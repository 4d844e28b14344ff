package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.theme.NxSpace
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.max
import android.content.Context
import android.content.Intent
import android.net.Uri

// Colour tokens
val FC_INK = Color(0xFF0F172A)
val FC_MUTED = Color(0xFF64748B)
private val FC_LINE = Color(0xFFE2E8F0)
private val FC_GOLD = Color(0xFFF59E0B)
val FC_GREEN = Color(0xFF047857)
val FC_RED = Color(0xFFB91C1C)
val FC_AMBER = Color(0xFFB45309)
val FC_BLUE = Color(0xFF1D4ED8)

// ---------------------------------------------------------------- JSON helpers

fun JsonObject.o(k: String) = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.s(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

/**
 * Missing or non-primitive values read as 0.0, but a string that is not a number makes asDouble
 * throw.
 */
fun JsonObject.n(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0

/**
 * True for objects, arrays, numbers and booleans; false when the key is missing, JSON null or a
 * blank string.
 */
fun JsonObject.hasVal(k: String) =
    get(k)?.let { !it.isJsonNull && (!it.isJsonPrimitive || !it.asJsonPrimitive.isString || it.asString.isNotBlank()) } == true

/**
 * Non-object elements are dropped, not failed on.
 */
fun JsonObject.list(k: String): List<JsonObject> =
    (get(k)?.takeIf { it.isJsonArray }?.asJsonArray)
        ?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

// The same readers in call form, o(c, "k"), as the forecast cards call them.
@JvmName("oCall")
fun o(o: JsonObject, k: String) = o.o(k)
@JvmName("hasValCall")
fun hasVal(o: JsonObject, k: String) = o.hasVal(k)
@JvmName("listCall")
fun list(o: JsonObject, k: String) = o.list(k)

/**
 * The sign is split off so the minus comes before the rupee sign, e.g. -1500.0 gives "-₹1,500";
 * fractions are rounded away.
 */
fun inr(v: Double): String {
    val abs = kotlin.math.abs(v)
    val neg = v < 0
    val nf = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }
    return if (neg) "-₹" + nf.format(abs) else "₹" + nf.format(abs)
}

/**
 * Only the first ten characters are parsed, so a time part is ignored; unparseable text is shown
 * unchanged.
 */
private fun niceDate(iso: String): String =
    runCatching { LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("d MMM")) }.getOrElse { iso }

// ---------------------------------------------------------------- composables

@Composable
fun FcCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, FC_LINE),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

@Composable
internal fun Tag(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(999.dp), color = color.copy(alpha = 0.10f)) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
    }
}

@Composable
fun Note(text: String) {
    // Blank text adds no element, so FcCard's spacing is not spent on it.
    if (text.isNotBlank()) Text(text, color = FC_MUTED, fontSize = 12.sp, lineHeight = 16.sp)
}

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
                FilterChip(selected = tab.value == k, onClick = { selectTab(k, tab) },
                    label = { TabLabel(label) })
            }
        }
        // A blank tab, or a key not listed here, shows no section body.
        when (tab.value) {
            "cash" -> CashTab(token, onOpenDoc)
            "stock" -> StockTab(token, onOpenDoc)
            "customers" -> CustomersTab(token)
            "sales" -> SalesTab(token)
        }
    }
}

/** Load one forecast JSON endpoint, then render it through [content]. */
@Composable
private fun Loaded(token: String, path: String, key: Any?, content: @Composable (JsonObject) -> Unit) {
    // Keyed on key so a new request starts from a blank state instead of showing the previous
    // result.
    var data by remember(key) { mutableStateOf<JsonObject?>(null) }
    var err by remember(key) { mutableStateOf<String?>(null) }
    // A key change cancels the running fetch and starts a new one.
    LaunchedEffect(key) {
        runCatching { HopJsonApi.get(token, path).asJsonObject }
            .onSuccess { data = it }
            .onFailure { err = it.message }
    }
    err?.let { Text(it, color = FC_RED, fontSize = 13.sp) }
    // Returns early until data arrives; once an error is set, only the error shows, without
    // "Loading…".
    val d = data ?: run {
        if (err == null) Text("Loading…", color = FC_MUTED)
        return
    }
    content(d)
}

@Composable
private fun CashTab(token: String, onOpenDoc: (Long) -> Unit) {
    // Starts at 30 so one chip is selected on first load.
    var days by remember { androidx.compose.runtime.mutableStateOf(30) }
    val runState = remember { mutableStateOf("likely") }
    val run by runState
    Row(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(30, 60, 90).forEach {
            FilterChip(selected = days == it, onClick = { days = it }, label = { Text("$it days") })
        }
    }
    // Only days is the key, so switching the run chip never refetches; every run's figures arrive
    // in one response.
    Loaded(token, "/api/v1/hop/forecast/cash?days=$days", days) { c ->
        CashTabContent(runState, onOpenDoc, c)
        Text("Today ${inr(c["starting_balance"].asDouble)}", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Section("Assumptions") {
            c["assumptions"]?.asJsonArray?.forEach { Text("• ${it.asString}", color = FC_MUTED, fontSize = 13.sp) }
        }
        Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf("likely", "committed", "conservative", "optimistic", "all").forEach {
                FilterChip(selected = run == it, onClick = { cashTabOnChange(it, runState) }, label = { Text(it) })
            }
        }
        // Each run chip value, "all" included, is read as a key of the response object, so the
        // response must carry all five.
        val part = c[run].asJsonObject
        Section("Projected end balance ($run)") {
            Text(inr(part["projected_end_balance"].asDouble), fontWeight = FontWeight.Bold)
            // The rates are fractions, so 0.25 shows as 25%.
            Text(
                "Hit ${num(part["hit_rate"].asDouble * 100)}% · progression-denied ${num(part["denied_rate"].asDouble * 100)}%",
                color = FC_MUTED, fontSize = 13.sp,
            )
        }
        Section("Operating margin by week") {
            c["operating_margin_by_week"]?.asJsonArray?.forEach { w ->
                LabelValueRow(w["week_start"].asString, inr(w["operating_margin"].asDouble))
            }
        }
        Section("Optimization events (display only)") {
            val events = c["optimization_events"]?.asJsonArray
            // A missing array and an empty one both show "No events."
            if (events == null || events.size() == 0) Text("No events.", color = FC_MUTED)
            events?.forEach { ev ->
                androidx.compose.material3.Card { Column(Modifier.padding(10.dp).fillMaxWidth()) {
                    Text("${ev["trigger_type"].asString} · ${inr(ev["impact_amount"].asDouble)}", fontWeight = FontWeight.SemiBold)
                    Text(ev["effect"].asString, color = FC_MUTED, fontSize = 12.sp)
                } }
            }
        }
    }
}

/** Body of the cash tab: the run switch, the totals of the chosen run and every line due in or out. */
@Composable
private fun CashTabContent(runState: MutableState<String>, onOpenDoc: (Long) -> Unit, c: JsonObject) {
    val start = c.o("start") ?: JsonObject()
    // A run missing from c shows as an empty object, so its blank short_on means it never goes
    // short.
    val r     = c.o(runState.value) ?: JsonObject()
    val goesShort = r.s("short_on").isNotBlank()
    FcCard { cashTabContent(start, c) }
    // The run switch: as per due dates, likely or safe.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
    ) {
        // These values are the keys read from c for the chosen run, so a new chip needs a matching
        // object in c.
        listOf("plan" to "As per due dates", "likely" to "Likely", "safe" to "Safe").forEach { (v, l) ->
            FilterChip(runState.value == v, onClick = { runState.value = v }, label = { Text(l) })
        }
    }
    // The totals of the run being shown, and when the cash runs out.
    FcCard { CashSummary(r, goesShort, runState, c) }
    // The lines themselves: every bill in, every bill out.
    val lines = c.list("lines")
    // The count comes from line_count, not from the lines list, so the heading can differ from the
    // rows shown.
    Text("Money in and out (${c.n("line_count").toInt()})", color = FC_INK, fontWeight = FontWeight.Bold)
    if (lines.isEmpty()) Text("Nothing due in these days.", color = FC_MUTED, fontSize = 13.sp)
    lines.forEach { line ->
        val inFlow = line.s("dir") == "in"
        // A missing or non-primitive txn_id leaves the row unclickable and without the arrow.
        val docId  = line.get("txn_id")?.takeIf { it.isJsonPrimitive }?.asLong
        // The likely run falls back to the due date when a line has no likely date; every other
        // run always uses the due date.
        val key    = if (runState.value == "likely") line.s("likely_date").ifBlank { line.s("date") }
                     else line.s("date")
        Row(
            Modifier.fillMaxWidth().then(if (docId != null) Modifier.clickable { onOpenDoc(docId) } else Modifier)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(niceDate(key), Modifier.width(52.dp), color = FC_MUTED, fontSize = 12.sp)
            Column(Modifier.weight(1f)) {
                Text(line.s("title"), color = FC_INK, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The tag shows only when late is a primitive true; doubtful lines turn it red
                    // instead of amber.
                    if (line.get("late")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) {
                        val doubtful = line.get("doubtful")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                        val days = line.n("late_days").toInt()
                        Tag("$days days late", if (doubtful) FC_RED else FC_AMBER)
                    }
                    Text(line.s("basis"), color = FC_MUTED, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Any dir other than "in" counts as money out.
            Text((if (inFlow) "+" else "−") + inr(line.n("amount")),
                Modifier.padding(start = 6.dp),
                color = if (inFlow) FC_GREEN else FC_RED, fontWeight = FontWeight.Bold)
            if (docId != null) Text(" ›", color = FC_MUTED)
        }
    }
    Note(c.s("note"))
}

// This file is one part of a larger file-level class. It holds the balance chart drawing,
// the colour mapping for stock flags, and the stock tab screen with its filter chips.
// Members used here but declared in other parts:
//   fun JsonObject.s(k: String): String
//   fun JsonObject.list(k: String): List<JsonObject>
//   fun FcCard(content: @Composable () -> Unit)
//   fun Note(text: String)
//   fun Loaded(token: String, path: String, key: Any, content: @Composable (JsonObject) -> Unit)

// ───────────────────────── balance line ───────────────────────────────────

private fun DrawScope.balanceLineY(lo: Double, span: Double, v: Double): Float =
    size.height - (((v - lo) / span) * size.height).toFloat()

private fun DrawScope.balanceLine(vals: List<Double>, lo: Double, span: Double) {
    val w = size.width
    val stepX = w / (vals.size - 1).toFloat()
    // A dashed guide at zero, then one segment per step,
    // blue where the value is non-negative and red where it is negative.
    drawLine(
        color = FC_LINE,
        start = Offset(0f, balanceLineY(lo, span, 0.0)),
        end = Offset(w, balanceLineY(lo, span, 0.0)),
        strokeWidth = 2f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
    )
    // With fewer than two values the loop never runs and only the zero guide is drawn, so stepX
    // goes unused.
    for (i in 1 until vals.size) {
        // balanceLineY puts lo at the bottom edge and lo + span at the top; with lo = -50, span =
        // 200 and height 100, a value of 0 sits at y = 100 - 25 = 75.
        val y0 = balanceLineY(lo, span, vals[i - 1])
        val y1 = balanceLineY(lo, span, vals[i])
        // The colour follows the segment's end value, so a segment that crosses zero takes the
        // colour of the point it lands on.
        val c = if (vals[i] < 0.0) FC_RED else FC_BLUE
        drawLine(
            color = c,
            start = Offset((i - 1) * stepX, y0),
            end = Offset(i * stepX, y1),
            strokeWidth = 4f,
        )
    }
}

// ───────────────────────── STOCK tab ──────────────────────────────────────

@Composable
private fun StockTab(token: String, onOpenDoc: (Long) -> Unit) {
    // Starts on "buy", so the tab first shows only items that need ordering.
    val showState = remember { mutableStateOf("buy") }
    val show by showState
    // The purchase order made from the items to buy: the vendor picked, the confirm, its error and busy flag.
    val scope = rememberCoroutineScope()
    val vendor = remember { mutableStateOf<Customer?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val poErr = remember { mutableStateOf<String?>(null) }
    val poBusy = remember { mutableStateOf(false) }
    var vendors by remember { mutableStateOf<List<Customer>>(emptyList()) }
    // Keyed on the purchase orders made, so the items on order show after one is made.
    var made by remember { mutableStateOf(0) }
    Loaded(token, "/api/v1/hop/forecast/stock", made) { s ->
        FcCard {
            Text(s.s("summary"), fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                "Policy: up to ${s.s("coverDays")} days of stock · " +
                    s.s("kgNote"),
                color = FC_MUTED, fontSize = 11.sp,
            )
            StockTabSummary(s)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("buy" to "To buy", "nosale" to "No sale", "all" to "All").forEach { (key, label) ->
                FilterChip(selected = show == key, onClick = { StockTabFilterSelected(key, showState) },
                    label = { StockTabFilterLabel(label) })
            }
        }

        // The "buy" flag strings must match the red and amber cases in flagColor exactly, or items
        // drop out of the default view.
        val all = s.list("items")
        val filtered = when (show) {
            "buy" -> all.filter { it.s("flag") in setOf("Out of stock", "Order now", "Order soon") }
            "nosale" -> all.filter { it.s("flag") == "No sale" }
            else -> all
        }
        if (filtered.isEmpty()) {
            Text(
                if (show == "buy") "Nothing to buy right now." else "No items here.",
                color = FC_MUTED, fontSize = 13.sp,
            )
        }
        // At most 150 cards are rendered even when the filter matches more.
        filtered.take(150).forEach { item ->
            FcCard { StockTabItemRow(item) }
        }
        // The items with a quantity to order go on one purchase order to the vendor picked.
        val toOrder = all.filter { it.n("order_qty") > 0 }
        if (toOrder.isNotEmpty()) {
            OutlinedButton(onClick = {
                vendor.value = null; poErr.value = null; confirm.value = true
                scope.launch { runCatching { AuthRepository(RetrofitClient.apiService).getVendors(token).body()?.data.orEmpty() }.onSuccess { vendors = it } }
            }) { Text("Make purchase order (${toOrder.size} items)") }
        }
        if (confirm.value) AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text("Purchase order from the forecast") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("Pick the vendor for ${toOrder.size} items, about ${inr(toOrder.sumOf { it.n("order_value") })} at cost.",
                        color = FC_MUTED, fontSize = 13.sp)
                    if (vendors.isEmpty()) Text("No vendor yet. Add one under Parties.", color = FC_MUTED, fontSize = 13.sp)
                    vendors.forEach { v ->
                        FilterChip(selected = vendor.value?.id == v.id, onClick = { vendor.value = v },
                            label = { Text(v.company.orEmpty()) })
                    }
                    poErr.value?.let { Text(it, color = FC_RED, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(enabled = vendor.value != null && !poBusy.value, onClick = {
                    poBusy.value = true; poErr.value = null
                    scope.launch {
                        submitForecastAsPurchaseOrder(vendor.value?.let { v -> JsonObject().apply { addProperty("id", v.id) } }, token, toOrder, onOpenDoc, confirm, poErr, poBusy)
                        if (!confirm.value) made++
                    }
                }) { Text("Confirm order") }
            },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Cancel") } },
        )
        Note(s.s("note"))
    }
}

/**
 * Any flag not listed, blank included, shows green.
 */
private fun flagColor(flag: String): Color = when (flag) {
    "Out of stock", "Order now" -> FC_RED
    "Order soon" -> FC_AMBER
    "No sale" -> FC_MUTED
    else -> FC_GREEN
}

// ───────────────────────── shared bits ───────────────────────────────────

// ═════════════ CUSTOMERS ═════════════

@Composable
private fun CustomersTabContent(r: JsonObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Due now",
                color = FC_MUTED,
                fontSize = 11.sp
            )
            // toInt drops any fraction, so 2.9 shows as 2; the other two counts below do the same.
            Text(
                "${r.n("due_now").toInt()}",
                color = FC_RED,
                fontWeight = FontWeight.Bold
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Due soon",
                color = FC_MUTED,
                fontSize = 11.sp
            )
            Text(
                "${r.n("due_soon").toInt()}",
                color = FC_AMBER,
                fontWeight = FontWeight.Bold
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Quiet",
                color = FC_MUTED,
                fontSize = 11.sp
            )
            Text(
                "${r.n("quiet").toInt()}",
                color = FC_MUTED,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // The estimate line appears only for a positive value, so zero or negative hides it instead of
    // showing a zero amount.
    if (r.n("expected_30_days") > 0) {
        Text(
            "Regular customers may buy about ${inr(r.n("expected_30_days"))} in the next 30 days (estimate)",
            color = FC_INK,
            fontSize = 13.sp
        )
    }
}

// One chip per (key, label); clicking a chip makes its key the shown section.
@Composable
private fun CustomersTabChips(keys: List<Pair<String, String>>, showState: MutableState<String>) {
    // Delegating to showState makes each assignment write the caller's state, so the parent sees
    // the chosen key and all chips recompose.
    var show by showState
    // A chip is selected only when its key equals the current value. If nothing matches, none is
    // highlighted, and duplicate keys highlight together.
    keys.forEach { (k, label) ->
        FilterChip(
            selected = show == k,
            onClick = { show = k },
            label = { Text(label) }
        )
    }
}

internal fun setExplain(explain: MutableState<JsonObject?>, v: JsonObject?) {
    explain.value = v
}

internal fun setExplaining(explaining: MutableState<Boolean>, v: Boolean) {
    explaining.value = v
}

internal fun setExplainErr(explainErr: MutableState<String?>, v: String?) {
    explainErr.value = v
}

@Composable
private fun RowScope.ExplainButtonContent(
    explaining: Boolean,
) {
    // The spinner replaces the icon while a request runs; the label stays in both states.
    if (explaining) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
    else Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), tint = FC_GOLD)
    Text("Explain", Modifier.padding(start = 6.dp), maxLines = 1)
}

@Composable
private fun ExplanationContent(e: JsonObject, explain: MutableState<JsonObject?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), tint = FC_GOLD)
        Text(
            "Nexora AI",
            Modifier.padding(start = 6.dp).weight(1f),
            color = FC_INK,
            fontWeight = FontWeight.Bold,
        )
        // Hide discards the stored explanation by setting it to null rather than toggling a flag.
        TextButton(onClick = { explain.value = null }) { Text("Hide") }
    }
    Text(e.s("summary"), color = FC_INK, fontSize = 14.sp)
    (e.get("tips") as? JsonArray)?.forEach {
        Text("• ${it.asString}", color = FC_INK, fontSize = 13.sp)
    }
}

internal fun startExplain(
    scope: CoroutineScope,
    explaining: MutableState<Boolean>,
    explainErr: MutableState<String?>,
    token: String,
    explain: MutableState<JsonObject?>,
) {
    // The flag is raised and any old error cleared before the coroutine starts, so the spinner
    // appears at once and a stale error is not shown beside the new request.
    explaining.value = true
    explainErr.value = null
    scope.launch { requestExplanation(token, explain, explainErr, explaining) }
}

@Composable
internal fun TabLabel(t: String) = Text(t)

internal fun selectTab(t: String, tab: MutableState<String>) {
    tab.value = t
}

/** Cash summary: balances now, money in and out, and late or doubtful receivables. */
@Composable
fun cashTabContent(start: JsonObject, c: JsonObject) {
    Text("Cash + bank now", color = FC_MUTED, fontSize = 12.sp)
    Text(inr(start.n("total")), color = FC_INK, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    // The imported amount is added only when nonzero, so a negative value still appears.
    Text(
        "Cash ${inr(start.n("cash"))} · Bank ${inr(start.n("bank"))}" +
            if (start.n("imported") != 0.0) " · Imported ${inr(start.n("imported"))}" else "",
        color = FC_MUTED, fontSize = 12.sp
    )
    // Any level other than "short" or "watch", including a missing or unrecognised one, is shown
    // in green.
    Text(
        c.s("headline"),
        color = when (c.s("level")) {
            "short" -> FC_RED
            "watch" -> FC_AMBER
            else -> FC_GREEN
        },
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold
    )
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column { Text("Money in", color = FC_MUTED, fontSize = 11.sp)
            Text(inr(c.n("money_in")), color = FC_GREEN, fontWeight = FontWeight.Bold) }
        Column { Text("Money out", color = FC_MUTED, fontSize = 11.sp)
            Text(inr(c.n("money_out")), color = FC_RED, fontWeight = FontWeight.Bold) }
        // The late column appears only for a positive amount, so zero or negative leaves just two
        // columns.
        if (c.n("late_to_receive") > 0.0) Column {
            Text("Late to receive", color = FC_MUTED, fontSize = 11.sp)
            Text(inr(c.n("late_to_receive")), color = FC_AMBER, fontWeight = FontWeight.Bold)
        }
    }
    // This note appears only when the doubtful amount is positive.
    if (c.n("doubtful") > 0.0)
        Text("${inr(c.n("doubtful"))} is over 60 days late — the Likely line does not count it.",
            color = FC_AMBER, fontSize = 12.sp)
}

/**
 * Any key is stored as given, without checking it.
 */
fun cashTabOnChange(k: String, runState: MutableState<String>) {
    runState.value = k
}

@Composable
private fun BalanceLine(days: List<JsonObject>) {
    if (days.size < 2) return
    val vals = days.map { it.n("balance") }
    // The range always includes zero so the baseline fits on the canvas; balances 40 and 120 give
    // lo 0, hi 120.
    val lo = minOf(vals.min(), 0.0)
    val hi = maxOf(vals.max(), 0.0)
    // Span is zero only when every balance is zero; 1.0 keeps y() from dividing by zero.
    val span = (hi - lo).takeIf { it > 0 } ?: 1.0
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .height(70.dp)) {
        // Maps a balance onto the canvas height, with lo at the bottom edge.
        fun y(v: Double) = (size.height * (1 - (v - lo) / span)).toFloat()
        val step = if (vals.size > 1) size.width / (vals.size - 1) else 0f
        val path = Path()
        vals.forEachIndexed { i, v ->
            val x = step * i
            if (i == 0) path.moveTo(x, y(v)) else path.lineTo(x, y(v))
        }
        // With lo at zero, y(0.0) is the bottom edge, so the baseline is drawn only below zero.
        if (lo < 0) {
            drawLine(Color(0x335A6B60), Offset(0f, y(0.0)), Offset(size.width, y(0.0)), strokeWidth = 2f)
        }
        drawPath(path, color = FC_INK, style = Stroke(width = 4f, cap = StrokeCap.Round))
    }
}

@Composable
private fun StockTabSummary(stock: JsonObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        listOf(
            "Out of stock" to "out_of_stock", "Order now" to "order_now",
            "Order soon" to "order_soon", "No sale" to "no_sale"
        ).forEach { (lab, key) ->
            Column {
                Text(lab, color = FC_MUTED, fontSize = 11.sp)
                // The colour is keyed on the display label, so these labels must match the flag
                // strings that item rows pass to flagColor.
                Text(stock.n(key).toInt().toString(), color = flagColor(lab),
                    fontWeight = FontWeight.Bold)
            }
        }
    }
    if (stock.hasVal("total_value") && stock.n("total_value") > 0)
        Text("To buy at cost about ${inr(stock.n("total_value"))}",
            color = FC_INK, fontSize = 13.sp)
    if (stock.hasVal("stock_value") && stock.n("stock_value") > 0)
        Text("Money stuck in items with no sale in 90 days: ${inr(stock.n("stock_value"))}",
            color = FC_AMBER, fontSize = 13.sp)
}

private fun StockTabFilterSelected(key: String, show: MutableState<String>) {
    show.value = key
}

@Composable
private fun StockTabFilterLabel(label: String) {
    Text(label)
}

@Composable
private fun StockTabItemRow(item: JsonObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            item.s("item"), modifier = Modifier.weight(1f),
            color = FC_INK, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Tag(item.s("flag"), flagColor(item.s("flag")))
    }
    val noSale = item.s("flag") == "No sale"
    val speed = if (noSale) "no sale in 90 days"
    else if (item.n("per_day") >= 1)
        "sells ${fmtQty(item.n("per_day"))} a day"
    else "sells about ${fmtQty(max(item.n("per_month"), 0.1))} a month"
    // Order matters here. No-sale rows never show a count, and stock at or below zero says
    // "already out" before any days_left value is used.
    val left = when {
        noSale -> ""
        item.n("stock") <= 0 -> " · already out"
        item.hasVal("days_left") -> " · ${item.n("days_left").toInt()} days left"
        else -> ""
    }
    Text(
        "Stock ${fmtQty(item.n("stock"))} · $speed$left" +
            if (item.n("on_order") > 0) " · ${fmtQty(item.n("on_order"))} on order" else "",
        color = FC_MUTED, fontSize = 12.sp
    )
    if (item.n("order_qty") > 0)
        Text(
            "Order ${fmtQty(item.n("order_qty"))} by ${niceDate(item.s("order_by"))}" +
                (if (item.n("stock") > 0 && item.s("runs_out_on").isNotBlank())
                    " · runs out about ${niceDate(item.s("runs_out_on"))}" else ""),
            color = FC_INK, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
}

/**
 * Whole numbers print without a decimal and others with one place, so 3.0 shows "3" and 2.5 shows
 * "2.5". The format uses the default locale, so the separator may be a comma.
 */
private fun fmtQty(v: Double) =
    if (v == Math.floor(v)) v.toLong().toString() else "%.1f".format(v)

/**
 * Any unknown or empty status falls through to "On track".
 */
private fun statusLabel(s: String): Pair<String, Color> = when (s) {
    "once" -> "Bought once" to FC_MUTED
    "quiet" -> "Quiet" to FC_MUTED
    "due_soon" -> "Due soon" to FC_AMBER
    "due_now" -> "Due now" to FC_RED
    else -> "On track" to FC_GREEN
}

// ── Tab: Customers ────────────────────────────────────────────────────────────

@Composable
private fun CustomersTab(token: String) {
    val ctx = LocalContext.current
    // The list opens on "due". Plain remember keeps the choice across recomposition but not across
    // activity recreation.
    val filterState = remember { mutableStateOf("due") }
    val filter by filterState
    Loaded(token, "/api/v1/hop/forecast/customers", Unit) { r ->
        FcCard {
            CustomersTabContent(r)
            // A missing or zero weekly peak switches the text to the steady-flow wording.
            Text(
                (r["count"]?.asInt ?: 0).let { n ->
                    val peak = r["weekly_peak_customers_in_one_hop"]?.asInt ?: 0
                    "$n small customers profiled · ${if (peak > 0) "the biggest week packed ${peak} into one hop" else "a steady flow throughout"}"
                },
                color = FC_INK, fontSize = 15.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                r["method"]?.asString ?: "Each shop's natural ordering rhythm is learned from its own history.",
                color = FC_MUTED, fontSize = 11.sp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomersTabChips(listOf("due" to "Due", "quiet" to "Quiet", "all" to "All"), filterState)
        }
        // "due" covers both due_now and due_soon. Any other status shows only under "All".
        val rows = r.list("customers").filter { c ->
            when (filter) {
                "due" -> c.s("status") in setOf("due_now", "due_soon")
                "quiet" -> c.s("status") == "quiet"
                else -> true
            }
        }
        if (rows.isEmpty()) Text("No customer here.", color = FC_MUTED, fontSize = 13.sp)
        // Only the first 150 matching customers are drawn; the rest are dropped from this list.
        rows.take(150).forEach { c ->
            val (label, color) = statusLabel(c.s("status"))
            FcCard {
                CustomerCard(c, ctx, label, color)
                // The call and WhatsApp chips appear only when a phone value is present.
                c.s("phone").takeIf { it.isNotBlank() }?.let { phone ->
                    Spacer(Modifier.height(6.dp))
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        FcLinkChip("Call → $phone", Color.White) {
                            // Spaces are stripped before building the tel: URI. ACTION_DIAL only
                            // opens the dialer with the number filled in; the user still places
                            // the call.
                            runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace(" ", "")}"))) }
                        }
                        FcLinkChip("WhatsApp", FC_GREEN) {
                            // Keeps only digits, takes the last 10 and prefixes country code 91,
                            // so "+91 98765 43210" and "98765 43210" both become
                            // wa.me/919876543210. Numbers with fewer than 10 digits pass through
                            // short.
                            val wa = "91" + phone.filter { ch -> ch.isDigit() }.takeLast(10)
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$wa")))
                        }
                    }
                }
            }
        }
        Note(r.s("note"))
    }
}

  /** One buyer with their buying rhythm and a predicted next order date. */
  @Composable
  private fun CustomerCard(c: JsonObject, ctx: Context, label: String, col: Color) {
    Row(
      verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
      androidx.compose.material3.Text(
        c.s("party"),
        modifier = Modifier.weight(1f),
        color = FC_INK,
        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        maxLines = 1
      )
      // Say how late they are when they're overdue.
      val daysLate = c.n("days_late")
      // The lateness suffix appears only when the status is due_now and days_late is positive;
      // toInt truncates, so 2.7 shows "2d late".
      val tagText = if (c.s("status") == "due_now" && daysLate > 0) "$label · ${daysLate.toInt()}d late" else label
      Tag(tagText, col)
    }
    // Without every_days, the bill count is shown instead.
    val rhythm = if (c.hasVal("every_days")) {
      "Buys every ${c.n("every_days").toInt()} days"
    } else {
      "${c.n("bills").toInt()} bill"
    }
    androidx.compose.material3.Text(
      "$rhythm · last ${niceDate(c.s("last_date"))}" +
        (if (c.s("next_date").isNotBlank()) " · next about ${niceDate(c.s("next_date"))}" else ""),
      color = FC_MUTED,
      fontSize = 12.sp,
    )
    val bill = "Usual bill ${inr(c.n("usual_bill"))}" +
      if (c.hasVal("pays_after_due")) {
        val late = c.n("pays_after_due").toInt()
        // Negative values mean paying before the due date and are shown as a positive count, e.g.
        // -3 gives "pays 3 days early".
        when { late > 0 -> " · pays $late days after due"; late < 0 -> " · pays ${-late} days early"; else -> " · pays on the due date" }
      } else ""
    androidx.compose.material3.Text(bill, color = FC_INK, fontSize = 12.sp)
    // What they buy most.
    val top = c.get("top_items")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
    if (top.isNotEmpty()) {
      androidx.compose.material3.Text(
        "Buys most: ${top.joinToString(", ")}",
        color = FC_MUTED,
        fontSize = 12.sp,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
    val phone = c.s("phone")
    if (phone.isNotBlank()) {
      androidx.compose.material3.TextButton(
        onClick = { runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) } }
      ) { androidx.compose.material3.Text("Call $phone") }
    }
  }

  @Composable
  private fun SalesTab(token: String) {
    Loaded(token, "/api/v1/hop/forecast/sales", Unit) { o ->
      FcCard {
        androidx.compose.material3.Text(o.s("yoy_narrative"), color = FC_INK, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
      }
      forecastBody(o)
    }
  }


/** The chosen run's totals: where the cash ends, its lowest point and the day it runs short. */
@Composable
private fun CashSummary(r: JsonObject, goesShort: Boolean, runState: MutableState<String>, c: JsonObject) {
    Text("End of ${c.n("days").toInt()} days (${runState.value})", color = FC_MUTED, fontSize = 12.sp)
    Text(inr(r.n("end")), color = if (r.n("end") < 0) FC_RED else FC_INK, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    if (r.s("low_on").isNotBlank()) Text("Lowest ${inr(r.n("low"))} on ${niceDate(r.s("low_on"))}", color = FC_MUTED, fontSize = 12.sp)
    if (goesShort) Text("Cash runs short on ${niceDate(r.s("short_on"))}", color = FC_RED, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    BalanceLine(r.list("days"))
}

/** A titled block of the cash tab. */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    FcCard {
        Text(title, color = FC_INK, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A label with its value at the row's end. */
@Composable
private fun LabelValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = FC_MUTED, fontSize = 13.sp)
        Text(value, color = FC_INK, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Field [k] of an element that is an object; JSON null when absent. */
private operator fun com.google.gson.JsonElement.get(k: String): com.google.gson.JsonElement =
    asJsonObject.get(k) ?: com.google.gson.JsonNull.INSTANCE

/** A small link chip (call, WhatsApp) on a customer card. */
@Composable
private fun FcLinkChip(label: String, color: Color, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(999.dp), color = color, border = BorderStroke(1.dp, FC_LINE),
        modifier = Modifier.padding(end = 6.dp)) {
        Text(label, color = if (color == Color.White) FC_INK else Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

/** Asks the server to explain the forecast; the answer or the error lands in the states. */
private suspend fun requestExplanation(
    token: String, explain: MutableState<JsonObject?>, explainErr: MutableState<String?>, explaining: MutableState<Boolean>,
) {
    try {
        explain.value = HopJsonApi.post(token, "/api/v1/hop/forecast/explain",
            JsonObject().apply { addProperty("window_days", 7) }).asJsonObject
    } catch (e: Exception) {
        explainErr.value = e.message
    } finally {
        explaining.value = false
    }
}
