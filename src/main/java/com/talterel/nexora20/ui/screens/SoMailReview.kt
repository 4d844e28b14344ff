package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.CompanyBrand
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.local.TokenManager
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Review of imported SO payment mails: lists the items from /api/v1/so-mail/
 * and lets the user answer the server's questions, confirm, ignore or undo them.
 */
private val soMailHttp by lazy { RetrofitClient.helperClient(600L) }

/** Authenticated call to /api/v1/so-mail/... returning the parsed JSON body. */
internal fun soMailCall(token: String, method: String, path: String, jsonBody: String? = null): JsonObject {
    // Trimming the base's trailing slash avoids a double slash, since paths start with "/": the
    // base plus "/api/v1/so-mail/imports" gives ".../api/v1/so-mail/imports".
    val url = RetrofitClient.getBaseUrl().trimEnd('/') + path
    val request = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .apply {
            // A body is built on every call but used only for POST; POSTs without a body send
            // "{}".
            val body = (jsonBody ?: "{}").toRequestBody("application/json".toMediaType())
            if (method == "POST") post(body) else get()
        }
        .build()
    // execute() blocks, so every caller runs this on Dispatchers.IO; use closes the response even
    // when it throws.
    soMailHttp.newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // An empty or non-JSON body becomes an empty object, so the failure check below still runs
        // and a successful non-JSON reply reaches callers as an object with no data.
        val payload = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
        // A missing "success" field counts as success; only HTTP failure or an explicit false
        // throws.
        if (!resp.isSuccessful || payload.get("success")?.asBoolean == false) {
            // The server's own error message wins; otherwise a generic message with the status
            // code is built. runAction shows this text to the user.
            val err = payload.getAsJsonObject("error")?.get("message")?.asString
                ?: com.talterel.nexora20.ui.viewmodels.core.plainHttpError("Request failed", resp.code)
            throw IllegalStateException(err)
        }
        return payload
    }
}

/**
 * Up to two decimals with none forced: 1500.0 shows as "1,500" and 2.5 as "2.5".
 */
private val inr = NumberFormat.getNumberInstance(Locale("en", "IN")).apply {
    maximumFractionDigits = 2; minimumFractionDigits = 0
}

/**
 * JSON null, objects and arrays give null; numbers and booleans come back as their string form.
 */
private fun JsonObject?.str(key: String): String? = this?.get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else null }
/**
 * Null when absent, JSON null or not convertible; a numeric string such as "12" still reads as
 * 12.0.
 */
private fun JsonObject?.num(key: String): Double? = this?.get(key)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asDouble }.getOrNull() }
private fun JsonObject?.obj(key: String): JsonObject? = this?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonObject?.arr(key: String): JsonArray? = this?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray

/**
 * A missing amount shows a dash rather than ₹0.
 */
private fun money(v: Double?): String = if (v == null) "—" else "₹" + inr.format(v)

/**
 * An unknown status is shown as its raw text in grey.
 */
private fun statusLabel(status: String?): Pair<String, Color> = when (status) {
    "auto_saved" -> "Saved automatically" to Color(0xFF2E7D32)
    "review" -> "Needs review" to Color(0xFFB26A00)
    "confirmed" -> "Confirmed" to Color(0xFF2E7D32)
    "rejected" -> "Ignored" to Color(0xFF757575)
    "already_imported" -> "Already in Order Desk" to Color(0xFF546E7A)
    "error" -> "Could not read" to Color(0xFFC62828)
    else -> (status ?: "—") to Color(0xFF757575)
}

