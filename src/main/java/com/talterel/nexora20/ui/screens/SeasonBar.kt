/*
 * Shows a scrollable bar of season filter chips and a dialog for giving invoices (CIs) without a
 * season a season and a category, both backed by one HTTP endpoint family. SeasonBar fetches
 * seasons and unassigned CIs through loadSeasons whenever its reloadKey changes, and writes the
 * chosen filter through SeasonSelection rather than holding it itself. Its unassigned chip opens
 * SeasonFixDialog, whose save goes through assignSeason; a success bumps reloadKey, so the bar
 * refetches and calls onAssigned. The dialog and the card helpers keep per-row state in snapshot
 * maps keyed by a string per CI. Season text is compared only after canonicalSeason normalises it.
 */
package com.talterel.nexora20.ui.screens

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.data.local.TokenManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontWeight
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.FlowRowScope

/** A season with its amount to collect, pending SO count and FO count. */
data class SeasonInfo(
    val season: String, val open: Boolean, val toCollect: Double,
    val pendingSo: Int, val foCount: Int
)

/** An invoice that still needs a Season + Category assignment. */
data class UnassignedCi(
    val trackingId: Long?, val invoiceDate: String?, val distributorId: Long?,
    val distributorName: String, val invoiceNo: String, val soNumber: String,
    val gross: Double,
    /** Season and category suggested by the server, if any. */
    val suggestedSeason: String? = null, val suggestedCategory: String? = null,
    /** The production's season as known now, where it came from ("calendar", "mail" or
     *  "missing"), its category, and the files it was read from. */
    val season: String = "", val seasonSource: String = "", val category: String = "",
    val files: List<String> = emptyList(),
)

/**
 * One shared client, built on first use by the lazy delegate and reused by both the load and the
 * assign requests.
 */
private val seasonHttp: OkHttpClient by lazy {
    RetrofitClient.helperClient(60L, 15L)
}

/** Canonical upper-case season code; empty → null. */
fun canonicalSeason(raw: String?): String? {
    // Null and whitespace-only input both end up as the empty string here, so both return null on
    // the next line.
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return null
    // On a pattern match, the result is group 1 upper-cased followed by group 2 unchanged.
    // Locale.ROOT keeps upper-casing independent of the device language.
    Regex("", RegexOption.IGNORE_CASE).find(t)?.let { return it.groupValues[1].uppercase(Locale.ROOT) + it.groupValues[2] }
    // Without a match, the whole upper-cased text is split by the second pattern and rejoined with
    // single spaces, so the result is never null once input is non-blank.
    return t.uppercase(Locale.ROOT).split(Regex("")).joinToString(" ")
}

/** Membership match on the canonical season codes. */
fun seasonMatches(selected: String?, value: String?): Boolean {
    // No selection means the "All" filter, so every row matches.
    if (selected == null) return true
    val v = canonicalSeason(value) ?: return true   // blank season rows stay visible
    // Both sides go through canonicalSeason, so differences that canonicalisation removes, such as
    // letter case or surrounding spaces, do not stop a match.
    return v == canonicalSeason(selected)
}

/**
 * Lenient JSON readers: a missing, null or non-primitive value gives null
 * (or 0.0) instead of throwing.
 */
private fun JsonObject.str(k: String): String? =
    get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
/**
 * A primitive that is not numeric, such as a non-number string, is not caught by the takeIf guard,
 * so asDouble may still throw for it.
 */
private fun JsonObject.num(k: String): Double =
    get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asDouble ?: 0.0

/**
 * Returns the season chips and the unassigned CIs from one GET. It throws on an HTTP error status,
 * on a body that is not a JSON object, or when "data" or either array is missing; SeasonBar wraps
 * the call in runCatching and keeps its old lists on any failure.
 */
