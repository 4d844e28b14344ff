package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.RequestBody

suspend fun pickImport(
    context: Context,
    uri: Uri,
    token: String,
    kind: String,
    data: MutableState<JsonObject?>,
    isItems: Boolean,
    update: MutableState<Boolean>,
    picked: MutableState<Set<Int>>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = runCatching {
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw Exception("Could not open the file")
        val mime = context.contentResolver.getType(uri) ?: ""
        val name = when {
            // Any MIME type containing "sheet" or "excel" is uploaded as .xlsx; everything else,
            // including an unknown type, goes as .csv.
            mime.contains("sheet") || mime.contains("excel") -> "import.xlsx"
            else -> "import.csv"
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", name,
                bytes.toRequestBody("application/octet-stream".toMediaType()),
            ).build()
        importPost(token, "/api/v1/hop/import/$kind/preview", body)
    }
    result.onSuccess {
        data.value = it
        autoPick(data, isItems, update, picked)
    }.onFailure { err.value = it.message }
    // Cleared after both outcomes, because runCatching keeps failures from escaping.
    busy.value = false
}

/**
 * Parties / Items "Import → Add from Excel or CSV".
 * Upload a file, preview rows (new / already in app / repeated / can't import,
 * why), tick some, then Save.
 *
 * Items only — rows already in the app can also be ticked and are sent with
 * update_existing so they are updated.
 */

private val STATUS = mapOf(
    "new" to "New",
    "existing" to "Already in app",
    "duplicate_in_file" to "Repeated in file",
    "error" to "Cannot import",
)

private suspend fun importPost(token: String, path: String, body: RequestBody): JsonObject =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(RetrofitClient.getBaseUrl().trimEnd('/') + path)
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        RetrofitClient.helperClient(120L).newCall(req).execute().use { resp ->
            val json = try {
                // A missing, unparsable or non-object body becomes an empty object, so the message
                // below falls back to plainHttpError with the status code.
                JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
            } catch (_: Throwable) { JsonObject() }
            // A "success" flag is checked only when it is a plain value, so an HTTP 200 with
            // "success": false still fails, while a body with no flag relies on the status code
            // alone.
            if (!resp.isSuccessful || json.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean == false) {
                val msg = json.getAsJsonObject("error")?.get("message")?.asString
                    ?: plainHttpError("Request failed", resp.code)
                throw Exception(msg)
            }
            json.getAsJsonObject("data") ?: JsonObject()
        }
    }

