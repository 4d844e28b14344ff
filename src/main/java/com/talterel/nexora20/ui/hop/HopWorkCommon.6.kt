package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

private val WK_LINE = Color(0xFFE2E8F0)

// Send button of the ask window: collects the note, the typed field values and the
// key-specific extras into one request body and hands it to onSend.
@Composable
private fun AskWindowConfirm(
    fields: List<JsonObject>,
    a: JsonObject,
    key: String,
    onSend: (Map<String, Any?>) -> Unit,
    ready: Boolean,
    text: MutableState<String>,
    vals: SnapshotStateMap<String, String>,
    mins: MutableState<Int>,
    person: MutableState<Long?>,
    linesOf: (SnapshotStateMap<String, String>, String) -> List<Map<String, Any?>>
) {
    // Only these four are keys. Text, values, minutes and person are state holders that are read
    // at click time, so typing does not rebuild the lambda.
    val onClick = remember(fields, a, key, onSend) {
        {
            val b = LinkedHashMap<String, Any?>()
            if (text.value.isNotBlank()) {
                // Blank text sends neither key. Otherwise the same trimmed text goes out as both
                // reason and note.
                b["reason"] = text.value.trim()
                b["note"] = text.value.trim()
            }
            val f = LinkedHashMap<String, Any?>()
            for (field in fields) {
                val k = field.ws("key")
                val v = (vals[k] ?: "").trim()
                // Values that fail to parse are dropped and the key is left out. Ids split on
                // commas or spaces, and an empty list is omitted. A bool is sent only if its key
                // exists, and anything but "true" counts as false.
                when (field.ws("type")) {
                    // id pickers hold a single numeric id
                    "enquiry", "person", "vendor", "order" -> v.toLongOrNull()?.let { f[k] = it }
                    "ids" -> v.split(',', ' ')
                        .mapNotNull { it.trim().toLongOrNull() }
                        .takeIf { it.isNotEmpty() }
                        ?.let { f[k] = it }
                    "num" -> v.toDoubleOrNull()?.let { f[k] = it }
                    "bool" -> if (vals[k] != null) f[k] = (vals[k] == "true")
                    "lines" -> linesOf(vals, k).takeIf { it.isNotEmpty() }?.let { f[k] = it }
                    else -> if (v.isNotEmpty()) f[k] = v
                }
            }
            // With a wrap key, the fields go out as a one-element list under it. Without one, they
            // merge at top level and can overwrite reason or note.
            val wrap = a.ws("wrap")
            if (wrap.isNotBlank()) {
                b[wrap] = listOf(f)
            } else {
                b.putAll(f)
            }
            // These extras are written after the fields, so they replace any field of the same
            // name.
            when (key) {
                "assign" -> if (fields.isEmpty()) b["user_id"] = person.value
                "snooze" -> if (mins.value == -1) {
                    // -1 means "until tomorrow 10:00 India time", sent as UTC
                    val ist = ZoneId.of("Asia/Kolkata")
                    // 10:00 in Asia/Kolkata (UTC+5:30) is 04:30 UTC, so the string ends in
                    // "T04:30Z".
                    b["until"] = LocalDate.now(ist).plusDays(1).atTime(10, 0).atZone(ist)
                        .withZoneSameInstant(ZoneOffset.UTC).toOffsetDateTime().toString()
                } else {
                    b["minutes"] = mins.value
                }
                "delegate" -> b["to"] = person.value
            }
            onSend(b)
        }
    }
    Button(onClick = onClick, enabled = ready) {
        Text(a.ws("label"))
    }
}

@Composable
private fun AskWindowDismiss(onClose: () -> Unit) {
    TextButton(onClick = onClose) {
        Text("Cancel")
    }
}

@Composable
fun WkCard(
    modifier: Modifier = Modifier,
    border: Color = WK_LINE,
    content: @Composable () -> Unit
) {
    Surface(shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, border), modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}
