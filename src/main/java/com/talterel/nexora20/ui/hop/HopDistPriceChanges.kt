package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.util.HopDocLayout
import java.text.NumberFormat
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Button
import androidx.compose.runtime.remember
import kotlin.math.abs
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.material3.TextButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.util.AlertDialog
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rounds to whole rupees with no decimals; digit grouping follows the en-IN locale.
 */
private val inr = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }
private val UP   = Color(0xFFDC2626)   // red
private val DOWN = Color(0xFF15803D)   // green

internal fun s(o: JsonObject, k: String): String? =
    o[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
internal fun d(o: JsonObject, k: String): Double =
    o[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asDouble ?: 0.0
private fun doubleFieldOrNull(o: JsonObject, k: String): Double? =
    o[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asDouble
internal fun i(o: JsonObject, k: String): Int =
    o[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asInt ?: 0
internal fun arr(o: JsonObject, k: String): List<JsonObject> =
    o[k]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()

private fun formatRupees(v: Double): String = "₹" + inr.format(v)
private fun formatVyaparDate(s: String?): String {
    // A null date gives an empty string; only the first ten characters reach vyaparDate, and a
    // null from it also becomes empty.
    s ?: return ""; val ymd = s.take(10)
    return HopDocLayout.vyaparDate(ymd).orEmpty()
}

fun priceFieldLabel(f: String?): String = when (f) {
    "mrp" -> "MRP"
    "selling_price" -> "To retailer"
    "purchase_price" -> "DP"
    else -> f ?: "Price"
}

@Composable
fun PriceChangeBadge(last: JsonObject?) {
    if (last == null) return
    // A missing or null "pct" hides the whole badge rather than showing 0%, which is why this uses
    // the nullable reader and not d().
    val pct = doubleFieldOrNull(last, "pct") ?: return
    // A pct of exactly zero is green for purchase_price but red for every other field, since only
    // pct > 0 counts as a rise.
    val col = changeColor(s(last, "field"), pct)
    Surface(shape = RoundedCornerShape(8.dp), color = col.copy(alpha = 0.12f), border = BorderStroke(1.dp, col.copy(alpha = 0.4f))) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            // Zero gets ▲ because the test is >= 0; abs() leaves the sign only in the arrow.
            Text("${priceFieldLabel(s(last, "field"))} ${if (pct >= 0) "▲" else "▼"} ${kotlin.math.abs(pct)}%",
                 color = col, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            // A missing "old" or "new" shows as ₹0 because d() defaults to 0.0.
            Text("  ${formatRupees(d(last, "old"))} → ${formatRupees(d(last, "new"))} · ${formatVyaparDate(s(last, "at"))}",
                 style = MaterialTheme.typography.labelSmall)
        }
    }
}

// A rise in the purchase price shows in red; a rise in any other price shows in green.
private fun changeColor(field: String?, pct: Double): Color =
    if (if (field == "purchase_price") !(pct > 0) else pct > 0) DOWN else UP

// Price-change signals (distributor side).

fun JsonObject.str(key: String): String =
    if (has(key) && !get(key).isJsonNull) {
        try {
            // asJsonPrimitive throws for arrays and objects, so those land in the catch and yield
            // "" instead of a string.
            val p = get(key).asJsonPrimitive
            // Booleans come back as "true" or "false"; numbers and strings come back through
            // asString.
            if (p.isBoolean) p.asBoolean.toString() else p.asString
        }
        catch (_: Exception) {
            ""
        }
    } else ""

@Composable
fun PriceChangesBanner(summary: JsonObject?) {
    if (summary == null) return
    val count = summary.i("count")
    // The banner is hidden entirely when there are no changes.
    if (count == 0) return
    Surface(
        onClick = { HopMode.navigate.value = "dist_price_changes" },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF0F1F47)
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title takes the leftover width and ellipsizes, which keeps room for
                // "View ›".
                Text(
                    "📈 ${count.pluralize("price change")} · 30 days",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text("View ›", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelLarge)
            }
            val articles = summary.i("articles_changed")
            val up = summary.i("ups")
            val down = summary.i("downs")
            val alerts = summary.i("margin_alerts")
            Text(
                buildString {
                    append(articles.pluralize("article")); append(" · ▲ $up · ▼ $down")
                    // The margin-alert segment is shown only when there is at least one alert.
                    if (alerts > 0) {
                        append(" · ⚠ ${alerts.pluralize("margin alert")}")
                    }
                },
                color = Color(0xFFD4AF37),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Any count other than 1 just gets an "s", e.g. 0 → "0 articles", 3 → "3 price changes".
 */
private fun Int.pluralize(one: String): String = if (this == 1) "1 $one" else "$this ${one}s"

// Draws the price history chart: a line per price field, with one coloured
// swatch and range label per field below it.
@Composable
fun PriceHistoryChart(history: List<JsonObject>) {
    // Insertion order here sets the legend order, and later fields draw on top of earlier ones.
    val fieldColors = mapOf(
        "purchase_price" to Color(0xFF1D4ED8),
        "selling_price"  to Color(0xFF15803D),
        "mrp"            to Color(0xFFD4AF37),
    )
    // Group by field; reverse the order of each group
    val series = fieldColors.keys.mapNotNull { field ->
        val entries = history.filter { it.s("field") == field }.reversed()
        if (entries.isEmpty()) null
        else {
            // Include the first entry's old_value so a single change still gives two points
            val values = buildList {
                entries.first().let { f ->
                    val old = f.dn("old_value")
                    // A null or non-positive old value is skipped, so such a series starts at its
                    // first new value.
                    if (old != null && old > 0) add(old)
                }
                entries.forEach { add(it.d("new_value")) }
            }
            // Fewer than two values cannot form a segment, so that field is left out of both the
            // chart and the legend.
            if (values.size < 2) null
            else Triple(field, fieldColors[field]!!, values)
        }
    }
    if (series.isEmpty()) return

    // All series share one min and max so their lines are comparable on the same vertical scale.
    val allVals = series.flatMap { it.third }
    val minV = allVals.min()
    // When every value is equal, maxV is lifted by one so yOf never divides by zero; the flat line
    // then sits at the bottom edge.
    val maxV = allVals.max().let { if (it == minV) minV + 1.0 else it }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Canvas(modifier = Modifier.fillMaxWidth().height(110.dp)) {
            drawHistoryLines(series, minV, maxV, this)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            series.forEach { (field, color, values) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(8.dp).padding(0.dp)) {
                        Canvas(modifier = Modifier.size(8.dp)) {
                            drawCircle(color)
                        }
                    }
                    Text(
                        text = " ${priceFieldLabel(field)} ${rs(values.first())}→${rs(values.last())}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

private fun drawHistoryLines(
    series: List<Triple<String, Color, List<Double>>>,
    minV: Double,
    maxV: Double,
    scope: DrawScope,
) {
    val pad = with(scope) { 14.dp.toPx() }          // inset so the newest dot isn't clipped at canvas edge
    val lineWidth = with(scope) { 2.dp.toPx() }
    val dotR = with(scope) { 4.dp.toPx() }
    val w = scope.size.width - pad * 2
    val h = scope.size.height - pad * 2
    // Points are spaced evenly by index rather than by time; for n = 3, x is pad, pad + w/2 and
    // pad + w.
    fun xOf(i: Int, n: Int) = pad + if (n > 1) (i.toFloat() / (n - 1)) * w else w / 2f
    // Canvas y grows downward, so minV maps to pad + h (bottom) and maxV maps to pad (top).
    fun yOf(v: Double) = pad + h - ((v - minV) / (maxV - minV) * h).toFloat()

    series.forEach { (_, color, values) ->
        val n = values.size
        for (i in 0 until n - 1) {
            scope.drawLine(
                color = color,
                start = Offset(xOf(i, n), yOf(values[i])),
                end   = Offset(xOf(i + 1, n), yOf(values[i + 1])),
                strokeWidth = lineWidth,
            )
        }
        // Latest point dot
        scope.drawCircle(color, dotR, Offset(xOf(n - 1, n), yOf(values.last())))
    }
}

// Canvas drawing helpers for the price history chart.

private fun DrawScope.drawPriceMarker(col: Color) {
    drawCircle(col)
}

private fun DrawScope.drawPriceHistorySeries(
    series: List<Triple<String, Color, List<Double>>>, lo: Double, hi: Double
) {
    val w = size.width; val h = size.height; val pad = 6f
    series.forEach { (_, col, vals) ->
        val pts = vals.mapIndexed { i, v ->
            val x = if (vals.size == 1) 0f else w * i / (vals.size - 1)
            // Maps lo to h-pad and hi to pad, so larger values sit higher; with h=100, a value
            // halfway between gives y=50.
            val y = h - pad - ((v-lo)/(hi-lo)).toFloat()*(h-pad*2); Offset(x, y)
        }
        val path = Path(); pts.forEachIndexed { i, p -> if (i==0) path.moveTo(p.x,p.y) else path.lineTo(p.x,p.y) }
        // Point markers go down first, so the line is drawn over them.
        pts.forEach { p -> drawCircle(col, 5f, center=p) }
        drawPath(path, col, style = Stroke(width=4f))
    }
}

private fun daysValue(days: MutableIntState) = days.intValue

/**
 * Writing intValue on a MutableIntState notifies Compose, so any composable that read it
 * recomposes. The other setters below do the same through value.
 */
private fun setDays(days: MutableIntState, value: Int) {
    days.intValue = value
}

private fun fieldValue(field: MutableState<String>) = field.value

private fun setField(field: MutableState<String>, value: String) {
    field.value = value
}

private fun searchQValue(searchQ: MutableState<String>) = searchQ.value

private fun setSearchQ(searchQ: MutableState<String>, value: String) {
    searchQ.value = value
}

private fun kindValue(kind: MutableState<String>) = kind.value

private fun setKind(kind: MutableState<String>, value: String) {
    kind.value = value
}

private fun dataValue(data: MutableState<JsonObject?>) = data.value

private fun setData(data: MutableState<JsonObject?>, value: JsonObject?) {
    data.value = value
}

private fun errValue(err: MutableState<String?>) = err.value

private fun setErr(err: MutableState<String?>, value: String?) {
    err.value = value
}

private fun reloadValue(reload: MutableIntState) = reload.intValue

private fun setReload(reload: MutableIntState, value: Int) {
    reload.intValue = value
}

private fun applyValue(apply: MutableState<JsonObject?>) = apply.value

private fun setApply(apply: MutableState<JsonObject?>, value: JsonObject?) {
    apply.value = value
}

/**
 * Stores the chosen count as given, with no range check or rounding.
 */
private fun onDaysOptionClick(n: Int, days: MutableIntState) {
    days.intValue = n
}

@Composable
private fun DaysOptionLabel(n: Int) {
    // Only 365 is shown as "1 year". Every other count, 1 included, prints as "n days", so 30
    // gives "30 days" and 1 gives "1 days".
    Text(if (n == 365) "1 year" else "$n days")
}

private fun onFieldOptionClick(k: String, field: MutableState<String>) {
    field.value = k
}

@Composable
private fun FieldOptionLabel(l: String) {
    Text(l)
}

/**
 * Takes the raw text unchanged, so an empty string clears the query rather than being ignored.
 */
private fun onSearchQueryChange(searchQ: MutableState<String>, it: String) {
    searchQ.value = it
}

private fun onKindOptionClick(k: String, kind: MutableState<String>) {
    kind.value = k
}

@Composable
private fun KindOptionLabel(l: String) {
    Text(l)
}

@Composable
private fun LabeledValue(l: String, c: Color, v: String) {
    // Label and value stack vertically, start-aligned, inside 10dp padding on every side.
    Column(Modifier.padding(10.dp), Arrangement.Top, Alignment.Start) {
        Text(l, style = MaterialTheme.typography.labelMedium)
        // An unspecified color falls back to the theme's onSurface color
        Text(
            v,
            style = MaterialTheme.typography.titleMedium,
            color = if (c != Color.Unspecified) c else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
        )
    }
}

// This file shows part of the file's declarations: two composables that draw a price-change card
// and a category line for the distribution price changes screen. Members it uses that other parts declare:
// private fun JsonObject.stringField(k: String): String?
// fun JsonObject.doubleField(k: String): Double
// private fun JsonObject.intField(k: String): Int
// private fun formatRupees(v: Double): String


@Composable
private fun distPriceCard(hop: JsonObject, applyState: MutableState<JsonObject?>) {
    val name = hop.stringField("name") ?: ""
    val code = hop.stringField("code")
    val why = hop.stringField("why") ?: ""
    val oldM = hop.doubleField("old_margin_pct")
    val newM = hop.doubleField("new_margin_pct")
    val sellingPrice = hop.doubleField("suggested_selling_price")
    // A missing capped_at_mrp key counts as not capped.
    val capped = (hop["capped_at_mrp"]?.takeIf { !it.isJsonNull }?.asBoolean) ?: false
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The code prefix and its separator appear only when code is present, so a card without a
        // code shows just the name.
        Text(
            "${code?.let { "$it · " } ?: ""}$name",
            color = Color(0xFF1F2937),
            fontWeight = FontWeight.Bold,
        )
        Text(why, color = Color(0xFF1F2937), style = MaterialTheme.typography.bodySmall)
        Text("Margin $oldM% → $newM%", color = UP,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Weight gives this text the row's leftover width, which keeps the button at the end.
            Text(
                "Keep $oldM%: sell at ${formatRupees(sellingPrice)}${if (capped) " (capped at MRP)" else ""}",
                color = Color(0xFF1F2937),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // Remembering the lambda per hop keeps one click handler across recompositions and
            // builds a new one only when hop changes. A click puts this hop into applyState for
            // whoever observes it.
            val onClick = remember(hop) { { applyState.value = hop } }
            Button(onClick = onClick) { Text("Use ${formatRupees(sellingPrice)}") }
        }
    }
}

@Composable
private fun categoryLine(entry: JsonObject, pct: Double) {
    val cat = entry.stringField("category")
    val n = entry.intField("changes")
    // Zero counts as a rise. The arrow carries the direction, so the number is shown without a
    // sign: -2.5 shows as "▼ 2.5% avg".
    val sign = if (pct >= 0) "▲" else "▼"
    Text(
        "$cat: $sign ${abs(pct)}% avg ($n)",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}

/** One price-change row: colour marker, item, old/new price, details and a percentage badge. */
@Composable
private fun priceChangeRow(pct: Double?, c: JsonObject) {
    // Without a percentage the theme primary is used. The same colour drives both the marker and
    // the badge tint.
    val barColor =
        if (pct != null) changeColor(c.s("field"), pct)
        else MaterialTheme.colorScheme.primary
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(10.dp),
    ) {
        // Small colour marker for the change.
        Box(modifier = Modifier.size(10.dp)) {
            Canvas(modifier = Modifier.size(10.dp)) {
                drawCircle(color = barColor)
            }
        }
        // The weight lets this column take the leftover width, so the badge stays at the row's
        // end.
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            val code = c.s("code")
            val name = c.s("name").orEmpty()
            Text(
                text = (if (code != null) "$code · " else "") + name,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = priceFieldLabel(c.s("field")) + "  ",
                    style = MaterialTheme.typography.labelMedium,
                )
                // Without an "old" value there is no struck-through price, and the new one reads
                // as a first price instead of following an arrow.
                val oldV = c.dn("old")
                if (oldV != null) {
                    Text(
                        text = rs(c.d("old")),
                        style = MaterialTheme.typography.labelMedium,
                        textDecoration = TextDecoration.LineThrough,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    )
                }
                Text(
                    text =
                        if (oldV != null) "  →  " + rs(c.d("new"))
                        else "first price " + rs(c.d("new")),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // listOfNotNull drops absent parts, so " · " only joins values that exist. A
            // "price_list" source reads "from price list"; other sources show as they are. A stock
            // effect of zero or more gets an explicit "+".
            val sub =
                listOfNotNull(
                    c.s("source")
                        ?.let { if (it == "price_list") "from price list" else it },
                    c.s("season"),
                    c.s("by"),
                    c.dn("stock_effect")?.let {
                        "stock " + (if (it >= 0) "+" else "") + rs(it)
                    },
                )
            Text(
                text = sub.joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (pct != null) {
            Surface(
                shape = CircleShape,
                color = barColor.copy(alpha = 0.14f),
            ) {
                // %.1f writes only a minus sign, so "+" is added for zero and up: 12.345 gives
                // "+12.3%", -4 gives "-4.0%". The decimal separator follows the default locale.
                Text(
                    text = (if (pct >= 0) "+" else "") + String.format("%.1f%%", pct),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    color = barColor,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// Runs after "Use this price": closes the dialog, triggers a reload and clears the busy flag.
private suspend fun saveTask(token: String, a: JsonObject, apply: MutableState<JsonObject?>, reload: MutableIntState, err: MutableState<String?>, busy: MutableState<Boolean>) {
    // Clearing apply closes the dialog before busy drops. Bumping the counter is what triggers the
    // reload.
    apply.value = null
    reload.intValue++
    busy.value = false
}

private fun drawDot(col: Color, s: DrawScope) { s.drawCircle(col) }

@Composable private fun PctChangeText(pct: Double, col: Color) {
    // The arrow carries the sign, so abs drops the minus: -3.5 shows "▼ 3.5%". Zero counts as a
    // rise.
    Text((if (pct >= 0) "▲ " else "▼ ") + "${abs(pct)}%", style = MaterialTheme.typography.labelMedium, color = col, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
}

@Composable private fun PriceDetailText(a: JsonObject) {
    Text(a.s("name") + ": " + rs(a.d("selling_price")) + " → " + rs(a.d("suggested_selling_price")) + ". This keeps your margin near ${a.d("old_margin_pct")}%. New bills will use it; old bills stay as they are.")
}

// The dialog can only be dismissed while no save is running.
private fun dismissPriceDialog(busy: MutableState<Boolean>, apply: MutableState<JsonObject?>) {
    if (!busy.value) apply.value = null
}

@Composable private fun SaveButton(scope: kotlinx.coroutines.CoroutineScope, token: String, a: JsonObject, busy: MutableState<Boolean>, apply: MutableState<JsonObject?>, reload: MutableIntState, err: MutableState<String?>) {
    // Busy is set before launching, so the button disables on this click and a second tap cannot
    // start another save.
    TextButton(onClick = remember(scope, token, a) { {
        busy.value = true
        scope.launch { applyPriceChange(token, a, apply, reload, err, busy) }
    } }, enabled = !busy.value) { Text(if (busy.value) "Saving…" else "Use this price") }
}

@Composable private fun CancelButton(apply: MutableState<JsonObject?>, busy: MutableState<Boolean>) {
    // Cancel is disabled while saving, the same rule dismissPriceDialog applies.
    TextButton(onClick = remember { { apply.value = null } }, enabled = !busy.value) { Text("Cancel") }
}

/**
 * Distributor "Price changes" screen.
 * Summary chips, margin alerts, category movements, and the changes list grouped by day.
 */
@Composable
fun DistPriceChangesScreen() {
    val ctx = LocalContext.current
    // Without an access token the screen returns before any state is created and draws nothing.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
        ?: return
    val scope = rememberCoroutineScope()
    var days by remember { mutableIntStateOf(30) }
    var field by remember { mutableStateOf("") }
    var searchQ by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("changes") } // changes | all | first
    var data by remember { mutableStateOf<JsonObject?>(null) }
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    var apply by remember { mutableStateOf<JsonObject?>(null) }
    val use = remember { mutableStateOf<JsonObject?>(null) }
    val useBusy = remember { mutableStateOf(false) }

    // Any change to a filter or to reload cancels the running request and starts a new one, so
    // each keystroke in the search box restarts the fetch. On failure only err is set, so the last
    // loaded data stays on screen under the error text.
    LaunchedEffect(days, field, searchQ, kind, reload) {
        // Only the search text is user input, so only it is encoded. Spaces become "+" under form
        // encoding. field and kind come only from the fixed chip keys below.
        val qEnc = URLEncoder.encode(searchQ, "UTF-8")
        runCatching {
            HopJsonApi.get(
                token,
                "/api/v1/hop/dist/price-changes?days=$days&field=$field&q=$qEnc&kind=$kind",
            ).asJsonObject
        }.onSuccess {
            data = it
            err = null
        }.onFailure { if (it !is CancellationException) err = it.message }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 112.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Price changes", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "Every price the company (or you) changed: old → new, how much, and what it does to your stock and margins.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodySmall,
        )

        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // 365 is the longest window and is labelled "1y" instead of "365d".
            for (d in listOf(7, 30, 90, 365)) {
                FilterChip(
                    selected = days == d, onClick = { days = d },
                    label = { Text(if (d == 365) "1y" else "${d}d") },
                )
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The empty key means no field filter and is sent as an empty "field=" parameter.
            for ((key, lbl) in listOf("" to "All", "purchase_price" to "DP", "mrp" to "MRP", "selling_price" to "To retailer")) {
                FilterChip(selected = field == key, onClick = { field = key }, label = { Text(lbl) })
            }
        }
        OutlinedTextField(
            value = searchQ, onValueChange = { searchQ = it }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search item") },
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((key, lbl) in listOf("changes" to "Changes", "first" to "First prices", "all" to "All")) {
                FilterChip(selected = kind == key, onClick = { kind = key }, label = { Text(lbl) })
            }
        }

        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        data?.let { obj ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stock value chip prefixes "+" for zero too, but only a strictly positive or
                // negative value gets tinted.
                listOf(
                    Triple("Changes", i(obj, "count").toString(), Color.Unspecified),
                    Triple("▲ Up / ▼ Down", "${i(obj, "ups")} / ${i(obj, "downs")}", Color.Unspecified),
                    Triple(
                        "Stock value",
                        (if (d(obj, "stock_value_effect") >= 0) "+" else "") +
                            rs(d(obj, "stock_value_effect")),
                        when {
                            d(obj, "stock_value_effect") > 0 -> UP
                            d(obj, "stock_value_effect") < 0 -> DOWN
                            else -> Color.Unspecified
                        },
                    ),
                ).forEach { (label, value, tint) ->
                    Surface(
                        Modifier.weight(1f), shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = tint)
                        }
                    }
                }
            }
            // The explanation appears only when there is a non-zero stock value effect to explain.
            if (d(obj, "stock_value_effect") != 0.0) {
                Text(
                    "Stock value = how much more (or less) the stock you hold now cost at the new DP.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Missing or empty margin_alerts hides the whole alerts section, heading included.
            val alerts = arr(obj, "margin_alerts")
            if (alerts.isNotEmpty()) {
                Text("✨ Margin alerts", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                for (a in alerts) {
                    Surface(
                        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFFFF4E5),
                        border = BorderStroke(1.dp, Color(0xFFF59E0B)),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(s(a, "name").orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = Color.Unspecified,
                            ) {
                                Text(
                                    s(a, "title").orEmpty(),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                                )
                            }
                            Text(
                                "Margin ${"%.1f".format(d(a, "old_margin"))}% → " +
                                    "${"%.1f".format(d(a, "new_margin"))}% · " +
                                    (if (d(a, "selling_price") > 0) "to retailer ${rs(d(a, "selling_price"))}" else "no to-retailer"),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                            )
                            val msg = s(a, "message").orEmpty()
                            if (msg.isNotEmpty()) {
                                Spacer(Modifier.height(4.dp))
                                Text(msg, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f))
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Both buttons open the same dialog with this alert. The dialog's
                                // wording depends on "candidate", not on which button was pressed.
                                if (d(a, "dp_new") > 0) {
                                    OutlinedButton(onClick = { apply = a }) { Text("Apply suggested margin") }
                                }
                                // candidate is compared as the string "1", so a numeric 1 or true
                                // from the server would not match.
                                if (s(a, "candidate") == "1") {
                                    TextButton(onClick = { apply = a }) { Text("Mark as fast-moving") }
                                }
                            }
                        }
                    }
                }
            }

            // The category strip is tinted UP when avg_pct is zero or above, and DOWN only when it
            // is negative.
            val cats = arr(obj, "categories")
            if (cats.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (c in cats) {
                        val avg = d(c, "avg_pct")
                        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
                            Column(Modifier.padding(10.dp)) {
                                Text(s(c, "category").orEmpty(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                                Text(s(c, "direction").orEmpty().uppercase(), style = MaterialTheme.typography.labelSmall)
                                Text(
                                    "${if (avg >= 0) "+" else ""}${"%.1f".format(avg)}% · ${i(c, "items")} item(s)",
                                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                                    color = if (avg >= 0) UP else DOWN,
                                )
                            }
                        }
                    }
                }
            }

            // The insights block gets only the day window, not the field, search or kind filters.
            DistAiInsights("price-changes", "days=$days")

            val changes = arr(obj, "changes")
            // The empty message is shown, but the grouping below still runs. With no rows it
            // simply draws nothing.
            if (changes.isEmpty()) Text("No price changed in these days.", modifier = Modifier.padding(vertical = 16.dp))
            // The first 10 characters of "at" are taken as the day key. groupBy keeps the order in
            // which keys first appear, so days follow the server's row order. Rows with no "at"
            // share one null group, which is passed to dt as null.
            val grouped = changes.groupBy { s(it, "at")?.take(10) }
            for ((day, rows) in grouped) {
                Text(dt(day), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 6.dp))
                for (c in rows) {
                    // dn keeps the null, unlike d, so a missing pct can be told apart from a real
                    // zero.
                    val pct = dn(c, "pct")
                    Surface(
                        Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                    ) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column(Modifier.weight(1f)) {
                                Text(listOfNotNull(s(c, "item"), s(c, "size")).joinToString(" · "),
                                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    s(c, "field").orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // A null "to" is shown as a dash instead of a number.
                                Text(
                                    "${rs(d(c, "from"))} → " +
                                        (if (dn(c, "to") == null) "—"
                                         else rs(d(c, "to"))),
                                )
                                // pct is a fraction: 0.12 is shown as +12%. Only moves of at least
                                // half a percent either way get UP or DOWN tint, so 0.004 shows
                                // "+0%" in the neutral colour.
                                val pcol = when { pct == null -> Color.Unspecified; pct >= 0.005 -> UP; pct <= -0.005 -> DOWN; else -> Color.Unspecified }
                                // A "+" is added only for zero or positive values, because format
                                // already writes the minus on negatives. For example, -0.003
                                // prints as "-0%".
                                val sign = when { pct == null -> ""; pct >= 0 -> "+"; else -> "" }
                                Surface(shape = RoundedCornerShape(8.dp), color = Color.Unspecified) {
                                    // The "first" flag wins over pct. A JSON null or a missing
                                    // flag counts as false. A null pct without the flag reads
                                    // "new".
                                    Text(
                                        if (c.get("first")?.let { !it.isJsonNull && it.asBoolean } == true) "first"
                                        else if (pct == null) "new" else "$sign${"%.0f".format(pct * 100)}%",
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        style = MaterialTheme.typography.labelSmall, color = pcol, fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                    if (dn(c, "suggested_selling_price") != null) distPriceCard(c, use)
                }
            }
        }
    }

    // working is remembered inside this let, so it leaves composition when apply becomes null. It
    // starts false each time the dialog opens. While it is true, both dismiss paths do nothing.
    apply?.let { t ->
        val working = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!working.value) apply = null },
            title = { Text("Set selling price") },
            text = {
                val isFast = s(t, "candidate") == "1"
                val sug = d(t, "selling_price")
                Text(
                    buildString {
                        append("${s(t, "name").orEmpty()}\n\n")
                        append("DP now ${rs(d(t, "old_dp"))} → ${rs(d(t, "new_dp"))}\n")
                        append("Current to-retailer ${if (sug > 0) rs(sug) else "—"} → ${if (sug > 0) rs(d(t, "suggested_selling_price")) else "—"}\n")
                        append("Current margin ${"%.1f".format(d(t, "old_margin"))}%  New margin ${"%.1f".format(d(t, "new_margin"))}%\n")
                        if (isFast && sug > 0) append("\nWill be saved to the companies master as MRP $sug (MRP always counts as fast) + the to-retailer price.")
                        else append("\nThis is a suggestion only — nothing is saved. Set the real selling price on the item.")
                    },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !working.value,
                    onClick = {
                        working.value = true
                        scope.launch {
                            runCatching {
                                // The POST runs on the IO dispatcher so the network call stays off
                                // the main thread used by this scope.
                                withContext(Dispatchers.IO) {
                                    HopJsonApi.post(
                                        token, "/api/v1/hop/dist/price-changes/apply-margin",
                                        JsonObject().apply { addProperty("company_item_id", s(t, "company_item_id")) },
                                    )
                                }
                            }.onSuccess { reload++ }.onFailure { err = it.message }
                            // Whatever the outcome, the dialog closes; reload is bumped only on
                            // success. Reload is the only key that changed, so it alone makes the
                            // LaunchedEffect fetch the list again.
                            working.value = false; apply = null
                        }
                    },
                ) { Text(if (working.value) "Applying…" else "Apply") }
            },
            dismissButton = { TextButton(onClick = { if (!working.value) apply = null }) { Text("Cancel") } },
        )
    }

    // A price change's suggested to-retailer price, used from its card.
    use.value?.let { a ->
        AlertDialog(
            onDismissRequest = { dismissPriceDialog(useBusy, use) },
            title = { Text("Keep your margin") },
            text = {
                Column {
                    priceChangeRow(dn(a, "pct")?.times(100), a.deepCopy().apply { addProperty("field", s(a, "key")) })
                    PriceDetailText(a)
                }
            },
            confirmButton = { SaveButton(scope, token, a, useBusy, use, reloadState, errState) },
            dismissButton = { CancelButton(use, useBusy) },
        )
    }
}

// The same readers in the other forms the price-change cards call them in.
@JvmName("iOf")
private fun JsonObject.i(k: String): Int = i(this, k)
@JvmName("dnOf")
private fun JsonObject.dn(k: String): Double? = doubleFieldOrNull(this, k)
internal fun dn(o: JsonObject, k: String): Double? = doubleFieldOrNull(o, k)
private fun JsonObject.stringField(k: String): String? = s(this, k)
private fun JsonObject.doubleField(k: String): Double = d(this, k)
private fun JsonObject.intField(k: String): Int = i(this, k)
private fun dt(day: String?): String = formatVyaparDate(day)
