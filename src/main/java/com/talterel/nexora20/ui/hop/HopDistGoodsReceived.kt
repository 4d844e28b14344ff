package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.util.NxDropdown
import com.talterel.nexora20.util.HopDocLayout

import java.time.LocalDate

import kotlinx.coroutines.launch

private val WARN = Color(0xFFB45309)
private val OK = Color(0xFF15803D)

// ── Distributor: Goods received ──
// A company invoice is in transit until its goods arrive. For each bill
// line the user types what actually came (may be less than billed); the
// rest stays "to come".

private fun JsonObject.optString(k: String): String? {
    // Missing, JSON null, non-primitive or blank values all give null, so callers need only an
    // elvis for the empty case.
    val e = get(k) ?: return null
    return if (e.isJsonNull || !e.isJsonPrimitive) null else e.asString?.takeIf { it.isNotBlank() }
}

private fun JsonObject.optDouble(k: String): Double {
    // Missing, null or non-primitive gives 0.0, so absent quantities add nothing to sums.
    val e = get(k) ?: return 0.0
    return if (e.isJsonNull || !e.isJsonPrimitive) 0.0 else e.asDouble
}

private fun JsonObject.optInt(k: String): Int {
    val e = get(k) ?: return 0
    return if (e.isJsonNull || !e.isJsonPrimitive) 0 else e.asInt
}

private fun JsonObject.optObject(k: String): JsonObject? {
    val e = get(k) ?: return null
    return if (e.isJsonObject) e.asJsonObject else null
}

private fun JsonObject.optObjectList(k: String): List<JsonObject> {
    val e = get(k) ?: return emptyList()
    // A non-array value gives an empty list. Elements that are not objects are skipped silently.
    if (!e.isJsonArray) return emptyList()
    return e.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
}

private fun JsonObject.optStringList(k: String): List<String> {
    val e = get(k) ?: return emptyList()
    if (!e.isJsonArray) return emptyList()
    // Elements that cannot be read as a string, such as nested arrays or objects, are dropped
    // instead of failing the whole list.
    return e.asJsonArray.mapNotNull { runCatching { it.asString }.getOrNull() }
}