private suspend fun loadSeasons(token: String): Pair<List<SeasonInfo>, List<UnassignedCi>> =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${RetrofitClient.getBaseUrl().trimEnd(*charArrayOf())}/api/v1/seasons")
            .header("Authorization", "Bearer $token").build()
        // use closes the response even when parsing or error() throws.
        seasonHttp.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            // The body is parsed before the status check, so an error response whose body is not a
            // JSON object throws a parse exception instead of the HTTP error below.
            val root = JsonParser.parseString(body).asJsonObject
            if (!r.isSuccessful) {
                // error() throws IllegalStateException with the message built by plainHttpError
                // from the status code.
                error(plainHttpError("Seasons failed", r.code))
            }
            val data = root.getAsJsonObject("data")
            // Counts arrive as JSON numbers and are read through num, then truncated by toInt; for
            // example 3.0 gives 3, and a missing count gives 0.
            val seasons = data.getAsJsonArray("seasons").map { it.asJsonObject }.map {
                SeasonInfo(
                    season = it.str("season").orEmpty(),
                    open = it.get("open")?.asBoolean ?: false,
                    toCollect = it.num("to_collect"),
                    pendingSo = it.num("pending_so_count").toInt(),
                    foCount = it.num("fo_count").toInt()
                )
            }
            // The suggestion is used only when it is a JSON object; any other value leaves both
            // suggested fields null.
            val unassigned = data.getAsJsonArray("unassigned").map { it.asJsonObject }.map {
                // sg is null when "suggestion" is absent, so suggestedSeason and suggestedCategory
                // below fall back to null through the safe calls.
                val sg = it.get("suggestion")?.takeIf { s -> s.isJsonObject }?.asJsonObject
                // Ids are read with an explicit JSON-null check, because Gson's asLong on a
                // JsonNull throws rather than giving null.
                UnassignedCi(
                    trackingId = it.get("tracking_id")?.takeIf { t -> !t.isJsonNull }?.asLong,
                    invoiceDate = it.str("invoice_date"),
                    distributorId = it.get("distributor_id")?.takeIf { d -> !d.isJsonNull }?.asLong,
                    distributorName = it.str("distributor_name").orEmpty(),
                    invoiceNo = it.str("invoice_no").orEmpty(),
                    soNumber = it.str("so_number").orEmpty(),
                    gross = it.num("gross"),
                    suggestedSeason = sg?.str("season"),
                    suggestedCategory = sg?.str("category"),
                    season = it.str("season").orEmpty(),
                    seasonSource = it.str("season_source").orEmpty(),
                    category = it.str("category").orEmpty(),
                    files = it.get("files")?.takeIf { f -> f.isJsonArray }?.asJsonArray
                        ?.mapNotNull { f -> f.takeIf { x -> x.isJsonPrimitive }?.asString }.orEmpty(),
                )
            }
            // The first value is the season list and the second the unassigned list, in the order
            // SeasonBar destructures them.
            seasons to unassigned
        }
    }

/**
 * Posts one season and category assignment for the CI's SO number. It returns true only for a 2xx
 * status, and false both for an error status and for any exception raised while running the call.
 */
