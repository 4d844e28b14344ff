package com.talterel.nexora20.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.util.rememberCameraCapture
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.util.VisitingCardScanStage
import java.io.File
import kotlinx.coroutines.launch

/**
 * Scan a visiting card. The user photographs the **front** first, then is asked whether to also
 * photograph the **back**. The extracted details are shown in an editable dialog so the
 * user can correct anything before confirming; confirming hands the fields to [onUseDetails].
 *
 * Merging the front + back result favours, per field, the front's non-blank value and falls back
 * to the back's.
 */
@Composable
fun VisitingCardScanButton(
    viewModel: AuthViewModel,
    onUseDetails: (VisitingCardFields) -> Unit,
    contentDescription: String = "Scan visiting card"
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isScanning by viewModel.isScanningCard.collectAsState()
    val scanStage by viewModel.scanCardStage.collectAsState()

    // Capture state: the file currently being photographed (front or back), the card side being
    // captured (0 = front, 1 = back), and the front side's result and note.
    var pendingFile by remember { mutableStateOf<File?>(null) }
    var captureStage by remember { mutableStateOf(0) }
    var frontFields by remember { mutableStateOf<VisitingCardFields?>(null) }
    var frontNote by remember { mutableStateOf<String?>(null) }

    // After the front photo: ask whether to also scan the back.
    var askBackSide by remember { mutableStateOf(false) }

    // Editable review dialog.
    var showReview by remember { mutableStateOf(false) }
    var reviewFields by remember { mutableStateOf<VisitingCardFields?>(null) }
    var reviewNote by remember { mutableStateOf<String?>(null) }

    // Reused for a cancelled back photo, a skipped back side, and an outside tap on the prompt.
    // The front note is shown without the review hint.
    fun finishWithFrontOnly() {
        reviewFields = frontFields
        reviewNote = frontNote
        showReview = true
    }

    val cameraLauncher: (Uri) -> Unit = rememberCameraCapture { success ->
        val file = pendingFile
        // A cancelled or failed front photo shows nothing and leaves the session idle. Only on the
        // back side does a cancel fall through to the front-only review.
        if (success && file != null && file.exists()) {
            scope.launch {
                // captureStage is read when the scan finishes, not when it started. This is
                // correct because startCapture sets it before the camera opens, and a new capture
                // cannot begin while the scanning overlay blocks the screen.
                viewModel.scanVisitingDocumentFile(file).fold(
                    onSuccess = { outcome ->
                        if (captureStage == 0) {
                            // Front done.
                            frontFields = outcome.fields
                            frontNote = outcome.note
                            askBackSide = true
                        } else {
                            // Back done — merge with the front.
                            val merged = mergeCardFields(frontFields, outcome.fields)
                            reviewFields = merged
                            val notes = listOfNotNull(
                                frontNote,
                                outcome.note,
                                "Review and edit any details, then confirm."
                            )
                            // This joins whichever notes exist plus the fixed hint. For example, a
                            // front note "Partial" and no back note give "Partial  •  Review and
                            // edit any details, then confirm." The front-only path shows the front
                            // note alone, without this hint.
                            reviewNote = notes.joinToString("  •  ")
                            // The front result is cleared once merged, so a later session cannot
                            // merge against a stale front.
                            frontFields = null
                            showReview = true
                        }
                    },
                    onFailure = {
                        if (captureStage == 1) {
                            // Back failed — fall back to the front-only details.
                            reviewFields = frontFields
                            reviewNote = frontNote
                            showReview = true
                        }
                    }
                )
            }
        } else if (captureStage == 1) {
            // Back photo cancelled — still show the front-only details for review.
            finishWithFrontOnly()
        }
    }

    fun startCapture(stage: Int) {
        captureStage = stage
        // mkdirs is a no-op when the folder already exists. The folder sits under internal
        // storage, so the camera app reaches the file only through the FileProvider URI.
        val dir = File(context.filesDir, "nexora-docs").apply { mkdirs() }
        val side = if (stage == 0) "front" else "back"
        // The millisecond timestamp keeps front and back files of one session, and files from
        // separate sessions, from overwriting each other.
        val file = File(dir, "card_${side}_${System.currentTimeMillis()}.jpg")
        pendingFile = file
        // The authority must match the FileProvider entry declared for this package, otherwise
        // getUriForFile throws.
        cameraLauncher(
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        )
    }

    // Starting a new scan always resets the front result, so an abandoned earlier session cannot
    // leak into this merge.
    IconButton(onClick = {
        // Fresh scan session — reset the merge state.
        frontFields = null
        frontNote = null
        startCapture(0)
    }) {
        Icon(Icons.Default.CameraAlt, contentDescription = contentDescription)
    }

    // In-progress overlay.
    if (isScanning) {
        // This relies on captureStage still holding the side currently being scanned.
        val side = if (captureStage == 0) "front side" else "back side"
        val (title, body) = when (scanStage) {
            VisitingCardScanStage.LOCAL -> "Reading on your phone…" to "Scanning $side locally (1–2 sec)."
            VisitingCardScanStage.CLOUD -> "Checking with AI…" to "Phone read was partial — AI is refining $side."
            else -> "Reading $side…" to "This can take a few seconds."
        }
        // The empty dismiss handler and confirm button make this overlay impossible to close while
        // a scan runs.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(title) },
            text = {
                Column {
                    CircularProgressIndicator(Modifier.height(32.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(body, style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }

    // "Scan the back side too?" prompt.
    if (askBackSide && !isScanning) {
        // Shown only after scanning stops, so it never stacks on the progress overlay.
        AlertDialog(
            onDismissRequest = {
                // Treat an outside-tap as "skip the back".
                askBackSide = false
                finishWithFrontOnly()
            },
            confirmButton = {
                Button(onClick = {
                    askBackSide = false
                    startCapture(1)
                }) { Text("Scan back side") }
            },
            dismissButton = {
                TextButton(onClick = {
                    askBackSide = false
                    finishWithFrontOnly()
                }) { Text("Not now") }
            },
            title = { Text("Scan the card's back side too?") },
            text = { Text("Some details (e.g. website, PAN, customer type) are often printed on the back of the card.") }
        )
    }

    // Editable details review.
    if (showReview && !isScanning) {
        // Discarding and confirming both clear the front and review fields, so the next scan
        // starts empty.
        VisitingCardReviewDialog(
            fields = reviewFields,
            note = reviewNote,
            onDismiss = {
                showReview = false
                frontFields = null
                reviewFields = null
            },
            onConfirm = { edited ->
                showReview = false
                frontFields = null
                reviewFields = null
                onUseDetails(edited)
            }
        )
    }
}

/**
 * Merge two sides of a card. Per field, take the non-blank value from the front first, then fall
 * back to the back. Returns null only if both sides are null.
 */
internal fun mergeCardFields(front: VisitingCardFields?, back: VisitingCardFields?): VisitingCardFields? {
    // With one side missing, the other is returned as is, without the per-field trimming below.
    if (front == null) return back
    if (back == null) return front
    // Each side is trimmed before the blank check. For example, front "  " and back " X " give
    // "X", and front " Y " wins as "Y".
    fun pick(a: String?, b: String?): String? =
        a?.trim()?.takeIf { it.isNotBlank() } ?: b?.trim()?.takeIf { it.isNotBlank() }
    // Unlike the other fields, remarks from both sides are kept and joined. For example, "A" and "
    // B " become "A | B", one blank side leaves just the other, and two blank sides give null.
    return VisitingCardFields(
        company = pick(front.company, back.company),
        contactPerson = pick(front.contactPerson, back.contactPerson),
        designation = pick(front.designation, back.designation),
        mobile = pick(front.mobile, back.mobile),
        email = pick(front.email, back.email),
        website = pick(front.website, back.website),
        address = pick(front.address, back.address),
        city = pick(front.city, back.city),
        gstNo = pick(front.gstNo, back.gstNo),
        pan = pick(front.pan, back.pan),
        customerType = pick(front.customerType, back.customerType),
        remarks = listOfNotNull(front.remarks?.trim()?.takeIf { it.isNotBlank() }, back.remarks?.trim()?.takeIf { it.isNotBlank() })
            .joinToString(" | ").takeIf { it.isNotBlank() }
    )
}

@Composable
private fun VisitingCardReviewDialog(
    fields: VisitingCardFields?,
    note: String?,
    onDismiss: () -> Unit,
    onConfirm: (VisitingCardFields) -> Unit
) {
    // State is keyed on the fields instance, so each new review result re-seeds the text boxes and
    // edits from an earlier session are dropped.
    var company by remember(fields) { mutableStateOf(fields?.company ?: "") }
    var contactPerson by remember(fields) { mutableStateOf(fields?.contactPerson ?: "") }
    var mobile by remember(fields) { mutableStateOf(fields?.mobile ?: "") }
    var email by remember(fields) { mutableStateOf(fields?.email ?: "") }
    var address by remember(fields) { mutableStateOf(fields?.address ?: "") }
    var city by remember(fields) { mutableStateOf(fields?.city ?: "") }
    var gstNo by remember(fields) { mutableStateOf(fields?.gstNo ?: "") }

    // The confirmed value is the read fields with the seven edited ones put in, each trimmed. Adding
    // an editable field needs both new state above and a new argument here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onConfirm(
                        (fields ?: VisitingCardFields()).copy(
                            company = company.trim(),
                            contactPerson = contactPerson.trim(),
                            mobile = mobile.trim(),
                            email = email.trim(),
                            address = address.trim(),
                            city = city.trim(),
                            gstNo = gstNo.trim()
                        )
                    )
                },
                enabled = company.isNotBlank() || contactPerson.isNotBlank()
            ) { Text("Use these details") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Discard") } },
        title = { Text("Review details") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (!note.isNullOrBlank()) {
                    Text(
                        note,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 10.dp)
                    )
                }
                OutlinedTextField(company, { company = it }, label = { Text("Company") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(contactPerson, { contactPerson = it }, label = { Text("Contact person") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(mobile, { mobile = it }, label = { Text("Mobile") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(address, { address = it }, label = { Text("Address") }, singleLine = false, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(city, { city = it }, label = { Text("City") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // GST input is uppercased on every keystroke, so the confirmed value is always
                // uppercase.
                OutlinedTextField(gstNo, { gstNo = it.uppercase() }, label = { Text("GST No") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }
    )
}
