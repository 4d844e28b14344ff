package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.data.local.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The whole string must be AW or SS followed by exactly two digits. Group 2 holds the digits.
 */
private val SEASON_CODE = Regex("^(AW|SS)(\\d{2})$")

/** Do-nothing handler. */
internal fun seasonBarDismissNoop() {}

private fun selectedSeason(selected: State<String?>): String? = selected.value
private fun setSeasons(seasons: MutableState<List<SeasonInfo>>, list: List<SeasonInfo>) { seasons.value = list }
private fun seasonsValue(seasons: MutableState<List<SeasonInfo>>): List<SeasonInfo> = seasons.value
private fun unassignedValue(unassigned: MutableState<List<UnassignedCi>>): List<UnassignedCi> = unassigned.value
private fun setUnassigned(unassigned: MutableState<List<UnassignedCi>>, list: List<UnassignedCi>) { unassigned.value = list }
private fun showFixValue(showFix: MutableState<Boolean>): Boolean = showFix.value
private fun setShowFix(showFix: MutableState<Boolean>, z: Boolean) { showFix.value = z }
private fun reloadKeyValue(reloadKey: MutableState<Int>): Int = reloadKey.value
private fun setReloadKey(reloadKey: MutableState<Int>, i: Int) { reloadKey.value = i }

private fun seasonBarSelectNone(context: Context) { SeasonSelection.select(context, null) }
private fun seasonBarSelectSeason(context: Context, s: SeasonInfo) { SeasonSelection.select(context, s.season) }
@Composable private fun seasonBarLabelText(label: String) { Text(text = label) }
private fun seasonBarOpenFix(showFix: MutableState<Boolean>) { setShowFix(showFix, true) }
@Composable private fun seasonBarCountText(unassigned: MutableState<List<UnassignedCi>>) { Text(text = "${unassignedValue(unassigned).size} CI without season") }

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
    // The save runs in the caller's scope, and done is handed on to it, so the result arrives
    // later. If that scope is cancelled, the launched work is cancelled with it.
    scope.launch { seasonBarAssign(token, ci, season, category, done, onAssigned, reloadKey) }
}

private fun seasonBarCloseFix(showFix: MutableState<Boolean>) { setShowFix(showFix, false) }

/** The seasons offered for manual picking: every known season plus the suggested one
 *  (when it canonicalises), each with its neighbours
 *  (AW25 → SS25, SS26, AW24; SS25 → AW25, AW24, SS24). */
private fun seasonChoices(known: List<String>, suggested: String?): List<String> {
    // The LinkedHashSet drops duplicates when neighbours of different seasons overlap. For AW25
    // and SS25, both add AW24, and it is kept once.
    val all = LinkedHashSet<String>()
    for (o in (known + listOfNotNull(suggested))) {
        val c = canonicalSeason(o) ?: continue
        all += c
        // A canonical value that does not fit the two-letter, two-digit shape is still offered,
        // but it gets no neighbours.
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
    // Example of the order: {AW24, SS25, AW25, SS26} sorts to SS26, AW25, SS25, AW24. Higher
    // numbers come first, and on the same number AW comes before SS, because true sorts above
    // false under thenByDescending.
    return all.sortedWith(Comparator<String> { a, b ->
        // Highest season number first; on equal numbers AW before SS, then by name.
        compareValues(seasonNumber(b), seasonNumber(a))
    }.thenByDescending { it.startsWith("AW") }.thenBy { it })
}

/**
 * Any string that does not match SEASON_CODE gets -1, so it sorts after every valid code.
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
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cs = MaterialTheme.colorScheme
    // These are the fixed chip choices. A typed category may be any other text.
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
    // The key "invoiceNo|soNumber" ties a row to its entries in every per-row map. Rows sharing
    // both values share their state. The count lives only while this dialog stays composed.
    val left = items.count { saved["${it.invoiceNo}|${it.soNumber}"] != true }
    // Turning off the platform default width lets fillMaxWidth(0.88f) size the dialog.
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
            // The weight makes the list take whatever height is left, so the Close row below
            // always stays on screen.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                items(items) { ci ->
                    val currentCat = ci.category
                    val key = "${ci.invoiceNo}|${ci.soNumber}"
                    val done = saved[key] == true
                    val typedCat = typed[key].orEmpty().trim()
                    // The category marking writes: what the user typed wins, else the list.
                    val finalCat = typedCat.ifEmpty { cat[key] ?: currentCat }
                    // A row is ready when it has a category and either a picked season or one
                    // whose source is neither blank nor "missing".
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
                            if (ci.seasonSource.isNotBlank() && ci.seasonSource != "missing") {
                                Text(
                                    if (ci.seasonSource == "calendar") "📅 ${ci.season}" else "mail: ${ci.season}",
                                    style = AppTypo.nav,
                                    color = if (ci.seasonSource == "calendar") cs.tertiary else cs.onSurfaceVariant,
                                )
                            }
                        }
                        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                            for (s in seasonChoices(seasons, ci.season)) {
                                // Until the user picks a chip, the row's own season shows as
                                // selected, unless its source is "missing".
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
                                        // The calendar can be opened even after the row is saved,
                                        // since this clickable has no enabled flag.
                                        CalendarOpener.open(
                                            context, ci.invoiceNo, ci.soNumber,
                                            picked[key] ?: ci.season, "Bed",
                                        )
                                        // This only changes the chip's label. It plays no part in
                                        // whether the row is ready.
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
                                            cat[key] = c
                                            // Picking a chip overrides anything typed.
                                            typed[key] = ""
                                        },
                                )
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Typing non-blank text also drops the chip pick. Clearing the field
                            // again falls back to ci.category, not to the chip chosen earlier.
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
                                    // With nothing typed the label reads "add", but the button
                                    // stays grey and disabled. Only a typed category together with
                                    // a season makes it clickable.
                                    done -> "✓"
                                    busy[key] == true -> "…"
                                    typedCat.isEmpty() -> "add"
                                    ready -> "add"
                                    else -> "needs season"
                                },
                                style = AppTypo.body, color = cs.surface,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        if (ready && !done && typedCat.isNotEmpty()) cs.primary
                                        else cs.onSurfaceVariant,
                                    )
                                    .clickable(enabled = !done && busy[key] != true && typedCat.isNotEmpty() && ready) {
                                        // Busy is set before onSave so a second tap is ignored
                                        // until the callback returns. Saved is set only on
                                        // success, so a failed save leaves the row editable for a
                                        // retry.
                                        busy[key] = true
                                        // With no chip picked, ci.season is sent. The ready check
                                        // allows that only when seasonSource names a real source.
                                        onSave(ci, picked[key] ?: ci.season, finalCat) { ok ->
                                            busy[key] = false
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
                    HorizontalDivider()
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Spacer(Modifier.weight(1f))
                Text("Close", style = AppTypo.body, color = cs.surface,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).clip(RoundedCornerShape(10.dp))
                        .background(cs.primary).clickable { onDismiss() })
            }
        }
    }
}
