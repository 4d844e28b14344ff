/*
 * Shows godowns (stores or warehouses) with their stock, lets the user add a godown, and moves
 * stock between godowns, plus two compact selectors for choosing a godown elsewhere. The screen
 * loads the godown listing through HopJsonApi.get in a LaunchedEffect keyed on a reload counter.
 * Writes go through hopPostJson, and each success increments that counter so the listing is
 * fetched again. Errors and confirmations share the err and msg state shown above the form. The
 * picker and dropdown each fetch the same listing once, render nothing with fewer than two
 * godowns, and report the main godown to callers as null.
 */
package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.screens.hopItemsName
import com.talterel.nexora20.ui.util.AlertDialog as NxAlertDialog
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts [body] as JSON to the HOP API and returns its `data` element; throws on HTTP or `success: false` errors. */
suspend fun hopPostJson(token: String, path: String, body: JsonObject): JsonElement = withContext(Dispatchers.IO) {
    // The URL is the client's base URL with the path appended, and the access token is sent as a
    // Bearer Authorization header.
    val req = Request.Builder()
        .url(RetrofitClient.getBaseUrl().trimEnd(*charArrayOf()) + path)
        .header("Authorization", "Bearer $token")
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    // execute() blocks the calling thread, which is why the whole call runs inside
    // withContext(Dispatchers.IO); use closes the response once the body has been read.
    RetrofitClient.helperClient(60L).newCall(req).execute().use { resp ->
        val obj = runCatching { JsonParser.parseString(resp.body?.string() ?: "").asJsonObject }.getOrNull()
            ?: JsonObject()
        // Any non-2xx status throws, even when the body parsed and carries data.
        if (!resp.isSuccessful) throw hopError(obj, resp.code)
        // Only an explicit primitive success flag that reads false fails a 2xx reply; a missing or
        // non-primitive success field passes.
        if (obj.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean == false) throw hopError(obj, resp.code)
        // A reply without data yields an empty object rather than null, so callers always get a
        // non-null element.
        obj.get("data") ?: JsonObject()
    }
}