internal suspend fun assignSeason(token: String, ci: UnassignedCi, season: String, category: String): Boolean =
    withContext(Dispatchers.IO) {
        // distributor_id is sent only when the CI has one, so the server receives either three or
        // four fields.
        val body = JsonObject().apply {
            addProperty("so_number", ci.soNumber)
            ci.distributorId?.let { addProperty("distributor_id", it) }
            addProperty("season", season); addProperty("category", category)
        }.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${RetrofitClient.getBaseUrl().trimEnd(*charArrayOf())}/api/v1/seasons/assign")
            .header("Authorization", "Bearer $token").post(body).build()
        // The response body is not read; only the status decides the result.
        runCatching { seasonHttp.newCall(req).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

/**
 * Chooses a divisor by size: values of at least 10,000,000 are divided by 10,000,000, values of at
 * least 100,000 by 100,000, and smaller values are formatted as they are.
 */
private fun shortMoney(v: Double): String = when {
    v >= 1_00_00_000 -> "".format(v / 1_00_00_000)
    v >= 1_00_000 -> "".format(v / 1_00_000)
    else -> "".format(v)
}

/**
 * Fetches on first composition and again after each successful save. It hides itself when there is
 * nothing to choose between, and otherwise shows "All", one chip per season and, if any exist, an
 * unassigned-count chip that opens the fix dialog.
 */
@Composable
fun SeasonBar(
    modifier: Modifier = Modifier,
    onAssigned: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one TokenManager lookup across recompositions.
    val tokenManager = remember { NexoraAppGraph.tokenManager(context) }

    // Keyed on Unit, so the stored selection is loaded once per entry into composition.
    LaunchedEffect(Unit) { SeasonSelection.load(context) }
    val selected by SeasonSelection.selected.collectAsState()

    var seasons by remember { mutableStateOf<List<SeasonInfo>>(emptyList()) }
    var unassigned by remember { mutableStateOf<List<UnassignedCi>>(emptyList()) }
    var showFix by remember { mutableStateOf(false) }
    // The value of reloadKey is never read; changing it only restarts the LaunchedEffect below.
    var reloadKey by remember { mutableStateOf(0) }

    // Reruns on every reloadKey change. Without an access token it does nothing, and a failed load
    // leaves the previous lists on screen.
    LaunchedEffect(reloadKey) {
        // peekAccessToken is read fresh on each run, so a token that appears later is used by the
        // next reload.
        val token = tokenManager.peekAccessToken() ?: return@LaunchedEffect
        runCatching { loadSeasons(token) }.onSuccess { (s, u) ->
            seasons = s
            unassigned = u
        }
    }

    // Nothing worth choosing between: hide the bar entirely
    if (seasons.size <= 1 && unassigned.isEmpty() && selected == null) return

    // This early return also comes before the dialog block below, so while its condition holds the
    // fix dialog is not composed either.
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // "All" is lit exactly when no season is selected, and clicking it clears the stored
            // selection.
            FilterChip(
                selected = selected == null,
                onClick = { seasonBarSelectNone(context) },
                label = { Text("All") }
            )
            // Chip labels follow the season state: a closed season gets a check mark, an open one
            // with more than 1.0 to collect shows the amount due, and any other open one shows
            // "open".
            seasons.forEach { s ->
                val label = when {
                    !s.open -> "${s.season} ✓"
                    s.toCollect > 1.0 -> "${s.season} · ${shortMoney(s.toCollect)} due"
                    else -> "${s.season} · open"
                }
                // Selection compares canonical forms, so a stored selection that differs only in
                // what canonicalSeason removes still lights the right chip.
                FilterChip(
                    selected = canonicalSeason(selected) == canonicalSeason(s.season),
                    onClick = { seasonBarSelectSeason(context, s) },
                    label = { Text(label) }
                )
            }
            // The chip's count is the size of the last successfully loaded unassigned list.
            if (unassigned.isNotEmpty()) {
                AssistChip(
                    onClick = { showFix = true },
                    label = { Text("${unassigned.size} unassigned") },
                    leadingIcon = { Icon(Icons.Filled.Warning, contentDescription = null) },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                )
            }
        }
    }
    // The dialog stays up until its onDismiss clears showFix; a successful save alone does not
    // close it.
    if (showFix) {
        // When the server sent no seasons, the current selection, if any, is the only assignable
        // season; otherwise the list is empty.
        val assignable = seasons.map { it.season }.ifEmpty { listOfNotNull(selected) }
        // The seasons given to the dialog feed seasonChoices, which adds neighbouring codes around
        // each one.
        SeasonFixDialog(
            items = unassigned,
            seasons = assignable,
            onSave = { ci, seasonName, note, onResult ->
                scope.launch {
                    // Without a token the launch ends here and onResult is not called.
                    val token = tokenManager.peekAccessToken() ?: return@launch
                    // assignSeason already catches execution failures; this runCatching also
                    // covers an exception from building the request.
                    val result = runCatching { assignSeason(token, ci, seasonName, note) }
                    // The row counts as saved only when the server accepted the assignment.
                    onResult(result.getOrDefault(false))
                    // A save that succeeds both refreshes the bar's data through reloadKey and
                    // tells the host through onAssigned.
                    if (result.getOrDefault(false)) {
                        reloadKey++
                        onAssigned()
                    }
                }
            },
            onDismiss = { showFix = false }
        )
    }
}

/**
 * Matches only AW or SS followed by exactly two digits. seasonChoices needs a match to add
 * neighbours, and seasonNumber needs one to read the number.
 */
private val SEASON_CODE = Regex("^(AW|SS)(\\d{2})$")

/** Do-nothing handler. */
internal fun seasonBarDismissNoop() {}

/**
 * These helpers read or write a single State value and hold no logic of their own.
 */
private fun selectedSeason(selected: State<String?>): String? = selected.value
private fun setSeasons(seasons: MutableState<List<SeasonInfo>>, list: List<SeasonInfo>) { seasons.value = list }
private fun seasonsValue(seasons: MutableState<List<SeasonInfo>>): List<SeasonInfo> = seasons.value
private fun unassignedValue(unassigned: MutableState<List<UnassignedCi>>): List<UnassignedCi> = unassigned.value
private fun setUnassigned(unassigned: MutableState<List<UnassignedCi>>, list: List<UnassignedCi>) { unassigned.value = list }
private fun showFixValue(showFix: MutableState<Boolean>): Boolean = showFix.value
private fun setShowFix(showFix: MutableState<Boolean>, z: Boolean) { showFix.value = z }
private fun reloadKeyValue(reloadKey: MutableState<Int>): Int = reloadKey.value
private fun setReloadKey(reloadKey: MutableState<Int>, i: Int) { reloadKey.value = i }

/**
 * Selection lives in SeasonSelection, and the chips read it back through SeasonSelection.selected.
 */
private fun seasonBarSelectNone(context: Context) { SeasonSelection.select(context, null) }
private fun seasonBarSelectSeason(context: Context, s: SeasonInfo) { SeasonSelection.select(context, s.season) }
@Composable private fun seasonBarLabelText(label: String) { Text(text = label) }
private fun seasonBarOpenFix(showFix: MutableState<Boolean>) { setShowFix(showFix, true) }
/**
 * The count is read from the state on each composition, so it follows changes to the list.
 */
