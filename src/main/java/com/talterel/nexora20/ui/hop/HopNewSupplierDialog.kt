package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.theme.NxOutlinedField
import com.talterel.nexora20.ui.theme.NxPrimaryButton
import com.talterel.nexora20.ui.theme.NxSecondaryButton
import com.talterel.nexora20.ui.util.AlertDialog
import kotlinx.coroutines.launch

// The pattern is 2 digits, 5 letters, 4 digits, 1 letter, 1 digit 1-9 or letter, a literal Z,
// then 1 digit or letter: 15 characters in all.
internal val GSTIN_RE = Regex("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]$")

/**
 * Shown when a scanned bill names a supplier that isn't in the books yet: the user checks or
 * corrects the details read from the bill and saves the supplier before the bill is filled.
 *
 * "Skip" closes the dialog without saving. "Save anyway" appears once the backend asks for
 * confirmation ([HopConfirmNeeded]); the next save then sends `force_save`.
 */
@Composable
fun HopNewSupplierDialog(
        nv: JsonObject,
        onSaved: (JsonElement) -> Unit,
        onSkip: () -> Unit,
) {
    // Missing keys and JSON nulls both become "", so every field starts as a plain string.
    fun s(key: String) = nv.get(key).let { if (it == null || it.isJsonNull) "" else it.asString }
    // remember has no key, so these fields take the values of nv only on first composition; a
    // later nv does not reset what the user typed.
    var name by remember { mutableStateOf(s("company")) }
    var gstno by remember { mutableStateOf(s("gst_no")) }
    var mobile by remember { mutableStateOf(s("mobile")) }
    var email by remember { mutableStateOf(s("email")) }
    var address by remember { mutableStateOf(s("address")) }
    var city by remember { mutableStateOf(s("city")) }
    var state by remember { mutableStateOf(s("state")) }
    var pincode by remember { mutableStateOf(s("pincode")) }
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var forceSave by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A blank GSTIN is never flagged. An invalid one is only flagged, and saving stays allowed.
    val invalidGstin = gstno.isNotBlank() && !GSTIN_RE.matches(gstno)

    // Dismissal is ignored while a save is running, so onSkip and onSaved cannot both fire for one
    // dialog.
    AlertDialog(
        onDismissRequest = { if (!saving) onSkip() },
        confirmButton = {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NxSecondaryButton("Skip", onClick = onSkip, enabled = !saving, modifier = Modifier.weight(1f))
                // The button is disabled for a blank name, and onClick checks the name again
                // before saving.
                NxPrimaryButton(
                    if (saving) "Saving…" else if (forceSave) "Save anyway" else "Save supplier",
                    onClick = {
                        if (name.isBlank()) { err = "Enter the supplier's name"; return@NxPrimaryButton }
                        saving = true; err = null
                        scope.launch {
                            val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()
                            val fullAddr = buildString {
                                append(address.trim())
                                // The PIN is added only when it has all 6 digits and the address
                                // does not already contain it. "12 Main Rd" with "400001" gives
                                // "12 Main Rd - 400001"; an empty address gives "400001" alone.
                                if (pincode.length == 6 && !address.contains(pincode)) {
                                    append(if (isEmpty()) "" else " - ").append(pincode)
                                }
                            }
                            // Every failure, including HopConfirmNeeded, lands in onFailure, and
                            // its message is shown under the fields.
                            runCatching {
                                hopPostJson(
                                    tok,
                                    "/api/v1/hop/vendors",
                                    JsonObject().apply {
                                        addProperty("company", name.trim())
                                        addProperty("from_txn_form", true)
                                        if (gstno.isNotBlank()) addProperty("gst_no", gstno.trim())
                                        // An invalid GSTIN is still sent as gst_no, but the
                                        // supplier is then typed as unregistered.
                                        addProperty("gst_type", if (gstno.isNotBlank() && !invalidGstin) "Registered Business - Regular" else "Unregistered/Consumer")
                                        if (mobile.isNotBlank()) addProperty("mobile", mobile)
                                        if (email.isNotBlank()) addProperty("email", email.trim())
                                        if (fullAddr.isNotBlank()) addProperty("address", fullAddr)
                                        if (city.isNotBlank()) addProperty("city", city.trim())
                                        if (state.isNotBlank()) addProperty("state", state.trim())
                                        // forceSave is never cleared, so every later attempt from
                                        // this dialog also sends force_save.
                                        if (forceSave) addProperty("force_save", true)
                                    },
                                )
                            }.fold(
                                onSuccess = { onSaved(it) },
                                onFailure = {
                                    err = it.message
                                    if (it is HopConfirmNeeded) forceSave = true
                                },
                            )
                            // This runs after both outcomes, so the button is enabled again after
                            // a failure.
                            saving = false
                        }
                    },
                    enabled = !saving && name.isNotBlank(),
                    modifier = Modifier.weight(1f),
                )
            }
        },
        modifier = Modifier.fillMaxWidth(0.94f),
        title = { Text("New supplier — not in your books") },
        text = {
            Column(
                modifier =
                    Modifier.heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState())
                        .imePadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "✨ This supplier is not in your books. AI read these details from the bill — check or correct them, then save. The bill is filled after that.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                NxOutlinedField(
                    value = name,
                    onValueChange = { name = it },
                    label = "Supplier name *",
                    modifier = Modifier.fillMaxWidth(),
                )
                NxOutlinedField(
                    value = gstno,
                    onValueChange = { gstno = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(15) },
                    label = "GSTIN",
                    modifier = Modifier.fillMaxWidth(),
                    errorText = if (invalidGstin) "Check the GSTIN (15 letters / digits)" else null,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                NxOutlinedField(
                    value = mobile,
                    onValueChange = { mobile = it.filter { c -> c.isDigit() }.take(10) },
                    label = "Mobile",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                NxOutlinedField(
                    value = email,
                    onValueChange = { email = it.trim() },
                    label = "Email",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                NxOutlinedField(
                    value = address,
                    onValueChange = { address = it },
                    label = "Address",
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NxOutlinedField(value = city, onValueChange = { city = it }, label = "City", modifier = Modifier.weight(1f))
                    NxOutlinedField(
                        value = pincode,
                        onValueChange = { pincode = it.filter { c -> c.isDigit() }.take(6) },
                        label = "PIN code",
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                NxOutlinedField(
                    value = state, onValueChange = { state = it }, label = "State",
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = if (gstno.length >= 2) "From the GSTIN" else null,
                )
                err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}