/** Godowns management: list, create, and move stock between godowns. */
@Composable
fun HopGodownsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without an access token the composable returns early and renders nothing.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    val inr = remember { NumberFormat.getCurrencyInstance(Locale("", "")) }

    // Stays null until the first successful load; while it is null the lists below show "Loading…"
    // instead.
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var newName by remember { mutableStateOf("") }
    // A non-null value opens the move dialog for that stock row. Setting it back to null closes
    // the dialog.
    var moveItem by remember { mutableStateOf<JsonObject?>(null) }
    // Incrementing this counter changes the LaunchedEffect key, which cancels and restarts the
    // fetch.
    var reload by remember { mutableStateOf(0) }

    // Runs on first composition and on every reload change. A failed fetch sets err but keeps the
    // previous data, so the last listing stays visible under the error. msg is never cleared here.
    LaunchedEffect(reload) {
        runCatching {
            HopJsonApi.get(token, "/api/v1/hop/godowns").asJsonObject
        }.onSuccess { data = it; err = null }.onFailure { err = it.message }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Godowns", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "Stock kept in each store / warehouse. Pick the godown on a bill; tap an item to move stock.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
        )
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newName, onValueChange = { newName = it },
                modifier = Modifier.weight(1f), singleLine = true,
                label = { Text("New godown name") },
            )
            // The name is trimmed before sending, and the button is disabled for blank input. On
            // success the field is cleared, a confirmation is shown and the listing is reloaded.
            Button(
                onClick = {
                    scope.launch {
                        runCatching {
                            hopPostJson(token, "/api/v1/hop/godowns", JsonObject().apply { addProperty("name", newName.trim()) })
                        }.onSuccess { newName = ""; msg = "Godown added"; reload++ }
                            .onFailure { err = it.message }
                    }
                },
                enabled = newName.isNotBlank(),
            ) { Text("Add") }
        }

        // Returning from the Column lambda skips only the lists. The title, the messages and the
        // add row above still render while loading.
        val d = data ?: run {
            Text("Loading…")
            return@Column
        }
        val godowns = d.getAsJsonArray("godowns").map { it.asJsonObject }
        // Maps each godown's identifying field, read as a string, to its display name. This lets
        // the string keys of by_godown be labelled; an entry with no match shows its raw key.
        val names = godowns.associate { it.get("").asString to it.get("name").asString }

        godowns.forEach { g ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(
                        g.get("name").asString + if (g.get("is_default").asInt == 1) " (main)" else "",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "${g.get("items").asInt} item(s) · stock value ${inr.format(g.get("stock_value").asDouble)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        Text("Stock by godown", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
        val stock = d.getAsJsonArray("stock")
        // When the stock array is empty, a hint pointing to the items screen (named by
        // hopItemsName) is shown instead of rows.
        if (stock.size() == 0) {
            Text(
                "No items with stock yet. Add items in ${hopItemsName()}.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
        stock.forEach { el ->
            val s = el.asJsonObject
            val byG = s.getAsJsonObject("by_godown")
            // The 1e-9 threshold drops zero and near-zero quantities. For example, 0.0 and 1e-12
            // are dropped while 0.5 is kept. abs keeps negative balances.
            val nonZero = byG.entrySet().filter { Math.abs(it.value.asDouble) > 0.000000001 }
            Column(
                modifier = Modifier.fillMaxWidth().clickable(enabled = godowns.size > 1) {
                    moveItem = s
                }.padding(vertical = 4.dp),
            ) {
                Text(
                    "${s.get("name").asString} · total " +
                        "${String.format("", s.get("total").asDouble).trimEnd('0').trimEnd(*charArrayOf())} " +
                        s.get("unit").asString
                )
                // When no godown holds a non-zero quantity, the joined text is blank and "No
                // stock" is shown.
                Text(
                    nonZero.joinToString("") { (gid, v) ->
                        "${names[gid] ?: gid}: ${String.format("", v.asDouble).trimEnd('0').trimEnd(*charArrayOf())}"
                    }.ifBlank { "No stock" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                )
            }
        }
    }

    // The dialog reads godowns from the latest data, so it offers the same godowns as the screen
    // behind it.
    moveItem?.let { item ->
        val godowns = data?.getAsJsonArray("godowns")?.map { it.asJsonObject } ?: emptyList()
        // Keyed on item, so opening the dialog for another row resets the choices. "From" defaults
        // to the first godown and "to" to the second, which is null if there is only one. The
        // quantity starts empty.
        var from by remember(item) { mutableStateOf<Long?>(godowns.firstOrNull()?.get("")?.asLong) }
        var to by remember(item) { mutableStateOf<Long?>(godowns.getOrNull(1)?.get("")?.asLong) }
        var qty by remember(item) { mutableStateOf("") }
        NxAlertDialog(
            onDismissRequest = { moveItem = null },
            title = { Text("Move ${item.get("name").asString}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("From")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        godowns.forEach { g ->
                            val id = g.get("").asLong
                            FilterChip(selected = from == id, onClick = { from = id }, label = { Text(g.get("name").asString) })
                        }
                    }
                    Text("")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        godowns.forEach { g ->
                            val id = g.get("").asLong
                            FilterChip(selected = to == id, onClick = { to = id }, label = { Text(g.get("name").asString) })
                        }
                    }
                    OutlinedTextField(
                        value = qty, onValueChange = { qty = it },
                        label = { Text("Qty") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = (qty.toDoubleOrNull() ?: 0.0) > 0.0 && from != null && to != null && from != to,
                    onClick = {
                        val body = JsonObject().apply {
                            addProperty("product_id", item.get("product_id").asLong)
                            // from and to are nullable Longs, stored through the Number overload
                            // of addProperty.
                            addProperty("from_godown_id", from)
                            addProperty("to_godown_id", to)
                            addProperty("qty", qty.toDouble())
                        }
                        moveItem = null
                        scope.launch {
                            // The dialog is already closed at this point, so the outcome appears
                            // in the screen's msg or err text. A success also reloads the stock
                            // figures.
                            runCatching { hopPostJson(token, "/api/v1/hop/godowns/move", body) }
                                .onSuccess { msg = "Stock moved"; reload++ }
                                .onFailure { err = it.message }
                        }
                    },
                ) { Text("Move") }
            },
            dismissButton = { TextButton(onClick = { moveItem = null }) { Text("Cancel") } },
        )
    }
}

/** Compact godown picker. Renders nothing when fewer than two godowns exist.
 *  The default/main godown is represented by a null selection. */
@Composable
fun HopGodownPicker(selected: Long?, onSelect: (Long?) -> Unit) {
    val context = LocalContext.current
    // Without an access token the picker renders nothing.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    var godowns by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Keyed on Unit, so the list loads once while the picker stays in composition. Failures are
    // ignored, which leaves the list empty and the picker hidden.
    LaunchedEffect(Unit) {
        runCatching {
            HopJsonApi.get(token, "/api/v1/hop/godowns").asJsonObject
                .getAsJsonArray("godowns").map { it.asJsonObject }
        }.onSuccess { godowns = it }
    }
    // With zero or one godown there is nothing to choose, so nothing is rendered.
    if (godowns.size < 2) return
    Column {
        Text("Godown", style = MaterialTheme.typography.labelMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            godowns.forEach { g ->
                val id = g.get("").asLong
                val isMain = g.get("is_default").asInt == 1
                // The main godown is reported as null and every other godown by its id, matching
                // the null-means-main convention of selected.
                OutlinedButton(onClick = { onSelect(if (isMain) null else id) }) {
                    // A button counts as selected when nothing is selected and it is the main
                    // godown, or when its id equals selected. For example, selected = null with
                    // is_default = 1 gives true.
                    val sel = selected == null && isMain || selected == id
                    Text((if (sel) "" else "") + g.get("name").asString)
                }
            }
        }
    }
}

/** Compact godown dropdown. Renders nothing when fewer than two godowns exist.
 *  null = main/default. */
@Composable
fun HopGodownDropdown(selected: Long?, modifier: Modifier = Modifier, onSelect: (Long?) -> Unit) {
    val context = LocalContext.current
    // Same token guard and single listing fetch as the picker; a failed fetch leaves the dropdown
    // hidden.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    var godowns by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    LaunchedEffect(Unit) {
        runCatching {
            HopJsonApi.get(token, "/api/v1/hop/godowns").asJsonObject
                .getAsJsonArray("godowns").map { it.asJsonObject }
        }.onSuccess { godowns = it }
    }
    if (godowns.size < 2) return
    var open by remember { mutableStateOf(false) }
    // With selected null the main godown is shown; otherwise the godown with the matching id is
    // shown. If no godown matches, the field displays an empty string.
    val cur = godowns.firstOrNull { if (selected == null) it.get("is_default").asInt == 1 else it.get("").asLong == selected }
    Box(modifier) {
        // The field is read-only and disabled, so it never takes focus or opens the keyboard. Taps
        // are handled by the overlay below.
        OutlinedTextField(
            value = cur?.get("name")?.asString ?: "",
            onValueChange = {}, readOnly = true, enabled = false,
            label = { Text("Godown") }, modifier = Modifier.fillMaxWidth(),
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            singleLine = true,
        )
        // matchParentSize lays this empty box over the whole text field. Its click handler opens
        // the menu, since the disabled field does not react to taps itself.
        androidx.compose.foundation.layout.Box(
            Modifier.matchParentSize().clickable { open = true },
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            godowns.forEach { g ->
                val isMain = g.get("is_default").asInt == 1
                DropdownMenuItem(
                    text = { Text(g.get("name").asString) },
                    onClick = { onSelect(if (isMain) null else g.get("").asLong); open = false },
                )
            }
        }
    }
}