@Composable private fun seasonBarCountText(unassigned: MutableState<List<UnassignedCi>>) { Text(text = "${unassignedValue(unassigned).size} CI without season") }

/**
 * Saves one CI's season and category from outside composition. done(false) is reported at once
 * when there is no token; otherwise the work moves to the launched coroutine.
 */
private fun seasonBarSaveFix(
    tokenManager: TokenManager,
    scope: CoroutineScope,
    onAssigned: () -> Unit,
    reloadKey: MutableState<Int>,
    ci: UnassignedCi,
    season: String,
    category: String,
    done: (Boolean) -> Unit,
) {
    // Without an access token nothing can be saved: report failure straight away.
    val token = tokenManager.peekAccessToken()
    if (token == null) {
        done(false)
        return
    }
    // The token read above is passed by value, so the launched work uses the token that existed
    // when the save was started.
    scope.launch { assignSeasonAndReload(token, ci, season, category, done, onAssigned, reloadKey) }
}

private fun seasonBarCloseFix(showFix: MutableState<Boolean>) { setShowFix(showFix, false) }

/** The seasons offered for manual picking: every known season plus the suggested one
 *  (when it canonicalises), each with its neighbours
 *  (AW25 → SS25, SS26, AW24; SS25 → AW25, AW24, SS24). */
private fun seasonChoices(known: List<String>, suggested: String?): List<String> {
    // LinkedHashSet drops duplicates when several seasons share neighbours; the final order comes
    // from the sort below, not from insertion.
    val all = LinkedHashSet<String>()
    for (o in (known + listOfNotNull(suggested))) {
        // Inputs that canonicalise to null are skipped entirely.
        val c = canonicalSeason(o) ?: continue
        all += c
        // A canonical code that does not match SEASON_CODE is kept as it is, but it gets no
        // neighbours.
        val m = SEASON_CODE.matchEntire(c) ?: continue
        val n = m.groupValues[2].toInt()
        if (m.groupValues[1] == "AW") {
            all += "SS%02d".format(n)
            all += "SS%02d".format(n + 1)
            all += "AW%02d".format(n - 1)
        } else {
            all += "AW%02d".format(n)
            all += "AW%02d".format(n - 1)
            all += "SS%02d".format(n - 1)
        }
    }
    // For example, known = [AW25] collects {AW25, SS25, SS26, AW24} and sorts it to SS26, AW25,
    // SS25, AW24. Codes whose number cannot be read sort after all numbered ones, because
    // seasonNumber gives them -1.
    return all.sortedWith(Comparator<String> { a, b ->
        // Highest season number first; on equal numbers AW before SS, then by name.
        compareValues(seasonNumber(b), seasonNumber(a))
    }.thenByDescending { it.startsWith("AW") }.thenBy { it })
}

/**
 * Returns -1 for any text that is not an exact SEASON_CODE match, which places it at the end of
 * the descending order.
 */
private fun seasonNumber(s: String): Int =
    SEASON_CODE.matchEntire(s)?.groupValues?.get(2)?.toIntOrNull() ?: -1

/** Fix-up dialog: each unassigned CI gets season and category pickers and one
 *  button that saves them. */
