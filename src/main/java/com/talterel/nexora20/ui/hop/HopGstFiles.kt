package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/** POSTs [body] as JSON to [path] and returns the `data` element of the reply. */
internal suspend fun postJson(token: String, path: String, body: JsonObject): JsonElement =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${RetrofitClient.getBaseUrl().trimEnd('/')}$path")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // `use` closes the response on both the return and the throw paths.
        RetrofitClient.helperClient(60L).newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not a JSON object becomes an empty envelope. A 2xx reply with such a
            // body still succeeds and yields an empty object.
            val env = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
            // Only an explicit `"success": false` or a non-2xx status counts as failure. A missing
            // flag passes, and so does a non-primitive one.
            if (resp.isSuccessful && env.get("success")?.let { if (it.isJsonPrimitive) it.asBoolean else true } != false) {
                // A missing `data` gives an empty object, so callers can call `asJsonObject` and
                // find no `problems`, which reads as an empty list.
                return@withContext env.get("data") ?: JsonObject()
            }
            // If a 2xx reply carries `success: false` and has no error message, the fallback text
            // is built from that 2xx code.
            val err = env.getAsJsonObject("error")?.get("message")?.asString
                ?: plainHttpError("Request failed", resp.code)
            throw Exception(err)
        }
    }

private fun shareJson(context: Context, name: String, json: JsonElement) {
    // Files share one directory keyed by name, so regenerating for the same transaction overwrites
    // the earlier file.
    val dir = File(context.filesDir, "nexora-docs").apply { mkdirs() }
    val file = File(dir, name)
    file.writeText(GsonBuilder().setPrettyPrinting().create().toJson(json))
    // The authority must match a FileProvider declared by the app whose paths cover this
    // directory. Otherwise `getUriForFile` throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the chosen app read the content URI without any storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // `NEW_TASK` allows starting the chooser when `context` is not an Activity.
    context.startActivity(Intent.createChooser(send, "Save / share $name").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private suspend fun submitRefs(
    token: String, partyTxnId: Long, irn: String, ack: String, eway: String, msg: MutableState<String?>,
) {
    val body = JsonObject().apply {
        addProperty("source_txn_id", partyTxnId)
        // Blank fields are left out rather than sent as empty strings. The inputs are already
        // trimmed as typed.
        if (irn.isNotBlank()) addProperty("irn", irn)
        if (ack.isNotBlank()) addProperty("ack_no", ack)
        if (eway.isNotBlank()) addProperty("eway_bill_no", eway)
    }
    runCatching { postJson(token, "/api/v1/hop/taxpro/submit-references", body) }
        .onSuccess { msg.value = "IRN / E-way bill number linked" }
        .onFailure { msg.value = it.message }
}

/**
 * Generates GST portal e-invoice / e-way bill files for a transaction, listing any
 * problems found before upload, plus an entry for numbers already filed on the portal.
 */
@Composable
fun HopGstFilesRow(partyTxnId: Long, txnNumber: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no access token the row renders nothing at all.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return

    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Pair<String, JsonElement>?>(null) }
    val askEway = remember { mutableStateOf(false) }
    val askRefs = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("GST portal files", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The e-invoice file needs no transport details, so it fetches directly. The e-way
            // bill goes through the transport dialog first.
            OutlinedButton(onClick = { fetch(scope, busy, msg, partyTxnId, token, result, "einvoice") }, enabled = !busy.value) { Text("e-invoice file") }
            OutlinedButton(onClick = { askEway.value = true }, enabled = !busy.value) { Text("e-way bill file") }
        }
        // This entry stays enabled while a file fetch is running.
        TextButton(onClick = { askRefs.value = true }) { Text("Already filed on the portal?") }
        msg.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }

    // Fetch result → problems list + save/share.
    result.value?.let { (kind, data) ->
        val problems = data.asJsonObject.getAsJsonArray("problems")?.map { it.asString }.orEmpty()
        // Anything outside letters, digits and hyphen becomes an underscore. This keeps separators
        // out of the file name, e.g. "INV/24 01" gives "einvoice_INV_24_01.json".
        val fileName = "${if (kind == "einvoice") "einvoice_" else "ewaybill_"}" +
            (txnNumber ?: partyTxnId.toString()).replace(Regex("[^A-Za-z0-9-]"), "_") + ".json"
        AlertDialog(
            onDismissRequest = { result.value = null },
            confirmButton = {
                Button(onClick = {
                    val json = data.asJsonObject["json"]
                    if (json != null) shareJson(context, fileName, json) else msg.value = "File missing from server reply"
                    result.value = null
                }) { Text(if (problems.isEmpty()) "Save / share file" else "Save anyway") }
            },
            dismissButton = { TextButton(onClick = { result.value = null }) { Text("Close") } },
            title = { Text(if (problems.isEmpty()) "File ready" else "Fix before uploading") },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // The success hint shows only when there are no problems. "Save anyway" still
                    // shares the file when problems are listed.
                    if (problems.isEmpty()) Text(
                        "No problems found. Upload this file on the " +
                            (if (kind == "einvoice") "e-invoice portal (Bulk Upload)." else "e-way bill portal (Bulk Generation).")
                    )
                    problems.forEach { Text("\u2022 $it", style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }

    // e-way bill transport details.
    if (askEway.value) {
        // State is remembered inside the `if`, so it is dropped when the dialog closes and every
        // opening starts blank.
        val vehicle = remember { mutableStateOf("") }
        val distance = remember { mutableStateOf("") }
        val transporter = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askEway.value = false },
            confirmButton = {
                Button(onClick = {
                    askEway.value = false
                    val transport = JsonObject().apply {
                        addProperty("mode", "road")
                        addProperty("vehicle_no", vehicle.value)
                        // An empty distance becomes 0. So does a digit string too long for Int,
                        // because `toIntOrNull` returns null on overflow.
                        addProperty("distance_km", distance.value.toIntOrNull() ?: 0)
                        addProperty("transporter_id", transporter.value)
                    }
                    fetch(scope, busy, msg, partyTxnId, token, result, "eway", transport)
                }) { Text("Generate") }
            },
            dismissButton = { TextButton(onClick = { askEway.value = false }) { Text("Cancel") } },
            title = { Text("e-way bill — transport") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(value = vehicle.value, onValueChange = { vehicle.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Vehicle no *") }, singleLine = true)
                    // Only digits are kept, so the value never carries a sign or separators.
                    OutlinedTextField(value = distance.value, onValueChange = { distance.value = it.filter(Char::isDigit) }, modifier = Modifier.fillMaxWidth(), label = { Text("Distance (km) *") }, singleLine = true)
                    OutlinedTextField(value = transporter.value, onValueChange = { transporter.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Transporter GSTIN (optional)") }, singleLine = true)
                }
            },
        )
    }

    // Numbers already filed on the portal.
    if (askRefs.value) {
        val irn = remember { mutableStateOf("") }
        val ack = remember { mutableStateOf("") }
        val eway = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askRefs.value = false },
            confirmButton = {
                Button(onClick = {
                    askRefs.value = false
                    scope.launch { submitRefs(token, partyTxnId, irn.value, ack.value, eway.value, msg) }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { askRefs.value = false }) { Text("Cancel") } },
            title = { Text("Already filed on the portal?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(value = irn.value, onValueChange = { irn.value = it.trim() }, modifier = Modifier.fillMaxWidth(), label = { Text("e-invoice IRN") }, singleLine = true)
                    OutlinedTextField(value = ack.value, onValueChange = { ack.value = it.trim() }, modifier = Modifier.fillMaxWidth(), label = { Text("e-invoice Ack No") }, singleLine = true)
                    OutlinedTextField(value = eway.value, onValueChange = { eway.value = it.trim() }, modifier = Modifier.fillMaxWidth(), label = { Text("e-way bill number") }, singleLine = true)
                }
            },
        )
    }
}

private fun fetch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    partyTxnId: Long,
    token: String,
    result: MutableState<Pair<String, JsonElement>?>,
    kind: String,
    transport: JsonObject? = null,
) {
    // `busy` is set before the launch so both file buttons disable on the same tap. It is cleared
    // after either outcome.
    busy.value = true
    // Clears any earlier error so a stale message is not shown beside a new result.
    msg.value = null
    scope.launch {
        val body = JsonObject().apply {
            // The endpoint takes a list of transaction ids; this row always sends one.
            add("txn_ids", JsonArray().apply { add(partyTxnId) })
            if (transport != null) add("transport", transport)
        }
        runCatching { postJson(token, "/api/v1/hop/gst-files/$kind", body) }
            .onSuccess { result.value = kind to it }
            .onFailure { msg.value = it.message }
        busy.value = false
    }
}
