package com.talterel.nexora20.ui.hop

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.HopDocLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

/** Bank reconcile dialog — ticks book entries against the bank statement. */

/** POSTs to the reconcile API and returns its `data` payload; throws the server's error message on failure. */
internal suspend fun reconPost(token: String, path: String, body: RequestBody): JsonElement =
    withContext(Dispatchers.IO) {
        // The path must begin with "/", because trimEnd removes the base's only trailing slash.
        val url = (RetrofitClient.getBaseUrl().trimEnd('/')) + path
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").post(body).build()
        RetrofitClient.helperClient(90L).newCall(request).execute().use { resp ->
            val obj = try {
                // A body that is empty or not a JSON object becomes an empty object. The outcome
                // then rests only on the HTTP status, and the error text falls back to the generic
                // HTTP message.
                JsonParser.parseString(resp.body?.string() ?: "").asJsonObject
            } catch (e: Throwable) {
                JsonObject()
            }
            // A missing or non-primitive "success" counts as success.
            if (resp.isSuccessful && obj.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean != false) {
                // A successful reply without "data" yields an empty object, so callers reading
                // fields see defaults instead of a null.
                return@use obj.get("data") ?: JsonObject()
            }
            throw Exception(
                obj.getAsJsonObject("error")?.get("message")?.asString
                    ?: plainHttpError("Request failed", resp.code)
            )
        }
    }

/**
 * A missing key or JSON null reads as 0.0, so absent amounts format as zero rupees.
 */
internal fun JsonObject.d(k: String): Double =
    get(k)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0