@Composable
private fun SeasonFixDialog(
    items: List<UnassignedCi>,
    seasons: List<String>,
    onSave: (UnassignedCi, String, String, (Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // context is needed by CalendarOpener, which starts the calendar activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cs = MaterialTheme.colorScheme
    val categories = listOf("Bed", "Bath", "Pillow", "TOB")
    // "SS26" / "AW26" per CI; category per CI.
    val picked = remember { mutableStateMapOf<String, String>() }
    val cat = remember { mutableStateMapOf<String, String>() }
    val saved = remember { mutableStateMapOf<String, Boolean>() }
    val busy = remember { mutableStateMapOf<String, Boolean>() }
    val opened = remember { mutableStateMapOf<String, Boolean>() }
    // Per-row typed category ("add to existing / new one"). Empty = nothing typed;
    // the list chip is the default until the user types or picks one.
    val typed = remember { mutableStateMapOf<String, String>() }
    // Rows are keyed by invoice number and SO number, so two CIs with the same pair share every
    // pick and saved mark; left counts the rows not yet saved.
    val left = items.count { saved["${it.invoiceNo}|${it.soNumber}"] != true }
    // usePlatformDefaultWidth = false lets the fractional width below apply instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxWidth(0.88f).fillMaxHeight(0.86f)
                .clip(RoundedCornerShape(18.dp)).background(cs.surfaceContainerHigh).padding(14.dp)
        ) {
            Text("Mark Production", style = AppTypo.sectionTitle, color = cs.onSurface)
            Spacer(Modifier.height(2.dp))
            Text(
                if (left == 0) "All set ✓" else "$left need a season — calendar opens in Edge, season is auto-picked",
                style = AppTypo.nav, color = cs.onSurfaceVariant,
            )
            Spacer(Modifier.height(10.dp))
            // weight(1f) gives the list the height left over after the header and the Close row,
            // so it scrolls while Close stays in view.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                items(items) { ci ->
                    val currentCat = ci.category
                    val key = "${ci.invoiceNo}|${ci.soNumber}"
                    val done = saved[key] == true
                    val typedCat = typed[key].orEmpty().trim()
                    // The category marking writes: what the user typed wins, else the list.
                    val finalCat = typedCat.ifEmpty { cat[key] ?: currentCat }
                    // A row can be saved once it has a category and either a picked season or a
                    // season the server reports from a source other than "missing".
                    val ready = finalCat.isNotEmpty() &&
                        (picked[key] != null || (ci.seasonSource.isNotBlank() && ci.seasonSource != "missing"))
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${ci.invoiceNo} · ${ci.soNumber}",
                                modifier = Modifier.weight(1f), maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = AppTypo.sectionTitle, color = cs.onSurface,
                                textDecoration = if (done) TextDecoration.LineThrough else null,
                            )
                            // A blank source or "missing" shows no season tag; "calendar" gets a
                            // calendar mark in the tertiary colour, and every other source is
                            // shown as "mail:".
                            if (ci.seasonSource.isNotBlank() && ci.seasonSource != "missing") {
                                Text(
                                    if (ci.seasonSource == "calendar") "📅 ${ci.season}" else "mail: ${ci.season}",
                                    style = AppTypo.nav,
                                    color = if (ci.seasonSource == "calendar") cs.tertiary else cs.onSurfaceVariant,
                                )
                            }
                        }
                        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                            // The CI's own season is passed as the extra seed, so its neighbours
                            // appear even when it is not among the bar's seasons.
                            for (s in seasonChoices(seasons, ci.season)) {
                                // Until the user picks a chip, the CI's own known season shows as
                                // selected, which matches the season that saving falls back to.
                                val sel = picked[key] == s ||
                                    (picked[key] == null && ci.seasonSource != "missing" && ci.season == s)
                                NxChip(
                                    label = s,
                                    container = if (sel) cs.primary else cs.surfaceVariant,
                                    content = if (sel) cs.surface else cs.onSurface,
                                    modifier = Modifier.padding(end = 5.dp).clip(RoundedCornerShape(8.dp))
                                        .clickable(enabled = !done) { picked[key] = s },
                                )
                            }
                            Spacer(modifier = Modifier.width(6.dp))
                            NxChip(
                                if (opened[key] == true) "✓ Opened" else "📅 Calendar",
                                if (opened[key] == true) cs.tertiaryContainer else cs.secondaryContainer,
                                if (opened[key] == true) cs.onTertiaryContainer else cs.onSecondaryContainer,
                                modifier = Modifier.padding(start = 2.dp, end = 5.dp).clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Uses the picked season, or else the CI's season, and
                                        // always passes the literal category "Bed". Unlike the
                                        // pickers, this chip stays clickable after the row is
                                        // saved.
                                        CalendarOpener.open(
                                            context, ci.invoiceNo, ci.soNumber,
                                            picked[key] ?: ci.season, "Bed",
                                        )
                                        // Set after open returns, so the chip reads as opened even
                                        // when CalendarOpener only showed its toast.
                                        opened[key] = true
                                    },
                            )
                        }
                        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                            for (c in categories) {
                                val sel = finalCat == c
                                NxChip(
                                    label = c,
                                    container = if (sel) cs.primary else cs.surfaceVariant,
                                    content = if (sel) cs.surface else cs.onSurface,
                                    modifier = Modifier.padding(end = 5.dp).clip(RoundedCornerShape(8.dp))
                                        .clickable(enabled = !done) {
                                            // Sets cat and clears typed together, so the chip just
                                            // picked becomes finalCat on recomposition.
                                            cat[key] = c
                                            // Picking a chip overrides anything typed.
                                            typed[key] = ""
                                        },
                                )
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Any non-blank text removes the row's chip pick, so a later blank
                            // text falls back to the CI's current category rather than the old
                            // chip.
                            NxField(
                                value = typed[key].orEmpty(),
                                onValueChange = { typed[key] = it; if (it.isNotBlank()) cat.remove(key) },
                                placeholder = "add to existing / new one",
                                enabled = !done,
                                singleLine = true,
                                modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                            )
                            // "add this category": only lit once the production also has a season.
                            Text(
                                when {
                                    // A category, typed or picked, together with a season makes
                                    // it clickable.
                                    done -> "✓"
                                    // Save order: a saved row shows the check mark and an
                                    // in-flight one shows the ellipsis; after that, a row with no
                                    // category and a ready row both read "add", and only a row
                                    // with a category but no season reads "needs season".
                                    busy[key] == true -> "…"
                                    finalCat.isEmpty() -> "add"
                                    ready -> "add"
                                    else -> "needs season"
                                },
                                style = AppTypo.body, color = cs.surface,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        if (ready && !done) cs.primary
                                        else cs.onSurfaceVariant,
                                    )
                                    .clickable(enabled = !done && busy[key] != true && ready) {
                                        // busy is set before onSave, and the callback clears it,
                                        // so the row cannot be saved twice while a request is
                                        // running.
                                        busy[key] = true
                                        // The season sent is the picked chip, or else the CI's own
                                        // season, which matches the one shown as selected.
                                        onSave(ci, picked[key] ?: ci.season, finalCat) { ok ->
                                            busy[key] = false
                                            // Only an accepted save marks the row; a failed one
                                            // just re-enables the button.
                                            if (ok) saved[key] = true
                                        }
                                    },
                            )
                        }
                        // Only the last path segment of each file is shown.
                        if (ci.files.isNotEmpty()) {
                            Column(modifier = Modifier.padding(start = 4.dp, top = 4.dp)) {
                                for (fn in ci.files) {
                                    Text(
                                        "📄 ${fn.substringAfterLast('/')}",
                                        style = AppTypo.nav, color = cs.onSurfaceVariant,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                    // A divider follows every row, the last one included.
                    HorizontalDivider()
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Spacer(Modifier.weight(1f))
                // Close calls the same onDismiss as tapping outside the dialog.
                Text("Close", style = AppTypo.body, color = cs.surface,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).clip(RoundedCornerShape(10.dp))
                        .background(cs.primary).clickable { onDismiss() })
            }
        }
    }
}

