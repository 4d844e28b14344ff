package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.util.AlertDialog
import kotlinx.coroutines.launch

// Article GST by category: one default rate per category, used to fill articles that have no GST.
private val WARN = Color(0xFFB45309)

/**
 * Missing keys, JSON null, non-primitive values and blank strings all come back as null, so
 * callers only have to check for null.
 */
private fun JsonObject.optString(k: String): String? =
    get(k)?.takeIf { it.isJsonPrimitive && !it.isJsonNull }?.asString?.ifBlank { null }

private fun JsonObject.optDouble(k: String): Double? =
    get(k)?.takeIf { it.isJsonPrimitive && !it.isJsonNull }?.asDouble

/**
 * Missing or null counts read as 0, so a missing count hides its label and never turns the text to
 * the warning colour.
 */
private fun JsonObject.optInt(k: String): Int =
    get(k)?.takeIf { it.isJsonPrimitive && !it.isJsonNull }?.asInt ?: 0

private fun JsonObject.optBoolean(k: String): Boolean =
    get(k)?.takeIf { it.isJsonPrimitive && !it.isJsonNull }?.asBoolean ?: false

private fun JsonObject.optObjectList(k: String): List<JsonObject> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()

// Whole numbers are shown without a decimal part.
private fun formatPercent(v: Double): String {
    // Whole rates drop the decimal part: 18.0 gives "18%", while 12.5 gives "12.5%".
    val s = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
    return "$s%"
}