@Composable
fun HopReconcileDialog(
    accountId: Long,
    accountName: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Nothing to show without a session.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    // Indian-rupee currency format.
    val inr = remember { NumberFormat.getCurrencyInstance(Locale("en", "IN")) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var picked by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Defaults to today's ISO date (e.g. 2024-05-31 style yyyy-MM-dd). Whatever the user types is
    // sent as is.
    var clearedOn by remember { mutableStateOf(LocalDate.now().toString()) }
    var notInBooks by remember { mutableStateOf<JsonArray?>(null) }
    var busy by remember { mutableStateOf(false) }
    var statementOpen by remember { mutableStateOf(false) }
    val base = "/api/v1/hop/bank-accounts/$accountId/reconcile"

    fun load() {
        scope.launch {
            runCatching { HopJsonApi.get(token, base) }
                .onSuccess { data = it.asJsonObject }
                .onFailure { err = it.message }
        }
    }

    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy = true; err = null; msg = null
        // Upload the picked statement; the server matches its lines against the book entries.
        scope.launch {
            runCatching {
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: ByteArray(0)
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file", uri.lastPathSegment ?: "statement",
                        bytes.toRequestBody("application/octet-stream".toMediaType())
                    )
                    .build()
                // auto_tick=0 keeps the server from ticking anything; the returned matched_ids
                // only pre-select entries, and the user still confirms them with Save.
                reconPost(token, "$base/upload?auto_tick=0", body).asJsonObject
            }.onSuccess { res ->
                picked = res.getAsJsonArray("matched_ids")?.map { it.asLong }?.toSet() ?: emptySet()
                notInBooks = res.getAsJsonArray("not_in_books")
                msg = "Matched ${picked.size}"
            }.onFailure { err = it.message }
            // Reset after either outcome, so a failed upload does not leave the buttons disabled.
            busy = false
        }
    }

    fun mark(ids: Collection<Long>, date: String?) {
        // An empty selection sends no request and leaves busy untouched.
        if (ids.isEmpty()) return
        busy = true; err = null
        val body = JsonObject().apply {
            add("entry_ids", JsonArray().apply { ids.forEach { add(it) } })
            // An explicit JSON null, not an omitted key, is what asks the server to clear the
            // ticks for these entries.
            if (date == null) add("cleared_on", JsonNull.INSTANCE) else addProperty("cleared_on", date)
        }
        scope.launch {
            runCatching {
                reconPost(token, base, body.toString().toRequestBody("application/json".toMediaType()))
            }.onSuccess {
                data = it.asJsonObject
                // The selection is dropped only on success, since the reply's entries already
                // carry the new cleared dates. On failure it is kept so Save can be retried.
                picked = emptySet()
                msg = if (date == null) "Unticked" else "Ticked ${ids.size}"
            }
                .onFailure { err = it.message }
            // Reset after either outcome, so a failed save does not leave the buttons disabled.
            busy = false
        }
    }

    // Keyed on accountId so a different account reloads its data; recompositions do not refetch.
    LaunchedEffect(accountId) { load() }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Closing the statement screen reloads balances and entries, since an import there may have
        // changed the cleared state.
        if (statementOpen) {
            HopBankStatementScreen(accountId, accountName) {
                statementOpen = false
                load()
            }
            return@Surface
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Reconcile · $accountName", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                HopNoteMiniButton()
                TextButton(onClick = onClose) { Text("Close") }
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            msg?.let { Text(it, color = Color(0xFF16A34A)) }

            val obj = data
            if (obj == null) {
                Text("Loading…")
            } else {
                Text("In your books: ${inr.format(obj.d("book_balance"))}",
                    fontWeight = FontWeight.SemiBold)
                Text("Ticked (as per bank): ${inr.format(obj.d("cleared_balance"))}")
                Text("Not yet ticked — in ${inr.format(obj.d("uncleared_in"))} · " +
                    "out ${inr.format(obj.d("uncleared_out"))}",
                    style = MaterialTheme.typography.bodySmall)

                // Business opens the bank statement screen; otherwise a statement file is picked.
                if (ActiveUi.current == "business") {
                    Button(onClick = { statementOpen = true }, enabled = !busy,
                        modifier = Modifier.fillMaxWidth()) { Text("Import statement") }
                } else {
                    OutlinedButton(onClick = { pickFile.launch("*/*") }, enabled = !busy,
                        modifier = Modifier.fillMaxWidth()) { Text("Choose statement file") }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = clearedOn, onValueChange = { clearedOn = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Cleared on") },
                        singleLine = true,
                    )
                    Button(onClick = { mark(picked, clearedOn) }, enabled = !busy && picked.isNotEmpty()) {
                        Text("Save ticks (${picked.size})")
                    }
                }

                // The section is hidden both before any upload (null) and when every statement
                // line matched (empty array).
                notInBooks?.takeIf { it.size() > 0 }?.let { arr ->
                    Text("On the statement but not in your books",
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                    arr.forEach { el ->
                        val o = el.asJsonObject
                        Text("${o.s("date")} · ${inr.format(o.d("amount"))} · ${o.s("description")}",
                            style = MaterialTheme.typography.bodyMedium)
                        Text(o.s("hint"), color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider()
                }

                Text("Entries", fontWeight = FontWeight.SemiBold)
                obj.getAsJsonArray("entries").forEach { el ->
                    val o = el.asJsonObject
                    val id = o.get("id").asLong
                    val cleared = o.s("cleared_on")
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()) {
                        Checkbox(
                            checked = cleared.isNotEmpty() || id in picked,
                            onCheckedChange = { checked ->
                                if (cleared.isNotEmpty()) {
                                    // An entry already cleared on the server cannot be unchecked
                                    // locally. Unchecking posts a null cleared_on at once, which
                                    // unticks it without waiting for Save.
                                    if (!checked) mark(listOf(id), null)
                                } else {
                                    // Uncleared entries only toggle the local selection; nothing
                                    // is sent until "Save ticks".
                                    picked = if (checked) picked + id else picked - id
                                }
                            },
                        )
                        // A missing or null party_txn_id becomes 0, which means no linked
                        // document: the row is not clickable and shows no "Tap to open" hint.
                        val docId = o.get("party_txn_id")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
                        val date = HopDocLayout.vyaparDate(o.s("date"))
                        val bills = o.get("against_bills")?.takeIf { it.isJsonArray }?.asJsonArray
                            ?.map { it.asString } ?: emptyList()
                        Column(
                            modifier = Modifier.weight(1f)
                                .then(if (docId > 0L) Modifier.clickable { HopMode.openDoc.value = docId } else Modifier)
                                .padding(vertical = 4.dp),
                        ) {
                            Text("$date · " +
                                (if (o.s("type") == "in") "In" else "Out") + " " +
                                inr.format(o.d("amount")))
                            // Blank parts are dropped, so a row with only a party shows just that
                            // name with no stray separators.
                            val head = listOf(o.s("party"), o.s("kind"),
                                o.s("number")).filter { it.isNotBlank() }.joinToString(" · ")
                            if (head.isNotBlank()) {
                                Text(head, fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyMedium)
                            }
                            val details = listOf(
                                if (bills.isNotEmpty()) "against " + bills.joinToString(", ") else "",
                                o.s("other_account").takeIf { it.isNotBlank() }
                                    ?.let { (if (o.s("type") == "in") "from " else "to ") + it } ?: "",
                                o.s("utr").takeIf { it.isNotBlank() }?.let { "UTR $it" } ?: "",
                                if (head.isBlank()) o.s("notes") else "",
                                o.s("reference"),
                                if (cleared.isNotEmpty()) "cleared " + HopDocLayout.vyaparDate(cleared) else "",
                                if (docId > 0L) "Tap to open ›" else "",
                            ).filter { it.isNotBlank() }.joinToString(" · ")
                            Text(details,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        }
    }

}