// This part shows the season and category section of the season fix card:
// the distributor and invoice details, the tracking fix button, the saved
// or suggested season line, and the season and category pickers with save.
// Members used here but declared elsewhere in the class:
//   startTrackingFix(opening: SnapshotStateMap<String, Boolean>, key: String, scope: CoroutineScope, context: Context, trackingId: Long)
//   RowScope.fixButtonLabel(opening: SnapshotStateMap<String, Boolean>, key: String)
//   FlowRowScope.seasonChoices(choices: List<String>, season: String, typing: SnapshotStateMap<String, String>, key: String, pickedSeason: SnapshotStateMap<String, String>)
//   typedSeasonChanged(typing: SnapshotStateMap<String, String>, key: String, text: String)
//   applyTypedSeason(text: String, typing: SnapshotStateMap<String, String>, key: String, pickedSeason: SnapshotStateMap<String, String>)
//   FlowRowScope.categoryChoices(categories: List<String>, category: String, key: String, pickedCategory: SnapshotStateMap<String, String>)
//   saveSeason(saving: SnapshotStateMap<String, Boolean>, key: String, onSave: (String, UnassignedCi, String, String) -> Unit, ci: UnassignedCi, season: String, category: String, saved: SnapshotStateMap<String, Boolean>, context: Context)
//   RowScope.saveLabel(saving: SnapshotStateMap<String, Boolean>, key: String, season: String, category: String)
@Composable
private fun ColumnScope.SeasonCardContents(
    ci: UnassignedCi,
    saved: SnapshotStateMap<String, Boolean>,
    key: String,
    season: String,
    category: String,
    scheme: ColorScheme,
    typing: SnapshotStateMap<String, String>,
    saving: SnapshotStateMap<String, Boolean>,
    onSave: (String, UnassignedCi, String, String) -> Unit,
    context: Context,
    opening: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    choices: List<String>,
    pickedSeason: SnapshotStateMap<String, String>,
    categories: List<String>,
    pickedCategory: SnapshotStateMap<String, String>,
) {
    // Lays out one card: a header with the distributor, CI, date, SO and gross, an optional
    // tracking button, then either the saved line or the suggestion, the pickers and the Save
    // button. The season and category shown are the values the caller passes in.
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(ci.distributorName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // Only the first 10 characters of the invoice date are shown, and the date part is
                // dropped when it is null.
                Text(
                    listOfNotNull("CI ${ci.invoiceNo}", ci.invoiceDate?.take(10)).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant,
                )
                Text("SO ${ci.soNumber}", style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
            }
            Text(shortMoney(ci.gross), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }

        // CIs that carry a tracking number get a button that starts a fix from it;
        // it stays disabled while that fix is running.
        ci.trackingId?.let { tid ->
            val fixing = opening[key] == true
            // The opening map, keyed like the other maps, drives both the enabled flag and the
            // label that fixButtonLabel chooses.
            OutlinedButton(
                onClick = { startTrackingFix(opening, key, scope, context, tid) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !fixing,
                shape = RoundedCornerShape(12.dp),
            ) { fixButtonLabel(opening, key) }
        }

        // This part shows existing classification and suggested starting values
        if (saved[key] == true) {
            // After saving, the pickers and the Save button are replaced by this line for the rest
            // of the card's life.
            Text("✓ Saved as $season · $category", color = scheme.primary, fontWeight = FontWeight.SemiBold)
        } else {
            // The suggestion line appears only for a non-blank suggested season; a missing
            // suggested category shows as a dash.
            if (!ci.suggestedSeason.isNullOrBlank()) {
                Text(
                    "Suggested: ${canonicalSeason(ci.suggestedSeason)} · ${ci.suggestedCategory ?: "—"} (from the nearest SO)",
                    style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant,
                )
            }

            Text("Season", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // This is the FlowRowScope overload, which Kotlin tells apart from the
                // list-building seasonChoices by its receiver and parameters.
                seasonChoices(choices, season, typing, key, pickedSeason)
            }
            // The field exists only while typing holds a draft for this key; "Other…" adds the
            // draft, and picking a chip or pressing Use removes it.
            typing[key]?.let { draft ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { typedSeasonChanged(typing, key, it) },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Type a season") },
                        singleLine = true,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Use is enabled only for non-blank text, and the draft it reads is the one
                    // from the last recomposition.
                    TextButton(onClick = { applyTypedSeason(draft, typing, key, pickedSeason) }, enabled = draft.isNotBlank()) { Text("Use") }
                }
            }

            Text("Category", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                categoryChoices(categories, category, key, pickedCategory)
            }

            // Save needs a non-blank season but no category; saveLabel shows a dash when the
            // category is blank.
            Button(
                onClick = { saveSeason(saving, key, onSave, ci, season, category, saved, context) },
                modifier = Modifier.fillMaxWidth(),
                enabled = season.isNotBlank() && saving[key] != true,
                shape = RoundedCornerShape(12.dp),
            ) { saveLabel(saving, key, season, category) }
        }
    }
}