@Composable
fun DistCategoryGstScreen() {
    val context = LocalContext.current
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
    // Without an access token nothing is drawn and no request is made.
    if (token == null) return
    val scope = rememberCoroutineScope()

    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var confirmCat by remember { mutableStateOf<JsonObject?>(null) }
    var reload by remember { mutableIntStateOf(0) }

    // On failure the last loaded data stays on screen and only the error text changes.
    suspend fun load() {
        runCatching { data = HopJsonApi.get(token, "/api/v1/hop/dist/category-gst").asJsonObject; err = null }
            .onFailure { err = it.message }
    }
    // Each increment of reload runs the load again; setDefault bumps it after a successful save.
    LaunchedEffect(reload) { load() }

    // A null gst clears the category's default. A tapped chip that is already selected sends null,
    // so it works as a toggle.
    fun setDefault(cat: String, gst: Double?) {
        // busy disables every chip and button until the request ends, so two saves cannot overlap.
        busy = true; msg = null
        scope.launch {
            runCatching {
                HopJsonApi.post(
                    token, "/api/v1/hop/dist/category-defaults",
                    mapOf("category" to cat, "gst_pct" to gst),
                )
                // Only reached when the post did not throw, so a failed save shows its error and
                // keeps the old data.
                reload++
            }.onFailure { err = it.message }
            // Reset after success or failure alike, so the controls come back either way.
            busy = false
        }
    }

    val d = data
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = NxSpace.bottomClear),
        verticalArrangement = Arrangement.spacedBy(NxSpace.item),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("GST by category", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (d != null) {
            val arts = d.optInt("articles"); val noGst = d.optInt("no_gst")
            Text(
                "$arts articles · $noGst without GST",
                style = MaterialTheme.typography.bodySmall,
                color = if (noGst > 0) WARN else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold) }

        if (d != null) {
            // Uses the server's slab list when present, else this fixed list.
            val slabs = d.get("slabs")?.asJsonArray
                ?.map { it.asDouble } ?: listOf(0.0, 5.0, 12.0, 18.0, 28.0)
            val cats = d.optObjectList("categories")
            if (cats.isEmpty()) {
                Text("No articles yet. Read the company price list in Article Master first.")
            }
            for (c0 in cats) {
                val name = c0.optString("category").orEmpty()
                val def = c0.optDouble("default_gst")
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                ) {
                    Column(Modifier.padding(horizontal = NxSpace.cardH, vertical = NxSpace.cardV), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Articles with a blank category are grouped under this label and get no
                        // rate chips (see the else branch).
                        Text(name.ifBlank { "No category" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        val parts = buildList {
                            add("${c0.optInt("articles")} articles")
                            val ng = c0.optInt("no_gst"); if (ng > 0) add("$ng without GST")
                            val splits = c0.optObjectList("rates")
                            // Shows each rate with its article count, e.g. "5% on 3, 18% on 7".
                            if (splits.isNotEmpty()) add(splits.joinToString(", ") { "${formatPercent(it.optDouble("gst_pct") ?: 0.0)} on ${it.optInt("articles")}" })
                            val nh = c0.optInt("no_hsn"); if (nh > 0) add("$nh without HSN")
                        }
                        Text(
                            parts.joinToString(" · "),
                            style = MaterialTheme.typography.labelMedium,
                            color = if (c0.optInt("no_gst") > 0) WARN else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                        )
                        if (c0.optBoolean("mixed")) {
                            Text("⚠ Articles here have different GST rates — check if that is right.", style = MaterialTheme.typography.labelSmall, color = WARN)
                        }
                        if (name.isNotBlank()) {
                            // Keyed by the category name, so each card keeps its own expanded
                            // state.
                            var more by remember(name) { mutableStateOf(false) }
                            // Only the common slabs are shown unless expanded or the current default is another one.
                            val shown = if (more || (def != null && def !in listOf(5.0, 12.0, 18.0))) slabs
                                        else slabs.filter { it in listOf(5.0, 12.0, 18.0) }
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                shown.forEach { s ->
                                    FilterChip(
                                        selected = def == s,
                                        onClick = { setDefault(name, if (def == s) null else s) },
                                        label = { Text(formatPercent(s)) },
                                        enabled = !busy,
                                    )
                                }
                                // "more" only appears while some slabs are hidden. A default
                                // outside 5, 12 and 18, such as 28, already shows every slab so
                                // the selected chip stays visible.
                                if (shown.size < slabs.size) {
                                    TextButton(onClick = { more = true }) { Text("more") }
                                }
                            }
                            val s0 = c0.optDouble("suggested_gst")
                            // The suggestion is offered only while the category has no default.
                            if (def == null && s0 != null) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        "✨ Most articles here are ${formatPercent(s0)}",
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                    TextButton(onClick = { setDefault(name, s0) }, enabled = !busy) { Text("Use ${formatPercent(s0)}") }
                                }
                            }
                            val noGst0 = c0.optInt("no_gst")
                            // Filling needs a default to fill with and at least one article
                            // lacking GST.
                            if (def != null && noGst0 > 0) {
                                OutlinedButton(
                                    onClick = { confirmCat = c0 },
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("Fill ${formatPercent(def)} on $noGst0 articles without GST") }
                            }
                        } else {
                            Text("Give these articles a category in Article Master to set their GST here.", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            Text(
                "The default GST also fills itself on new articles of that category (and on old ones that have no GST).",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
    }

    val confirm = confirmCat
    if (confirm != null) {
        // Falls back to 0.0 for the dialog text only; the fill request sends no rate.
        val def = confirm.optDouble("default_gst") ?: 0.0
        AlertDialog(
            onDismissRequest = { confirmCat = null },
            confirmButton = {
                TextButton(onClick = {
                    val c = confirm.optString("category").orEmpty()
                    confirmCat = null
                    busy = true
                    scope.launch {
                        msg = null
                        runCatching {
                            // The post and the reload share one runCatching. A failed reload after
                            // a successful fill still reports an error and leaves the old data.
                            HopJsonApi.post(
                                token, "/api/v1/hop/dist/category-defaults",
                                mapOf("category" to c, "fill_missing" to true),
                            )
                            HopJsonApi.get(token, "/api/v1/hop/dist/category-gst").asJsonObject
                        }.onSuccess { data = it; err = null }
                            .onFailure { err = it.message }
                        busy = false
                    }
                }) {
                    Text("Fill")
                }
            },
            dismissButton = { TextButton(onClick = { confirmCat = null }) { Text("Cancel") } },
            title = { Text("Fill GST ${formatPercent(def)}?") },
            text = { Text("${confirm.optInt("no_gst")} articles in ${confirm.optString("category")} have no GST. They get ${formatPercent(def)}. Articles that already have a GST are not changed.") },
        )
    }
}