@Composable
fun SoMailReviewSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokenManager = remember { NexoraAppGraph.tokenManager(context) }
    val itemsState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var items by itemsState
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Fetches the imported mails and replaces the list.
    suspend fun loadMails(token: String) {
        val j = withContext(Dispatchers.IO) {
            soMailCall(token, "GET", "/api/v1/so-mail/imports")
        }
        // Non-object entries are dropped; a missing data or items field clears the list rather
        // than keeping the old one.
        items = j.obj("data").arr("items")?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject } ?: emptyList()
    }

    LaunchedEffect(Unit) {
        // runAction launches on the remembered scope, so this effect returns immediately and loads
        // once per entry into composition.
        runAction(tokenManager, scope, { msg = it }, { busy = it }) { loadMails(it) }
    }

    val colors = MaterialTheme.colorScheme
    val cardShape = RoundedCornerShape(14.dp)
    val border = BorderStroke(1.dp, colors.outlineVariant.copy(alpha = 0.25f))

    Surface(modifier = Modifier.fillMaxWidth(), shape = cardShape, color = colors.surface, border = border) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("SO payment mails", fontWeight = FontWeight.SemiBold)
                    Text(
                        "Reads ${CompanyBrand.label()} \"for Cash payment\" mails, matches the SOs with your Filled Orders and sets CD, TDS and the due date. Saves on its own when every check passes; otherwise asks you here.",
                        color = colors.onSurface.copy(alpha = 0.55f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            }
            Spacer(Modifier.height(10.dp))
            // The hint is set first; a missing token overwrites it with the login message and an
            // error replaces it.
            Button(
                onClick = {
                    msg = "Checking mails… this can take a minute while SO PDFs are read."
                    runAction(tokenManager, scope, { msg = it }, { busy = it }) { token ->
                        val said = mutableStateOf("")
                        ScanMailAction(said, itemsState) { _, t -> loadMails(t) }(token)
                        msg = said.value
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Check payment mails") }
            msg?.let { Spacer(Modifier.height(6.dp)); Text(it, color = colors.onSurface.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall) }

            items.forEach { item ->
                Spacer(Modifier.height(10.dp))
                SoMailCard(item, busy,
                    onConfirm = { id, answers, distributorId ->
                        runAction(tokenManager, scope, { msg = it }, { busy = it }) {
                            // The reload afterwards shows the status the server gives.
                            val said = mutableStateOf("")
                            ConfirmMailAction(answers, distributorId, id, said, itemsState) { _, t -> loadMails(t) }(it)
                            msg = said.value
                        }
                    },
                    onIgnore = { id ->
                        runAction(tokenManager, scope, { msg = it }, { busy = it }) {
                            RejectMailAction(id, itemsState) { _, t -> loadMails(t) }(it)
                            msg = "Mail ignored."
                        }
                    },
                    onUndo = { id ->
                        runAction(tokenManager, scope, { msg = it }, { busy = it }) {
                            val said = mutableStateOf("")
                            undoSoMailImport(it, id, said, itemsState)
                            msg = said.value
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun SoMailCard(
    item: JsonObject,
    busy: Boolean,
    onConfirm: (id: Long, answers: Map<String, String>, distributorId: Long?) -> Unit,
    onIgnore: (id: Long) -> Unit,
    onUndo: (id: Long) -> Unit,
) {
    // Items without a numeric id cannot be acted on, so they are not rendered.
    val id = item.num("id")?.toLong() ?: return
    val status = item.str("status")
    val (statusText, statusColor) = statusLabel(status)
    val parsed = item.obj("parsed")
    val summary = parsed.obj("summary")
    val proposal = item.obj("proposal")
    val compare = item.obj("compare")
    val diffs = compare.arr("diffs")?.mapNotNull { runCatching { it.asString }.getOrNull() } ?: emptyList()
    val soCount = parsed.arr("so_rows")?.size() ?: 0

    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, statusColor.copy(alpha = 0.35f))) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOfNotNull(item.str("distributor_name") ?: "Distributor not recognised", item.str("category"))
                        .joinToString(" · "),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(statusText, color = statusColor, style = MaterialTheme.typography.labelMedium)
            }
            // Each prefix is removed once and in this order: "Fwd: FW: x" becomes "x", but "FW:
            // Fwd: x" becomes "Fwd: x".
            val subj = (item.str("subject") ?: "").removePrefix("Fwd: ").removePrefix("FW: ")
            Text(subj, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(6.dp))

            // Quantity is truncated toward zero for display.
            Text(
                "$soCount SO · ${(summary.num("qty") ?: 0.0).toInt()} pcs · Gross ${money(summary.num("gross"))}",
                style = MaterialTheme.typography.bodySmall
            )
            val cd = proposal.num("cd_percent")?.let { inr.format(it) + "%" } ?: "—"
            // A missing TDS flag is shown as "no".
            val tds = if (proposal?.get("tds_applicable")?.takeUnless { it.isJsonNull }?.asBoolean == true) "yes" else "no"
            Text("CD $cd · TDS $tds · Payable ${money(proposal.num("mail_total_payable"))}", style = MaterialTheme.typography.bodySmall)
            proposal.str("due_date")?.let {
                Text("Pay by $it", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
            }
            val candNames = proposal.arr("filled_order_candidates")
                ?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject }
                ?.joinToString { listOfNotNull(it.str("source_filename"), it.str("season")).joinToString(" · ") }
            if (!candNames.isNullOrBlank()) {
                Text(
                    "Filled Order: ${candNames}",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(Modifier.height(4.dp))
            val checks = proposal.arr("checks")?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject }
            // Server checks take precedence; the mail/PDF diffs are shown only when no checks came
            // back, and then at most four of them.
            if (!checks.isNullOrEmpty()) {
                checks.forEach { o ->
                    val ok = o.get("ok")?.takeUnless { it.isJsonNull }?.asBoolean == true
                    Text((if (ok) "✓ " else "✗ ") + (o.str("text") ?: ""), color = if (ok) Color(0xFF2E7D32) else Color(0xFFC62828), style = MaterialTheme.typography.labelSmall)
                }
            } else if (compare != null) {
                if (diffs.isEmpty()) {
                    Text("Mail matches the SO PDFs", color = Color(0xFF2E7D32), style = MaterialTheme.typography.labelSmall)
                } else {
                    Text("Mail and SO PDFs differ:", color = Color(0xFFC62828), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                    diffs.take(4).forEach { Text("• $it", color = Color(0xFFC62828), style = MaterialTheme.typography.labelSmall) }
                }
            }
            item.str("error")?.let { Text(it, color = Color(0xFFC62828), style = MaterialTheme.typography.labelSmall) }

            // Questions carry this mail's own options.
            val questions = proposal.arr("questions")?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject } ?: emptyList()
            // The proposal's auto-matched distributor.
            val distributorId = proposal.obj("distributor")?.num("id")?.toLong()
            val distributorName = proposal.obj("distributor")?.str("name")
            // Answers start from the server's "auto" suggestions.
            val defaults = questions.mapNotNull { q ->
                val key = q.str("key")
                val auto = q.str("auto")
                if (key != null && auto != null) key to auto else null
            }.toMap()
            // Keyed on the defaults as well as the id, so a reload that brings different "auto"
            // suggestions discards the user's picks, while a reload with an equal map keeps them.
            val answers = remember(id, defaults) { mutableStateOf(defaults) }
            // What was decided without asking (auto_saved only).
            val autoDecisions = item.obj("result")?.arr("auto_decisions")
                ?.mapNotNull { runCatching { it.asString }.getOrNull() } ?: emptyList()

            if (status == "auto_saved" && autoDecisions.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("Decided by NEXORA:", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                autoDecisions.forEach { a ->
                    Text("• $a", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall)
                }
            }
            if (status == "error") {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { onIgnore(id) }, enabled = !busy, shape = RoundedCornerShape(10.dp)) { Text("Ignore") }
            } else if (status == "confirmed" || status == "auto_saved") {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { onUndo(id) }, enabled = !busy, shape = RoundedCornerShape(10.dp)) { Text("Undo") }
            } else if (status == "review" || status == "already_imported") {
                questions.forEach { q ->
                    val key = q.str("key") ?: return@forEach
                    Spacer(Modifier.height(8.dp))
                    Text(q.str("text") ?: "", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        q.arr("options")?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject }?.forEach { opt ->
                            val value = opt.str("value")
                            // "pick" is only offered when a distributor was matched.
                            if (value != null && (value != "pick" || distributorId != null)) {
                                // "pick" is labelled with the matched distributor's name; other
                                // options fall back to their value when no label is given.
                                val label = if (value == "pick") "Use $distributorName" else opt.str("label") ?: value
                                val selected = answers.value[key] == value
                                val onClick: () -> Unit = {
                                    if (value == "ignore") {
                                        // Choosing "ignore" submits at once with only this answer
                                        // and no distributor, so it bypasses the
                                        // unanswered-question and distributor checks on the
                                        // confirm button.
                                        onConfirm(id, mapOf(key to "ignore"), null)
                                    } else {
                                        answers.value = answers.value + (key to value)
                                    }
                                }
                                if (selected) {
                                    Button(onClick = onClick, enabled = !busy, shape = RoundedCornerShape(10.dp)) {
                                        Text(label, style = MaterialTheme.typography.labelSmall)
                                    }
                                } else {
                                    OutlinedButton(onClick = onClick, enabled = !busy, shape = RoundedCornerShape(10.dp)) {
                                        Text(label, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    }
                }
                // Confirm stays disabled until every question with a key has an answer; server
                // "auto" defaults count as answered, so a fully suggested mail can be confirmed in
                // one tap.
                val unansweredAny = questions.mapNotNull { it.str("key") }.any { !answers.value.containsKey(it) }
                // Confirming needs either a recognised distributor on the item or the user
                // choosing the proposal's matched distributor via "pick".
                val canConfirm = item.str("distributor_name") != null || answers.value["distributor"] == "pick"
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            onConfirm(id, answers.value, if (answers.value["distributor"] == "pick") distributorId else null)
                        },
                        enabled = !busy && canConfirm && !unansweredAny,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text(if (unansweredAny) "Answer the questions above" else if (status == "review") "Confirm & save" else "Apply CD/TDS/due date")
                    }
                    OutlinedButton(onClick = { onIgnore(id) }, enabled = !busy, shape = RoundedCornerShape(10.dp)) { Text("Ignore") }
                }
            }
        }
    }
    Spacer(Modifier.width(0.dp))
}

/** Run a network action with the busy/msg shell every caller shares. */
private fun runAction(
    tokenManager: TokenManager,
    scope: CoroutineScope,
    setMsg: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    block: suspend (String) -> Unit,
) {
    val token = tokenManager.peekAccessToken().orEmpty()
    // Without a token the block never runs and busy is left untouched.
    if (token.isBlank()) { setMsg("Please log in again."); return }
    // Busy is set before launching, so buttons disable in the same frame and a second tap cannot
    // start a parallel action.
    setBusy(true)
    scope.launch {
        try {
            block(token)
        } catch (e: Exception) {
            setMsg(e.message ?: "Something went wrong")
        } finally {
            // Busy is cleared on failure too, so the buttons come back after an error.
            setBusy(false)
        }
    }
}