@Composable
fun HopImportDialog(kind: String, onClose: (hadImport: Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without an access token the dialog shows nothing at all.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val isItems = kind == "items"

    val dataState = remember { mutableStateOf<JsonObject?>(null) }
    var data by dataState
    val picked = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val updateState = remember { mutableStateOf(false) }
    var updateExisting by updateState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    var done by remember { mutableStateOf<String?>(null) }
    var imported by remember { mutableStateOf(false) }

    fun rows(): List<JsonObject> =
        data?.getAsJsonArray("rows")?.map { it.asJsonObject } ?: emptyList()

    fun autoPick(upd: Boolean) {
        val sel = rows().mapIndexedNotNull { i, r ->
            val st = r["status"].asString
            // Only "new" rows are ticked by default; "existing" rows join them only for items with
            // update switched on. The whole selection is replaced, so any hand-made ticks are
            // lost.
            if (st == "new" || (isItems && upd && st == "existing")) i else null
        }.toSet()
        picked.value = sel
    }

    // Posts the ticked rows to the commit endpoint and reports the counts.
    fun save() {
        // busy disables both the file button and Save, so only one upload or save runs at a time.
        busy = true; err = null
        val all = rows()
        val body = JsonObject().apply {
            val arr = JsonArray()
            // Indices are sorted so rows are sent in file order; each index points into the
            // current rows() list, so picked must always belong to the data now shown.
            picked.value.sorted().forEach { arr.add(all[it].getAsJsonObject("data")) }
            add("rows", arr)
            addProperty("update_existing", updateExisting)
        }
        scope.launch {
            runCatching {
                importPost(token, "/api/v1/hop/import/$kind/commit",
                    body.toString().toRequestBody("application/json".toMediaType()))
            }.onSuccess { res ->
                val a = res["added"].asInt; val u = res["updated"].asInt; val s = res["skipped"].asInt
                val errs = res.getAsJsonArray("errors")
                val more = if (errs != null && errs.size() > 0)
                    " · ${errs.size()} problem(s): ${errs.joinToString("; ") { it.asString }}" else ""
                done = "Added $a, updated $u, skipped $s$more"
                imported = true
                // The preview is cleared with the selection so saved indices cannot be sent again
                // against a stale row list.
                data = null; picked.value = emptySet()
            }.onFailure { err = it.message }
            // busy is reset after both success and failure so the buttons come back either way.
            busy = false
        }
    }

    // Pick a file, then upload it for a preview parse.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Clearing done hides the previous save result once a new upload starts.
            busy = true; err = null; done = null
            scope.launch { pickImport(ctx, uri, token, kind, dataState, isItems, updateState, picked, errState, busyState) }
        }
    }

    // imported is set by any successful save and is never cleared, so the caller learns whether
    // any file was saved while the dialog was open.
    Dialog(onDismissRequest = { onClose(imported) },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Import ${if (isItems) "items" else "parties"}",
                        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    TextButton(onClick = { onClose(imported) }) { Text("Close") }
                }
                Text(if (isItems)
                    "Excel or CSV with column names in the first row: Item Name, HSN, GST %, Sale Price, Purchase Price, Opening Stock, Unit, MRP, Barcode."
                    else "Excel or CSV with: Party Name, Phone, GSTIN, Type (Customer/Supplier), Group, City, State, Opening Balance.",
                    style = MaterialTheme.typography.bodySmall)
                // Any file type can be picked; whether it can be parsed is decided by the preview
                // response.
                OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Working…" else "Choose file") }

                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                done?.let { Text("✓ $it", color = Color(0xFF16A34A)) }

                data?.let { d ->
                    val counts = d.getAsJsonObject("counts").entrySet()
                    // Count keys with no label in STATUS are shown under their raw key.
                    Text(counts.joinToString(" · ") { "${STATUS[it.key] ?: it.key}: ${it.value.asInt}" },
                        fontWeight = FontWeight.SemiBold)
                    val columns = d.getAsJsonArray("columns").map { it.asJsonObject["field"].asString }
                    Text("Columns found: " +
                        d.getAsJsonArray("columns").joinToString(", ") {
                            "${it.asJsonObject["heading"].asString} → ${it.asJsonObject["field"].asString}"
                        }, style = MaterialTheme.typography.bodySmall)

                    if (isItems) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Toggling re-runs autoPick, which discards any rows ticked or
                            // unticked by hand.
                            Checkbox(updateExisting, { updateExisting = it; autoPick(it) })
                            Text("Update items already in the app (bulk update)")
                        }
                    }

                    Button(onClick = { save() }, enabled = !busy && picked.value.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("Save ${picked.value.size}") }

                    rows().forEachIndexed { i, r ->
                        val st = r["status"].asString
                        // For items, "existing" rows can be ticked by hand even while bulk update
                        // is off; "duplicate_in_file" and "error" rows can never be ticked.
                        val selectable = st == "new" || (isItems && st == "existing")
                        val probs = r.getAsJsonArray("problems").map { it.asString }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(picked.value.contains(i), { on ->
                                picked.value = if (on) picked.value + i else picked.value - i
                            }, enabled = selectable)
                            Column(Modifier.weight(1f)) {
                                // The first column found supplies the row title; a null or blank
                                // value shows "(no name)".
                                val name = r["data"].asJsonObject[columns.first()]?.let {
                                    if (it.isJsonNull) "" else it.asString
                                }.orEmpty().ifBlank { "(no name)" }
                                Text("$name · ${STATUS[st] ?: st}", fontWeight = FontWeight.Medium)
                                // The remaining columns are listed as "field: value", leaving out
                                // null and blank values.
                                Text(columns.drop(1).mapNotNull { f ->
                                    val v = r["data"].asJsonObject[f]
                                    if (v != null && !v.isJsonNull && v.asString.isNotBlank()) "$f: ${v.asString}" else null
                                }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                                if (probs.isNotEmpty())
                                    Text("⚠ " + probs.joinToString("; "),
                                        color = Color(0xFFB45309),
                                        style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Ticks the preview's rows that are imported by default: every "new" row, and for items with
 * [update] switched on the "existing" rows too; hand-made ticks are replaced.
 */
private fun autoPick(data: MutableState<JsonObject?>, isItems: Boolean, update: MutableState<Boolean>, picked: MutableState<Set<Int>>) {
    val rows = data.value?.getAsJsonArray("rows")?.map { it.asJsonObject } ?: emptyList()
    picked.value = rows.mapIndexedNotNull { i, r ->
        val st = r["status"].asString
        if (st == "new" || (isItems && update.value && st == "existing")) i else null
    }.toSet()
}