/** Whole quantities show without a trailing ".00". */
private fun fmtQty(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else "%.2f".format(v)

/**
 * Truncates toward zero with grouped digits. For example, 125000.9 becomes "₹125,000".
 */
private fun fmtRupees(v: Double): String =
    "₹" + "%,d".format(v.toLong())

/**
 * Keeps only the first 10 characters, the date part of an ISO timestamp. Null gives "".
 */
private fun fmtDate(iso: String?): String =
    iso?.take(10)?.let { HopDocLayout.vyaparDate(it) } ?: ""

@Composable
fun DistGoodsReceivedScreen() {
    val ctx = LocalContext.current
    // With no access token the screen composes nothing at all.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scroll = rememberScrollState()
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val company = remember { mutableStateOf<String?>(null) }
    // Holds the bill id of the open dialog. Null means closed.
    val open = remember { mutableStateOf<Int?>(null) } // bill being received

    // Keyed on the reload counter, so each increment refetches. On failure the last loaded data
    // stays on screen under the error.
    LaunchedEffect(reload.intValue) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/dist/goods-received").asJsonObject }
            .onSuccess { data.value = it; err.value = null }
            .onFailure { err.value = it.message }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = NxSpace.bottomClear),
        verticalArrangement = Arrangement.spacedBy(NxSpace.item),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Goods received", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    "A company's invoice is in transit until the goods arrive",
                    color = MaterialTheme.colorScheme.onSurface.copy(0.65f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClick = { reload.intValue++ }) { Text("Refresh") }
        }

        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Until the first load succeeds nothing renders past the header. The receive dialog sits
        // outside this Column, so it is unaffected.
        val d = data.value ?: return@Column

        // Stock by company.
        val stock = d.optObjectList("stock_by_company")
        if (stock.isNotEmpty()) {
            Text("Stock by company", fontWeight = FontWeight.Bold)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (s in stock) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(0.45f),
                    ) {
                        Column(Modifier.width(150.dp).padding(12.dp), verticalArrangement = Arrangement.Top) {
                            Text(
                                s.optString("company") ?: "",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text("${fmtQty(s.optDouble("qty"))} qty", style = MaterialTheme.typography.bodySmall)
                            Text(
                                "${fmtRupees(s.optDouble("value"))} at DP",
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }

        // Invoices waiting.
        val bills = d.optObjectList("bills")
        Text(
            "Waiting for goods · ${d.optInt("in_transit")} in transit · " +
                "${d.optInt("part_received")} part received",
            fontWeight = FontWeight.Bold,
        )
        val companies = bills.mapNotNull { it.optString("company") }.distinct()
        // The picker appears only when there are at least two distinct companies. The "" option
        // maps back to null, meaning all companies.
        if (companies.size > 1) {
            NxDropdown(
                label = "Company",
                value = company.value ?: "",
                options = listOf("" to "All companies") + companies.map { it to it },
                onValueChange = { company.value = it.ifBlank { null } },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (bills.isEmpty()) {
            Text(
                "Nothing waiting. A company invoice saved from now on shows here until its goods are received.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        for (b in bills) {
            // While a company is picked, bills with no company name are hidden as well.
            if (company.value != null && b.optString("company") != company.value) continue
            // Sum of pending over the bill's lines. For example, lines pending 4 and 2.5 show
            // "6.50 qty to come".
            var toCome = 0.0
            for (li in b.optObjectList("lines")) {
                toCome += li.optDouble("pending")
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface,
                onClick = { open.value = b.optInt("bill_id") },
            ) {
                Column(
                    Modifier.padding(horizontal = NxSpace.cardH, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            "${b.optString("company") ?: ""} · CI ${b.optString("ci_no") ?: ""}",
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(fmtDate(b.optString("ci_date")), style = MaterialTheme.typography.labelSmall)
                    }
                    Text(
                        (
                            if (b.optString("status") == "part received") "Part received" else "In transit"
                            ) +
                            " · ${fmtQty(toCome)} qty to come" +
                            b.optObject("shipment")?.let { ship ->
                                listOfNotNull(
                                    ship.optString("lr_no")?.let { " · LR $it" },
                                    ship.optString("eta")?.let { " · expected ${fmtDate(it)}" },
                                ).joinToString("")
                            }.orEmpty(),
                        color = WARN,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    val notIn = b.optStringList("not_in_article_master")
                    if (notIn.isNotEmpty()) {
                        Text(
                            "⚠ ${notIn.size} lines not in Article Master",
                            color = WARN,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        DistAiInsights("goods-received")
    }

    // The receive dialog.
    open.value?.let { billId ->
        ReceiveDialog(
            token = token,
            billId = billId,
            onDone = {
                open.value = null
                reload.intValue++
            },
        )
    }
}

@Composable
private fun ReceiveDialog(
    token: String,
    billId: Int,
    onDone: () -> Unit,
) {
    // Tied to the dialog's composition, so requests are cancelled if the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val bill = remember { mutableStateOf<JsonObject?>(null) }
    // Qty typed per product, prefilled with everything still to come.
    val qty = remember { mutableStateMapOf<Int, String>() }
    // ISO yyyy-MM-dd in the device's default time zone, which matches what the date field edits
    // and what is sent as received_on.
    val day = remember { mutableStateOf(LocalDate.now().toString()) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    val ship = listOf("LR no", "Transporter", "Vehicle no", "Dispatched on", "Expected on", "Received on (shipment)", "Shipment note")
        .map { it to remember { mutableStateOf("") } }

    // Loads once per bill id, not on every recomposition.
    LaunchedEffect(billId) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/dist/goods-received/$billId").asJsonObject }
            .onSuccess { b ->
                bill.value = b
                // Cleared before prefilling, so entries from an earlier load cannot linger.
                qty.clear()
                for (li in b.optObjectList("lines")) {
                    val pending = li.optDouble("pending")
                    // Entries are keyed by product_id, so two bill lines for the same product
                    // share one box, and the later line's pending value wins. Lines with nothing
                    // pending get no entry and are never sent.
                    if (pending > 0) qty[li.optInt("product_id")] = fmtQty(pending)
                }
            }
            .onFailure { err.value = it.message }
    }

    fun save() {
        busy.value = true
        err.value = null
        scope.launch {
            runCatching {
                val body = JsonObject().apply {
                    add(
                        "lines",
                        JsonArray().apply {
                            // Only entries that parse to a positive number are sent. Blank boxes,
                            // "0" and text such as "1.2.3", which the input filter lets through,
                            // are all dropped.
                            for ((pid, v) in qty) {
                                val q = v.toDoubleOrNull() ?: 0.0
                                if (q > 0) add(JsonObject().apply {
                                    addProperty("product_id", pid)
                                    addProperty("qty", q)
                                })
                            }
                        },
                    )
                    // Sent exactly as held by the date field, with no parsing here.
                    addProperty("received_on", day.value)
                    // A blank or whitespace-only note is left out of the request rather than sent
                    // empty.
                    note.value.trim().takeIf { it.isNotEmpty() }?.let { addProperty("note", it) }
                }
                HopJsonApi.post(token, "/api/v1/hop/dist/goods-received/$billId/receive", body)
                    .asJsonObject
            }.onSuccess { res ->
                // Refresh the bill to reflect new received totals + list.
                qty.clear()
                runCatching {
                    bill.value = HopJsonApi.get(
                        token,
                        "/api/v1/hop/dist/goods-received/$billId",
                    ).asJsonObject
                }.onSuccess {
                    for (li in bill.value?.optObjectList("lines").orEmpty()) {
                        val pending = li.optDouble("pending")
                        if (pending > 0) qty[li.optInt("product_id")] = fmtQty(pending)
                    }
                }.onFailure { err.value = it.message }
                // The count comes from the POST reply, not from the refreshed bill.
                val parts = mutableListOf("Received ${fmtQty(res.optDouble("received_qty"))} qty")
                val un = res.optStringList("unknown_products")
                if (un.isNotEmpty()) parts += "${un.size} lines not in master — no stock"
                done.value = parts.joinToString(" · ")
            }.onFailure { err.value = it.message }
            // Runs after either outcome, so the dialog never stays locked.
            busy.value = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDone() },
        title = {
            Text(
                bill.value?.let { "${it.optString("company") ?: ""} · CI ${it.optString("ci_no") ?: ""}" }
                    ?: "Goods received",
            )
        },
        text = {
            val d = bill.value
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The load error replaces "Loading…" only while no bill has arrived. After that,
                // errors show at the foot of the dialog.
                if (d == null) {
                    Text(err.value ?: "Loading…")
                } else {
                    Text(
                        "Type what came for each article. The rest stays \"to come\".",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    HopDateField(
                        value = day.value,
                        onChange = { day.value = it },
                        label = "Received on",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    for (li in d.optObjectList("lines")) {
                        val pid = li.optInt("product_id")
                        val pending = li.optDouble("pending")
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(li.optString("item") ?: "", fontWeight = FontWeight.SemiBold, maxLines = 2)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "Billed ${fmtQty(li.optDouble("billed"))} · received " +
                                        "${fmtQty(li.optDouble("received"))} · to come ${fmtQty(pending)}",
                                    modifier = Modifier.weight(1f),
                                    color = if (pending <= 0) OK else MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                if (pending > 0) {
                                    OutlinedTextField(
                                        value = qty[pid] ?: "",
                                        onValueChange = { v ->
                                            qty[pid] = v.filter { it.isDigit() || it == '.' }
                                        },
                                        label = { Text("Came") },
                                        singleLine = true,
                                        modifier = Modifier.width(96.dp),
                                    )
                                }
                            }
                        }
                    }
                    val notIn = d.optStringList("not_in_article_master")
                    if (notIn.isNotEmpty()) {
                        Text(
                            "Not in Article Master (no stock until added): ${notIn.joinToString(", ")}",
                            color = WARN,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    OutlinedTextField(
                        value = note.value,
                        onValueChange = { note.value = it },
                        label = { Text("Note (optional)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Receipts history — each is editable.
                    val receipts = d.optObjectList("receipts")
                    if (receipts.isNotEmpty()) {
                        Text("Receipts", fontWeight = FontWeight.Bold)
                        for (r in receipts) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Total over the receipt's own lines, shown for reference. It is
                                // not what the button sends.
                                val q = r.optObjectList("lines").sumOf { it.optDouble("qty") }
                                Text(
                                    "${fmtDate(r.optString("received_on"))} · ${fmtQty(q)} qty" +
                                        r.optString("note")?.let { " · $it" }.orEmpty(),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // Shares the busy flag with save(), so a receive and a receipt
                                // edit cannot run together.
                                TextButton(
                                    enabled = !busy.value,
                                    onClick = {
                                        busy.value = true
                                        scope.launch {
                                            runCatching {
                                                val ups = JsonArray().apply {
                                                    for (rl in r.optObjectList("lines")) {
                                                        add(
                                                            JsonObject().apply {
                                                                addProperty(
                                                                    "bill_line_id",
                                                                    rl.optInt("bill_line_id"),
                                                                )
                                                                // Each line of this receipt is resent with the
                                                                // quantity currently typed for its product in the
                                                                // boxes above. A product with no typed value, or one
                                                                // that does not parse, keeps the quantity the receipt
                                                                // holds.
                                                                addProperty(
                                                                    "qty",
                                                                    qty[rl.optInt("product_id")]
                                                                        ?.toDoubleOrNull() ?: rl.optDouble("qty"),
                                                                )
                                                            },
                                                        )
                                                    }
                                                }
                                                // Only the lines array is sent; date and note are
                                                // not changed through this call.
                                                val res = HopJsonApi.put(
                                                    token,
                                                    "/api/v1/hop/dist/goods-received/receipts/${r.optInt("id")}",
                                                    JsonObject().apply { add("lines", ups) },
                                                ).asJsonObject
                                                // The PUT reply is used as the whole bill, so it
                                                // must carry the same lines and receipts shape as
                                                // the GET. The inputs are then refilled from its
                                                // pending values.
                                                bill.value = res
                                                qty.clear()
                                                for (li in res.optObjectList("lines")) {
                                                    val p = li.optDouble("pending")
                                                    if (p > 0) qty[li.optInt("product_id")] = fmtQty(p)
                                                }
                                                done.value = "Receipt updated"
                                            }.onFailure { err.value = it.message }
                                            busy.value = false
                                        }
                                    },
                                    content = { Text("Save as scanned") },
                                )
                                TextButton(
                                    enabled = !busy.value,
                                    onClick = {
                                        busy.value = true
                                        scope.launch { deleteReceipt(token, r, qty, bill, done, err, busy) }
                                    },
                                    content = { Text("Take back") },
                                )
                            }
                        }
                    }
                    Text("Shipment", fontWeight = FontWeight.Bold)
                    ship.forEach { (label, st) ->
                        OutlinedTextField(st.value, { st.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            val (lr, carrier, vehicle, dispatchedOn, eta) = ship.map { it.second }
                            scope.launch {
                                shipmentSubmit(token, d, lr, carrier, vehicle, dispatchedOn, eta, ship[5].second, ship[6].second,
                                    onDone = { done.value = "Shipment saved" }, err, busy)
                            }
                        },
                    ) { Text("Save shipment") }
                    done.value?.let {
                        Text(
                            it,
                            color = OK,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && qty.values.any { (it.toDoubleOrNull() ?: 0.0) > 0 },
                onClick = { save() },
            ) {
                Text(if (busy.value) "Saving…" else "Receive")
            }
        },
        dismissButton = { TextButton(onClick = onDone, enabled = !busy.value) { Text("Close") } },
    )
}
