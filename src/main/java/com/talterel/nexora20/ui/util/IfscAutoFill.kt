package com.talterel.nexora20.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Uppercase an IFSC, keep only letters and digits, and cap it at 11 characters. */
fun cleanIfsc(raw: String): String = raw.uppercase().filter { it.isLetterOrDigit() }.take(11)

/**
 * Looks up an 11-character IFSC through the backend; on success reports the bank details via
 * [onFound]. Shows a soft status line while looking up and with the result.
 */
@Composable
fun IfscAutoFill(ifsc: String, onFound: (IfscInfo) -> Unit) {
    val context = LocalContext.current
    var status by remember { mutableStateOf("") }
    var state by remember { mutableStateOf(NxNoteKind.WORKING) }
    var lastLooked by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    val ifscClean = cleanIfsc(ifsc)

    // A new cleaned value cancels the running effect, so the 400 ms delay below works as a
    // debounce and only the latest input is looked up.
    LaunchedEffect(ifscClean) {
        if (ifscClean != lastLooked) { status = ""; state = NxNoteKind.WORKING }
        // Editing away and back to the last looked-up code keeps its result without another
        // request.
        if (ifscClean.length != 11 || ifscClean == lastLooked) return@LaunchedEffect
        if (!ifscClean.matches(Regex("[A-Z]{4}0[A-Z0-9]{6}"))) {
            status = "IFSC looks wrong — 4 letters, 0, then 6 letters / digits."; state = NxNoteKind.WARN; return@LaunchedEffect
        }
        delay(400) // wait for the user to pause typing before looking up
        val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return@LaunchedEffect
        working = true
        runCatching { HopJsonApi.get(token, "/api/v1/masters/ifsc-lookup?ifsc=$ifscClean").asJsonObject }.onSuccess { d ->
            lastLooked = ifscClean
            // A missing or null "ok" counts as not found.
            val ok = d.get("ok")?.takeIf { !it.isJsonNull }?.asBoolean == true
            if (ok) {
                val info = IfscInfo(jsonString(d, "bank_name"), jsonString(d, "branch"), jsonString(d, "address"), jsonString(d, "branch_with_address"))
                status = "${info.bankName} — ${info.branch}"; state = NxNoteKind.DONE
                onFound(info)
            } else {
                status = jsonString(d, "message").ifBlank { "Couldn't find this IFSC — please type the bank details." }; state = NxNoteKind.WARN
            }
        }.onFailure { if (it !is CancellationException) { status = "Couldn't fetch the IFSC now — please type the bank details."; state = NxNoteKind.WARN } }
        working = false
    }

    when {
        working -> NxSoftNote("Looking up IFSC…", NxNoteKind.WORKING)
        status.isNotBlank() -> NxSoftNote(status, state)
    }
}

/**
 * Missing, null, object or array values become "", never null.
 */
private fun jsonString(d: JsonObject, k: String): String = d.get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString ?: ""