/**
 * Keeps the caller's guess and the CI's canonical suggested season only when they are non-blank
 * and inside the KNOWN_SEASONS window, removing a duplicate when both are the same.
 */
private fun seasonChoiceList(ci: UnassignedCi, guess: String): List<String> {
    // For example, a guess equal to the canonical suggestion gives a one-item list, and a guess
    // outside the window is dropped.
    return listOf(guess, clipSeason(ci)).filter { it.isNotBlank() && it in KNOWN_SEASONS }.distinct()
}

// ── Parts of the fix dialog and the season cards ─────────────────────────────

/** Text styles of the season fix dialog. */
private object AppTypo {
    /**
     * These styles set only size and weight, so colour comes from each call site.
     */
    val sectionTitle = androidx.compose.ui.text.TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    val nav = androidx.compose.ui.text.TextStyle(fontSize = 12.sp)
    val body = androidx.compose.ui.text.TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

/** A small coloured label chip; the caller's modifier adds shape and click. */
@Composable
private fun NxChip(label: String, container: Color, content: Color, modifier: Modifier = Modifier) {
    // background is applied before padding, so the colour fills the padded area and the click area
    // set by the caller's modifier.
    Text(
        label,
        style = AppTypo.nav,
        color = content,
        maxLines = 1,
        modifier = modifier.background(container).padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** A compact text field with a plain-text placeholder. */
@Composable
private fun NxField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
) {
    // The placeholder is wrapped in a Text styled like the chips.
    com.talterel.nexora20.ui.theme.NxCompactField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        singleLine = singleLine,
        placeholder = { Text(placeholder, style = AppTypo.nav) },
    )
}

/** Opens the device calendar on a new event for the production of one CI, to note its season. */
private object CalendarOpener {
    /**
     * Opens a calendar insert screen whose title and description are filled in; no event is saved
     * without the user.
     */
    fun open(context: Context, invoiceNo: String, soNumber: String, season: String, category: String) {
        // FLAG_ACTIVITY_NEW_TASK is needed for startActivity when the context is not an Activity.
        val intent = android.content.Intent(android.content.Intent.ACTION_INSERT)
            .setData(android.provider.CalendarContract.Events.CONTENT_URI)
            .putExtra(android.provider.CalendarContract.Events.TITLE, "Production $season · $category")
            .putExtra(android.provider.CalendarContract.Events.DESCRIPTION, "CI $invoiceNo · SO $soNumber")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to start the activity, such as no app handling the insert, is turned into a
        // short toast instead of a crash.
        runCatching { context.startActivity(intent) }
            .onFailure { Toast.makeText(context, "No calendar app found", Toast.LENGTH_SHORT).show() }
    }
}

/** Opens the CI of a tracked row so its season can be checked; the button waits meanwhile. */
private fun startTrackingFix(
    opening: SnapshotStateMap<String, Boolean>,
    key: String,
    scope: CoroutineScope,
    context: Context,
    trackingId: Long,
) {
    // Setting the flag before launching disables the button at once; this function itself never
    // clears the flag.
    opening[key] = true
    // The coroutine runs in the scope passed in, so it ends when that scope is cancelled.
    scope.launch { openCiFileAndReset(context, trackingId, opening, key) }
}

/**
 * The label follows the same opening flag that enables the button.
 */
@Composable
private fun RowScope.fixButtonLabel(opening: SnapshotStateMap<String, Boolean>, key: String) {
    Text(if (opening[key] == true) "Opening CI…" else "Open CI to check season")
}

/** The season chips of one card plus "Other…", which opens the typed-season field. */
@Composable
private fun FlowRowScope.seasonChoices(
    choices: List<String>,
    season: String,
    typing: SnapshotStateMap<String, String>,
    key: String,
    pickedSeason: SnapshotStateMap<String, String>,
) {
    // Each chip is lit when it equals the season passed in; a tap records the pick and closes any
    // open typed-season field.
    choices.forEach { s ->
        FilterChip(selected = season == s, onClick = { pickedSeason[key] = s; typing.remove(key) }, label = { Text(s) })
    }
    // Tapping "Other…" keeps an existing draft rather than clearing it, and the chip stays lit
    // while the field is open.
    FilterChip(selected = typing.containsKey(key), onClick = { typing[key] = typing[key].orEmpty() }, label = { Text("Other…") })
}

/**
 * Only stores the draft; canonicalisation happens when Use is pressed.
 */
private fun typedSeasonChanged(typing: SnapshotStateMap<String, String>, key: String, text: String) {
    typing[key] = text
}

/** A typed season is used in its canonical form (e.g. "aw 26" → "AW26") and closes the field. */
private fun applyTypedSeason(
    text: String,
    typing: SnapshotStateMap<String, String>,
    key: String,
    pickedSeason: SnapshotStateMap<String, String>,
) {
    // Text that canonicalises to null leaves the existing pick unchanged.
    canonicalSeason(text)?.let { pickedSeason[key] = it }
    // The field closes either way, so a rejected entry is discarded without a message.
    typing.remove(key)
}

@Composable
private fun FlowRowScope.categoryChoices(
    categories: List<String>,
    category: String,
    key: String,
    pickedCategory: SnapshotStateMap<String, String>,
) {
    // Unlike the season chips, there is no free-text entry here; only the listed categories can be
    // picked.
    categories.forEach { c ->
        FilterChip(selected = category == c, onClick = { pickedCategory[key] = c }, label = { Text(c) })
    }
}

/**
 * Runs synchronously. onSave returns nothing, so the card is marked saved and the toast shown as
 * soon as onSave returns, and the saving flag is set and cleared within this one call.
 */
private fun saveSeason(
    saving: SnapshotStateMap<String, Boolean>,
    key: String,
    onSave: (String, UnassignedCi, String, String) -> Unit,
    ci: UnassignedCi,
    season: String,
    category: String,
    saved: SnapshotStateMap<String, Boolean>,
    context: Context,
) {
    // saving returns to false before this function ends, so the Saving… label does not appear for
    // the duration of this call.
    saving[key] = true
    onSave(key, ci, season, category)
    saved[key] = true
    saving[key] = false
    Toast.makeText(context, "Saved $season · $category", Toast.LENGTH_SHORT).show()
}

/**
 * A blank category is shown as a dash, so the label never ends in an empty part.
 */
@Composable
private fun RowScope.saveLabel(saving: SnapshotStateMap<String, Boolean>, key: String, season: String, category: String) {
    Text(if (saving[key] == true) "Saving…" else "Save $season · ${category.ifBlank { "—" }}")
}

/** The season the server read off the CI itself, canonical; blank when none. */
private fun clipSeason(ci: UnassignedCi): String = canonicalSeason(ci.suggestedSeason).orEmpty()

/** Season codes around this year: SS and AW from two years back to two years ahead. */
private val KNOWN_SEASONS: List<String> = run {
    // Computed once, when this file's top-level properties are initialised, and kept for the life
    // of the process. It gives SS then AW for each of the five two-digit years from yy-2 to yy+2,
    // ten codes in all, in year order.
    val yy = java.time.LocalDate.now().year % 100
    (yy - 2..yy + 2).flatMap { listOf("SS%02d".format(it), "AW%02d".format(it)) }
}
