package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableStateOf
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.HopFirm
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.util.AlertDialog
import java.text.NumberFormat

/**
 * Offline queue of Hop API calls, kept as a JSON array in the app's files dir.
 * Each item records the firm and UI it was made for; WorkManager (or the
 * network callback) replays the queue once the network is back, and failures
 * are marked on the item instead of being dropped.
 */
object HopOffline {

    private const val FILE = "hop_offline_queue.json"
    private const val WORK = "hop_offline_sync"
    private val lock = Any()

    /** Queued-entry count, observable from Compose. */
    val count = mutableStateOf(0)

    @Volatile private var watching = false

    /**
     * Flushes the queue as soon as the default network becomes available,
     * without waiting for the worker.
     */
    fun watchNetwork(ctx: Context) {
        // Registers the callback once per process; watching is reset if registration throws, so a
        // later call can try again.
        if (watching) return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        watching = true
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The queue is checked on each network callback, so an empty queue starts no
                    // coroutine.
                    if (items(ctx).size() == 0) return
                    CoroutineScope(Dispatchers.IO).launch {
                        delay(1500)
                        // if the immediate flush fails, hand off to the worker
                        runCatching { flush(ctx) }.onFailure { schedule(ctx) }
                    }
                }
            })
        }.onFailure { watching = false }
        // items still pending: make sure the worker will run
        if (items(ctx).size() > 0) schedule(ctx)
    }

    fun isOnline(ctx: Context): Boolean {
        // With no ConnectivityManager this reports online, but with no active network it reports
        // offline.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, FILE)

    fun items(ctx: Context): JsonArray {
        val arr = synchronized(lock) {
            // A missing or unparsable file reads as an empty queue, and the next write then
            // replaces that file.
            runCatching { JsonParser.parseString(file(ctx).readText()).asJsonArray }.getOrNull() ?: JsonArray()
        }
        // Every read refreshes count, so the UI follows the queue even when nothing is written.
        count.value = arr.size()
        return arr
    }

    private fun write(ctx: Context, arr: JsonArray) { synchronized(lock) { file(ctx).writeText(arr.toString()); count.value = arr.size() } }

    /** Queue a party-transaction POST for the active firm; `meta` is stored on the item. */
    fun enqueue(ctx: Context, request: Any, title: String, meta: Map<String, Any?> = emptyMap()) =
        enqueueTo(ctx, "/api/v1/hop/party-transactions", request, title, meta = meta)

    /**
     * Queue a job note with its photos. Photos are written to the app's own files
     * dir; the item records the file paths and [flush] uploads them after the
     * note POST succeeds.
     */
    fun enqueueNote(ctx: Context, payload: Map<String, Any?>, photos: List<ByteArray>, title: String) {
        val dir = File(ctx.applicationContext.filesDir, "hop_offline_photos").apply { mkdirs() }
        val files = photos.map { bytes ->
            File(dir, "${UUID.randomUUID()}.jpg").also { it.writeBytes(bytes) }.absolutePath
        }
        // A client_ref in the payload becomes the item's own client_ref in enqueueTo.
        enqueueTo(ctx, "/api/v1/hop/notes", payload + mapOf("client_ref" to UUID.randomUUID().toString()), title, files)
    }

    /**
     * Queue a front-desk claim line (with an offline operation_key) plus any
     * bill files; the sync pass posts the line and then attaches the bills.
     */
    fun enqueueClaimLine(ctx: Context, claimId: Long, body: Map<String, Any?>,
            bills: List<Triple<ByteArray, String, String>>, title: String) {
        val dir = File(ctx.applicationContext.filesDir, "hop_offline_photos").apply { mkdirs() }
        val kept = JsonArray()
        for ((bytes, name, mime) in bills) {
            // Bill files have no extension; their mime type is stored next to the path instead.
            val f = File(dir, UUID.randomUUID().toString()).also { it.writeBytes(bytes) }
            kept.add(JsonObject().apply { addProperty("file", f.absolutePath); addProperty("name", name); addProperty("mime", mime) })
        }
        // One ref is used for both operation_key and client_ref, and the lookup below finds the
        // new item by it.
        val ref = UUID.randomUUID().toString()
        synchronized(lock) {
            enqueueTo(ctx, "/api/v1/hop/front/claims/$claimId/lines",
                body + mapOf("operation_key" to "offline-$ref", "client_ref" to ref), title,
                meta = mapOf("kind" to "claim_line", "claim_id" to claimId))
            // store the bill file paths so flush can attach them after the line posts
            if (kept.size() > 0) items(ctx).let { arr ->
                for (el in arr) if (el.asJsonObject.get("client_ref").asString == ref)
                    el.asJsonObject.add("line_files", kept)
                write(ctx, arr)
            }
        }
    }

    private fun enqueueTo(ctx: Context, path: String, request: Any, title: String,
                          photoFiles: List<String> = emptyList(), meta: Map<String, Any?> = emptyMap()) {
        val body = Gson().toJsonTree(request).asJsonObject
        val item = JsonObject().apply {
            addProperty("path", path)
            if (photoFiles.isNotEmpty()) add("photos", JsonArray().also { a -> photoFiles.forEach { a.add(it) } })
            // The item reuses the body's client_ref when it has one, so the body and the queue
            // entry share one key.
            addProperty("client_ref", body.get("client_ref")?.asString ?: UUID.randomUUID().toString())
            addProperty("firm", HopFirm.current)
            addProperty("ui", ActiveUi.current)
            addProperty("firm_name", HopFirm.currentName)
            addProperty("title", title)
            // Timestamp at whole seconds with the 'T' replaced by a space, giving "yyyy-MM-dd
            // HH:mm:ss".
            addProperty("made_at", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
            // Null meta values are dropped, so they never appear in the stored item.
            add("meta", Gson().toJsonTree(meta.filterValues { it != null }))
            // An empty placeholder is set here and replaced with the item's client_ref just below.
            body.addProperty("client_ref", body.get("client_ref")?.asString ?: "")
            add("body", body)
        }
        // a blank body client_ref takes the item's client_ref
        item["body"].asJsonObject.run { if (get("client_ref").asString.isBlank()) addProperty("client_ref", item.get("client_ref").asString) }
        synchronized(lock) { val arr = items(ctx); arr.add(item); write(ctx, arr) }; schedule(ctx)
    }

    /** Queued party-transaction items for a given txn_type, active firm and UI,
     *  newest first. */
    fun bills(ctx: Context, txnType: Int): List<JsonObject> =
        items(ctx).map { it.asJsonObject }.filter {
            // An item without a path reads as "", so it never matches.
            val p = it.get("path")?.asString ?: ""
            // txn_type comes from meta, else from the body
            p.endsWith("/party-transactions") &&
                (it.getAsJsonObject("meta")?.get("txn_type")?.asInt
                    ?: it.getAsJsonObject("body")?.get("txn_type")?.asInt) == txnType &&
                (it.get("firm")?.asString ?: "") == HopFirm.current &&
                (it.get("ui")?.asString ?: "business") == ActiveUi.current
        }.reversed()

    /**
     * Queue an arbitrary Hop API call. Stored as a JSON envelope {path, method,
     * raw (base64 body), ctype, client_ref, firm, ui, firm_name, title, made_at}
     * and replayed by the same sync pass.
     */
    fun enqueueRaw(ctx: Context, method: String, path: String, body: ByteArray,
                   contentType: String?, title: String, firm: String?, ui: String?) {
        val item = JsonObject().apply {
            addProperty("path", path)
            addProperty("method", method)
            addProperty("raw", android.util.Base64.encodeToString(body, android.util.Base64.NO_WRAP))
            if (contentType != null) addProperty("ctype", contentType)
            addProperty("client_ref", UUID.randomUUID().toString())
            addProperty("firm", firm ?: HopFirm.current)
            addProperty("ui", ui ?: ActiveUi.current)
            addProperty("firm_name", HopFirm.currentName)
            addProperty("title", title)
            addProperty("made_at", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
        }
        synchronized(lock) { val arr = items(ctx); arr.add(item); write(ctx, arr) }; schedule(ctx)
    }

    fun remove(ctx: Context, clientRef: String) {
        // Every item with this client_ref is removed, not just the first.
        synchronized(lock) { val arr = items(ctx); val kept = JsonArray(); for (el in arr) if (el.asJsonObject.get("client_ref").asString != clientRef) kept.add(el); write(ctx, kept) }
    }

    fun schedule(ctx: Context) {
        val req = OneTimeWorkRequest.Builder(HopOfflineSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE keeps a single sync job: a pending or running one is cancelled and this request
        // takes its place.
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, req)
    }

    /** Sends every queued item; removes the ones that land, marks other 4xx
     *  failures and keeps them, stops on 401 and throws on other server errors.
     *  Returns how many landed. */
    suspend fun flush(ctx: Context): Int = withContext(Dispatchers.IO) {
        // With no access token nothing is sent, the queue stays as it is, and 0 is returned.
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@withContext 0
        var sent = 0
        // The loop walks one snapshot of the queue, so remove and markError can rewrite the file
        // mid-pass without changing what this pass sends.
        for (el in items(ctx)) {
            val obj = el.asJsonObject
            val ref = obj.get("client_ref").asString
            // An item without a path or method is treated as a party-transaction POST.
            val path = obj.get("path")?.asString ?: "/api/v1/hop/party-transactions"
            val dMethod = obj.get("method")?.asString ?: "POST"
            // raw items carry a base64 body + method (DELETE may have none);
            // other items are JSON POSTs.
            val rawB64 = obj.get("raw")?.asString
            val reqBody: RequestBody? = if (rawB64 != null) {
                val bytes = android.util.Base64.decode(rawB64, android.util.Base64.NO_WRAP)
                // A DELETE with an empty body is sent with no request body at all.
                if (dMethod == "DELETE" && bytes.isEmpty()) null
                else bytes.toRequestBody((obj.get("ctype")?.asString ?: "application/json").toMediaType())
            } else obj.getAsJsonObject("body").toString().toRequestBody("application/json".toMediaType())
            // The base URL's trailing slash is trimmed because every stored path starts with "/",
            // so the joined URL has exactly one slash.
            val req = Request.Builder().url("${RetrofitClient.getBaseUrl().trimEnd('/')}$path")
                .header("Authorization", "Bearer $token")
                .header("X-Hop-Firm", obj.get("firm")?.asString ?: "")
                .header("X-Nexora-UI", obj.get("ui")?.asString?.ifBlank { null } ?: "business")
                .header("X-Nexora-Replay", "1")
                .method(dMethod, reqBody).build()
            val call = RetrofitClient.helperClient(60).newCall(req)
            // The body is read inside use so the response is closed before the next item is sent.
            val (code, bodyStr, ok) = call.execute().use { Triple(it.code, it.body?.string().orEmpty(), it.isSuccessful) }
            when {
                ok -> {
                    // upload queued note photos once the note landed (note id
                    // from the POST response)
                    val photos = obj.get("photos")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
                    if (photos.isNotEmpty()) {
                        // If the response has no data.id, no photo is uploaded and the photo files
                        // stay on disk.
                        val noteId = runCatching {
                            JsonParser.parseString(bodyStr).asJsonObject.getAsJsonObject("data").get("id").asLong
                        }.getOrNull()
                        if (noteId != null) photos.forEach { p ->
                            val f = File(p)
                            runCatching { HopNotePhotoApi.upload(token, noteId, f.readBytes()) }
                            f.delete()
                        }
                    }
                    // a claim line may carry bills — attach them to the newest
                    // line in the POST response
                    val lineFiles = obj.get("line_files")?.takeIf { it.isJsonArray }?.asJsonArray
                    if (lineFiles != null && lineFiles.size() > 0) {
                        val lineId = runCatching {
                            JsonParser.parseString(bodyStr).asJsonObject.getAsJsonObject("data")
                                .getAsJsonArray("lines").map { it.asJsonObject.get("id").asLong }.maxOrNull()
                        }.getOrNull()
                        if (lineId != null) lineFiles.forEach { lj ->
                            val lo = lj.asJsonObject; val f = File(lo.get("file").asString)
                            // A bill file that no longer exists is skipped, and the other bills
                            // are still attached.
                            if (f.exists()) runCatching {
                                HopBinApi.upload(
                                    token, "$path/$lineId/files", f.readBytes(),
                                    lo.get("name").asString, lo.get("mime").asString)
                            }
                            f.delete()
                        }
                    }
                    // The item is removed only after its uploads are tried; an upload result never
                    // keeps the item in the queue.
                    remove(ctx, ref); sent++
                }
                // unauthorized → keep the rest and stop
                code == 401 -> return@withContext sent
                // a non-POST whose target is already gone (404) → drop it
                code == 404 && dMethod != "POST" -> { remove(ctx, ref); sent++ }
                // other client errors → mark the item and keep it
                code in 400..499 -> {
                    // The server's error.message is preferred, with a generic "Not accepted" text
                    // as the fallback.
                    val msg = runCatching { JsonParser.parseString(bodyStr).asJsonObject.getAsJsonObject("error").get("message").asString }
                        .getOrNull() ?: plainHttpError("Not accepted", code)
                    markError(ctx, ref, msg)
                }
                else -> throw IOException(plainHttpError("Server busy", code))
            }
        }
        sent
    }

    private fun markError(ctx: Context, ref: String, msg: String) {
        // The item keeps its error text and is still sent again on the next flush.
        synchronized(lock) { val arr = items(ctx); for (el in arr) if (el.asJsonObject.get("client_ref").asString == ref) el.asJsonObject.addProperty("error", msg); write(ctx, arr) }
    }
}

/*
 * Composables that show entries HopOffline keeps on the phone from offline use. Each entry is a
 * JsonObject carrying client_ref, made_at, an optional error and, for bills, meta and body
 * objects. Both composables read HopOffline.count as Compose state and use it as a remember key,
 * so their cached lists are rebuilt whenever that value changes. HopOfflineCard counts and lists
 * entries with an error and lets the user remove them. HopOfflineBillsBar lists the bills for one
 * txnType, builds share text and, on delete, also passes the bill number to
 * HopOfflineNumbers.giveBack.
 */
@Composable
fun HopOfflineCard() {
    val ctx = LocalContext.current
    val tick by HopOffline.count
    // Counts entries that carry an "error" key. It is recomputed only when tick changes, not on
    // every recomposition.
    val n = remember(tick) { HopOffline.items(ctx).count { it.asJsonObject.get("error") != null } }
    var open by remember { mutableStateOf(false) }
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so items is called once when the card first enters composition and not again
    // on recomposition.
    LaunchedEffect(Unit) { HopOffline.items(ctx) }
    // With no rejected entries the composable returns before emitting anything, so neither the
    // button nor the dialog is shown. The open flag stays remembered.
    if (n == 0) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(
                if (n == 1) "⚠ 1 change not accepted" else "⚠ $n changes not accepted",
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    if (!open) return
    // Not wrapped in remember, so the rejected entries are read again from HopOffline each time
    // the open dialog recomposes.
    val list: List<JsonObject> = HopOffline.items(ctx).map { it.asJsonObject }.filter { it.get("error") != null }
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Sends the queue again now; what the server takes leaves the list.
                    flushHopOffline(ctx, msgState)
                }
            }) { Text("Send again") }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text("Close") } },
        title = { Text("Changes not saved on the server") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "These were made without internet and the server did not accept them. " +
                        "Fix and make them again, or remove them.",
                    style = MaterialTheme.typography.bodySmall,
                )
                msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                for (it in list) {
                    Column {
                        Text(it.get("title").asString, fontWeight = FontWeight.SemiBold)
                        // A blank or missing firm_name is dropped, so the subtitle is just
                        // made_at. Otherwise it becomes made_at followed by " · " and the firm.
                        val firm = it.get("firm_name")?.asString?.takeIf { s -> s.isNotBlank() }
                        Text(
                            it.get("made_at").asString + (if (firm != null) " · $firm" else ""),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        val err = it.get("error")?.asString
                        if (err != null) {
                            Text("⚠ $err", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        Row {
                            // Removes by client_ref and leaves the dialog open. The dialog then
                            // shows whatever rejected entries are left on its next recomposition.
                            TextButton(onClick = {
                                HopOffline.remove(ctx, it.get("client_ref").asString)
                            }) {
                                Text("Remove")
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Bills saved on this phone while offline, shown in their voucher page.
 * Each row can be shared or deleted. Renders nothing when empty.
 */
@Composable
fun HopOfflineBillsBar(txnType: Int) {
    val ctx = LocalContext.current
    val tick by HopOffline.count          // recompute after add/remove
    val bills = remember(tick, txnType) { HopOffline.bills(ctx, txnType) }
    var askDelete by remember { mutableStateOf<JsonObject?>(null) }
    if (bills.isEmpty()) return
    // Rounds to at most two fraction digits, and whole values show none. For example, 10.0 prints
    // as "10" and 1499.5 prints as "1,499.5".
    val inr = remember { NumberFormat.getNumberInstance(java.util.Locale("en", "IN")).apply { maximumFractionDigits = 2 } }
    Column(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (b in bills) {
            // A missing meta or body becomes an empty object, so later lookups return null or fall
            // back instead of throwing.
            val meta = b.getAsJsonObject("meta") ?: JsonObject()
            val body = b.getAsJsonObject("body") ?: JsonObject()
            // Tries meta.txn_number first, then body.txn_number, and shows "No number" when both
            // are missing or JSON null.
            val number = meta.metaString("txn_number") ?: body.get("txn_number")?.takeIf { !it.isJsonNull }?.asString ?: "No number"
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(number, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // The amount is taken only from meta. When it is missing the row shows no
                        // price.
                        val amt = meta.get("amount")?.takeIf { !it.isJsonNull }?.asDouble
                        if (amt != null) {
                            Text("₹" + inr.format(amt), fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // Nulls are dropped before joining. Party plus made_at gives "party ·
                    // made_at", and if both are absent the line is empty.
                    val sub = listOfNotNull(meta.metaString("party"), b.get("made_at")?.asString)
                        .joinToString(" · ")
                    Text(sub, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                    val e = b.get("error")?.asString
                    if (e != null) {
                        Text("⚠ Not accepted: $e", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Row {
                        TextButton(onClick = { shareOfflineBill(ctx, b, inr) }) { Text("Share") }
                        TextButton(onClick = { askDelete = b }) { Text("Delete") }
                    }
                }
            }
        }
    }
    // Delete asks for confirmation first. The number handed to giveBack comes only from
    // meta.txn_number, and the body fallback used for the card title is not considered here.
    askDelete?.let { bill ->
        val meta = bill.getAsJsonObject("meta") ?: JsonObject()
        val number = meta.metaString("txn_number")
        AlertDialog(
            onDismissRequest = { askDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    HopOffline.remove(ctx, bill.get("client_ref").asString)
                    if (number != null) HopOfflineNumbers.giveBack(ctx, txnType, number)
                    askDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { askDelete = null }) { Text("Cancel") } },
            title = { Text("Delete this bill?") },
            text = {
                Text(
                    (if (number != null) "Bill $number " else "This bill ") +
                        "will be deleted." +
                        (if (number != null) " If it was the last one, the next bill gets this number again." else ""),
                )
            },
        )
    }
}

/**
 * Returns null for a missing key and also for an explicit JSON null.
 */
private fun JsonObject.metaString(k: String): String? = this.get(k)?.takeIf { !it.isJsonNull }?.asString

/**
 * Builds a plain-text summary of one bill and opens the system share chooser with it.
 */
private fun shareOfflineBill(ctx: Context, b: JsonObject, inr: NumberFormat) {
    val meta = b.getAsJsonObject("meta") ?: JsonObject()
    val body = b.getAsJsonObject("body") ?: JsonObject()
    val lines = body.getAsJsonArray("lines")?.map { el ->
        val o = el.asJsonObject
        // A missing qty, rate or tax_pct counts as 0.0. A zero tax adds no GST suffix.
        val qty = o.get("qty")?.asDouble ?: 0.0
        val rate = o.get("rate")?.asDouble ?: 0.0
        val tax = o.get("tax_pct")?.asDouble ?: 0.0
        // Whole quantities print without ".0". For example, qty 2.0, rate 150 and tax 18.0 give
        // "item × 2 @ ₹150 + 18% GST", while qty 1.5 stays "1.5".
        val q = if (qty % 1.0 == 0.0) qty.toLong().toString() else qty.toString()
        "${o.s("item_name")} × $q @ ₹${inr.format(rate)}${if (tax > 0) " + ${if (tax % 1.0 == 0.0) tax.toLong() else tax}% GST" else ""}"
    } ?: emptyList()
    // Uses meta.firm and falls back to the entry's top-level firm_name when meta.firm is blank.
    val firm = meta.s("firm").ifBlank { b.s("firm_name") }
    val text = buildString {
        if (firm.isNotBlank()) appendLine(firm)
        // The bill number prefers meta and falls back to body. The date always comes from
        // body.txn_date, and it is empty if missing.
        appendLine("Bill ${meta.s("txn_number").ifBlank { body.s("txn_number") }} · ${body.s("txn_date")}")
        val party = meta.s("party")
        if (party.isNotBlank()) appendLine("To: $party")
        appendLine()
        for (l in lines) appendLine(l)
        // The total line is added only when meta.amount is present. It is preceded by a blank
        // separator line.
        meta.get("amount")?.takeIf { !it.isJsonNull }?.asDouble?.let {
            appendLine()
            append("Total ₹" + inr.format(it))
        }
    }.trim()
    // Any failure to start the chooser is swallowed, so pressing Share then does nothing.
    runCatching {
        val i = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity context.
        ctx.startActivity(Intent.createChooser(i, "Share bill").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
