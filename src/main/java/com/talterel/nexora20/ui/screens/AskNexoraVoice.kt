package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Spoken as the sample so the exact voice can be heard. */
private const val VOICE_SAMPLE_TEXT =
    "Namaste! Main Nexora hoon. Meghna Metals ke saat SO abhi bill hone baaki hain, " +
    "lagbhag saadhe baarah lakh rupaye ke."

/**
 * Each login keeps its own Ask Nexora voice. A login that deliberately picked a
 * voice while offline uploads that choice as soon as the server is reachable;
 * an already-synced cache is refreshed from the server statelessly.
 */
private fun settleVoice(
    context: Context,
    list: NexoraVoiceApi.VoiceList,
): String? {
    // A choice made on this phone but not yet uploaded always wins. A plain local cache is used
    // only when the server reports no saved voice, so a synced cache never overrides the account.
    val pending = NexoraVoiceApi.unsyncedVoice(context)
        ?: NexoraVoiceApi.localVoice(context)?.takeIf { !list.saved }
    // The pending id is applied only if the server still offers it. Otherwise the server's
    // selection is used, which may be null when nothing is saved.
    if (pending != null && list.voices.any { it.id == pending }) {
        NexoraVoiceApi.remember(context, pending)
        return pending
    }
    // Records the server's saved voice locally as already synced, so it is not uploaded again
    // later.
    if (list.saved) NexoraVoiceApi.markSynced(context, list.selected)
    return list.selected
}

/** Split answer text into ≤2 chunks at a natural boundary for the voice. */
fun splitForVoice(text: String): List<String> {
    // Removes "**" so bold markers are not read aloud.
    val t = text.replace("**", "").trim()
    // Short answers stay as one chunk. Empty text gives one empty string here, not an empty list.
    if (t.length <= 100) return listOf(t)
    // prefer a clause end between 25 and 110 chars
    val cut =
        Regex("""[.!?:।]\s""").findAll(t).map { it.range.last }
            .firstOrNull { it in 25..110 }
            ?: run {
                // Falls back to the last comma between 30 and 90, then the last space after index
                // 30 at or before 90, then a hard cut at 90. A hard cut is in range because the
                // text is over 100 chars.
                val comma =
                    Regex(""",\s""").findAll(t).map { it.range.last }
                        .filter { it in 30..90 }.lastOrNull()
                comma ?: t.lastIndexOf(' ', 90).takeIf { it > 30 } ?: 90
            }
    // never strand a number/unit at the start of part 2 ("lakh rupaye" alone)
    val safeCut =
        if (Regex("""^\s*(lakh|lac|crore|cr|thousand|hazaar|rupaye|rupees|%)""", RegexOption.IGNORE_CASE)
                .containsMatchIn(t.substring(cut))
        ) t.lastIndexOf(' ', cut - 1).takeIf { it > 20 } ?: cut
        else cut
    // Each cut index points at the whitespace after the punctuation, so trimming drops it from
    // both parts. For example, ". " at 40..41 gives a cut of 41.
    val a = t.substring(0, safeCut).trim()
    val b = t.substring(safeCut).trim()
    // Blank parts are dropped, so the result has one or two chunks.
    return listOfNotNull(a.ifBlank { null }, b.ifBlank { null })
}

/** Settings pane: pick which voice reads the answers out loud. */
@Composable
fun BdSettingsAskNexoraVoicePane() {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()

    val voices = remember { mutableStateOf<List<NexoraVoiceOption>>(emptyList()) }
    val selected = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val playingId = remember { mutableStateOf<String?>(null) }
    val busyId = remember { mutableStateOf<String?>(null) }

    // one-time load
    LaunchedEffect(Unit) {
        // Loading ends whether or not the fetch succeeded. A null list means failure, while an
        // empty list shows no cards.
        val list = NexoraVoiceApi.voices(context)
        loading.value = false
        if (list != null) {
            voices.value = list.voices
            selected.value = settleVoice(context, list)
        } else {
            message.value = "Could not load voices. Check the internet and try again."
        }
    }
    // stop anything still playing when leaving the page
    DisposableEffect(Unit) { onDispose { NexoraVoicePlayer.stop() } }

    // on-demand sample: fetch the audio for the voice and play it.
    // Tapping the playing voice stops it.
    fun playSample(id: String) {
        // Tapping the voice that is playing stops it instead of fetching it again.
        if (playingId.value == id) {
            NexoraVoicePlayer.stop()
            playingId.value = null
            return
        }
        // While the audio is fetched, this voice shows a spinner instead of its play button.
        busyId.value = id
        scope.launch {
            val bytes = NexoraVoiceApi.audio(context, VOICE_SAMPLE_TEXT, id)
            busyId.value = null
            if (bytes == null) {
                message.value = "Sample could not play right now."
            } else if (NexoraVoicePlayer.play(context, bytes) { playingId.value = null }) {
                playingId.value = id
            }
        }
    }

    fun choose(id: String) {
        selected.value = id
        message.value = "Saved. Ask Nexora will answer in this voice."
        // The success message is shown at once and replaced only if the upload fails.
        NexoraVoiceApi.remember(context, id) { ok ->
            if (!ok) {
                message.value = "Saved on this phone. Will sync to your account when online."
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp), // the settings page around it scrolls
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Ask Nexora voice", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "Pick the voice Ask Nexora speaks in. Each login keeps its own choice. " +
                "Tap ▶ to hear it.",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurface.copy(alpha = 0.7f),
        )
        message.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = scheme.primary)
        }
        if (loading.value) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
        voices.value.forEach { v ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { choose(v.id) },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (selected.value == v.id) scheme.primary.copy(alpha = 0.12f)
                    else scheme.surface,
                ),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = selected.value == v.id, onClick = { choose(v.id) })
                    Text(
                        v.label,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (busyId.value == v.id) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        IconButton(onClick = { playSample(v.id) }) {
                            Icon(
                                if (playingId.value == v.id) Icons.Default.Stop else Icons.Default.PlayArrow,
                                contentDescription = if (playingId.value == v.id) "Stop sample" else "Play sample",
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Retry appears after a failed load and also after a load that returned no voices. It
        // repeats the same steps as the first load.
        if (!loading.value && voices.value.isEmpty()) {
            OutlinedButton(onClick = {
                loading.value = true
                message.value = null
                scope.launch {
                    val list = NexoraVoiceApi.voices(context)
                    loading.value = false
                    if (list != null) {
                        voices.value = list.voices
                        selected.value = settleVoice(context, list)
                    } else {
                        message.value = "Could not load voices. Check the internet and try again."
                    }
                }
            }) { Text("Retry") }
        }
        Text(
            "Without internet, the phone's own voice is used.",
            style = MaterialTheme.typography.labelSmall,
            color = scheme.onSurface.copy(alpha = 0.5f),
        )
    }
}
