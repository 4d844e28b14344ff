package com.talterel.nexora20.ui.hop

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.util.AlertDialog
import kotlinx.coroutines.launch

/**
 * Keeps only the digits and adds "+" when any remain, so "98765 43210" becomes
 * "smsto:+9876543210". A blank number gives "smsto:" and the SMS app opens with no recipient.
 * Returns false when startActivity throws, e.g. when no app handles the intent.
 */
fun openSms(context: android.content.Context, phone: String, text: String): Boolean {
    val digits = phone.filter { it.isDigit() }
    val intent = android.content.Intent(
        android.content.Intent.ACTION_SENDTO,
        android.net.Uri.parse("smsto:${if (digits.isBlank()) "" else "+$digits"}"),
    )
        .putExtra("sms_body", text)
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching { context.startActivity(intent); true }.getOrDefault(false)
}

/** Share (bill and dues reminder via WhatsApp or SMS), Bluetooth receipt
 *  printing, a UPI payment link button and the bill's government actions
 *  for one party transaction. */
@Composable
fun HopShareRow(partyTxnId: Long, upiLink: String?, upiAmount: Double?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without an access token this composable shows nothing.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    fun open(kind: String, sms: Boolean = false) {
        busy = true; msg = null
        scope.launch {
            runCatching {
                HopJsonApi.get(token, "/api/v1/hop/party-transactions/$partyTxnId/share?kind=$kind").asJsonObject
            }.onSuccess { body ->
                if (sms) {
                    // Open the phone's SMS app pre-filled to the party's number.
                    val phone = body.get("phone")?.asString ?: ""
                    // The missing-app message takes precedence; with a blank number the SMS app
                    // still opens, and the user is asked to type the number.
                    if (!openSms(context, phone, body.get("text")?.asString ?: "")) {
                        msg = "No SMS app on this phone."
                    } else if (phone.isBlank()) {
                        msg = "No mobile number on this party — type the number in SMS."
                    }
                } else {
                    val wa = body.get("whatsapp_url")?.asString ?: ""
                    // An empty or unhandled whatsapp_url makes startActivity throw, and the code
                    // falls back to a plain-text share chooser.
                    val openedWhatsApp = runCatching {
                        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(wa)))
                    }.isSuccess
                    if (!openedWhatsApp) {
                        val share = android.content.Intent(android.content.Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(android.content.Intent.EXTRA_TEXT, body.get("text")?.asString ?: "")
                        context.startActivity(android.content.Intent.createChooser(share, "Share bill"))
                    }
                    // Without a number on the party the user picks the chat themselves.
                    if (body.get("phone")?.asString.isNullOrBlank()) {
                        msg = "No mobile number on this party — pick the chat in WhatsApp."
                    }
                }
            }.onFailure { msg = it.message }
            // Reset after success or failure so the buttons enable again.
            busy = false
        }
    }

    var printMsg by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    val printer = com.talterel.nexora20.util.BluetoothReceiptPrinter

    fun printNow(p: com.talterel.nexora20.util.BluetoothReceiptPrinter.Printer) {
        busy = true; printMsg = "Printing on ${p.name}…"
        scope.launch {
            val result = runCatching {
                // The width setting is sent so the receipt comes back laid out for that many
                // characters per line.
                HopJsonApi.get(token, "/api/v1/hop/party-transactions/$partyTxnId/receipt?width=${printer.width(context)}").asJsonObject
            }
                .fold(
                    onSuccess = { receipt -> printer.print(context, p, printer.escpos(receipt)) },
                    onFailure = { "Could not load the receipt: ${it.message}" },
                )
            // print() returns an error message, or null once printed.
            printMsg = result ?: "✓ Printed on ${p.name}"
            busy = false
        }
    }

    // On grant, the picker opens when no printer is saved, or when the request came from "change"
    // (picking was set before launch). A saved printer is not printed to here; the user taps Print
    // again.
    val btPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) picking = printer.saved(context) == null || picking
        else printMsg = "Allow Nearby devices to use a Bluetooth printer."
    }

    // Checks run in order: permission, then Bluetooth on, then the saved printer or the picker.
    // change = true always ends in the picker.
    fun beginPrint(change: Boolean = false) {
        printMsg = null
        if (printer.needsPermission(context)) {
            // Remembers whether this was a change request so the permission callback can reopen
            // the picker.
            picking = change
            btPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }
        if (!printer.bluetoothOn(context)) {
            printMsg = "Turn on Bluetooth first."
            return
        }
        val saved = printer.saved(context)
        if (saved != null && !change) printNow(saved) else picking = true
    }

    if (picking) {
        // The paired list is read once each time the dialog opens.
        val paired = remember(picking) { printer.paired(context) }
        // Starts from the stored width. A chip click also persists it, so the next receipt request
        // uses the new value.
        var width by remember { mutableStateOf(printer.width(context)) }
        AlertDialog(
            onDismissRequest = { picking = false },
            title = { Text("Pick a receipt printer") },
            confirmButton = { TextButton({ picking = false }) { Text("Cancel") } },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Paper width in characters per line: 32 for 58 mm, 48 for 80 mm.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(32 to "2 inch (58 mm)", 48 to "3 inch (80 mm)")
                            .forEach { (w, label) ->
                                FilterChip(
                                    selected = width == w,
                                    onClick = { width = w; printer.setWidth(context, w) },
                                    label = { Text(label) },
                                )
                            }
                    }
                    if (paired.isEmpty()) {
                        Text(
                            "No paired Bluetooth device. Pair the printer in the phone's Bluetooth settings first (PIN is usually 0000 or 1234).",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Picking a device saves it, closes the dialog and prints at once.
                    paired.forEach { p ->
                        TextButton(onClick = {
                            printer.save(context, p)
                            picking = false
                            printNow(p)
                        }) { Text("${p.name}  ·  ${p.address.takeLast(5)}") }
                    }
                }
            },
        )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Share", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        // Bill and dues reminder, each via WhatsApp or SMS.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // While busy, every share and print button is disabled, so only one request runs at a
            // time.
            OutlinedButton({ open("bill") }, enabled = !busy) { Text("WhatsApp") }
            OutlinedButton({ open("bill", sms = true) }, enabled = !busy) { Text("SMS") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton({ open("reminder") }, enabled = !busy) { Text("WhatsApp dues") }
            OutlinedButton({ open("reminder", sms = true) }, enabled = !busy) { Text("SMS dues") }
        }
        // Bluetooth receipt printing; the saved printer can be changed.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ beginPrint() }, enabled = !busy) { Text("Print bill") }
            // The change link appears only once a printer has been saved.
            printer.saved(context)?.let { saved ->
                TextButton({ beginPrint(change = true) }) {
                    Text("${saved.name} · change", maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The colour depends on the text: messages starting with "✓" or "Printing" show green, and
        // all others show in the error colour. Rewording these messages changes their colour.
        printMsg?.let {
            Text(
                it,
                color = if (it.startsWith("✓") || it.startsWith("Printing")) androidx.compose.ui.graphics.Color(0xFF16A34A)
                else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // UPI payment link, shown only when the bill has one.
        if (!upiLink.isNullOrBlank()) {
            // The amount is rounded to whole rupees with grouping, e.g. 12345.6 shows as
            // "₹12,346".
            OutlinedButton(
                {
                    runCatching {
                        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(upiLink)))
                    }.onFailure { msg = "No UPI app found on this phone." }
                },
            ) { Text(if (upiAmount != null) "Pay by UPI link · ₹%,.0f".format(upiAmount) else "Pay by UPI link") }
        }
        // Share and UPI failures show here, separate from print messages.
        msg?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        HopGstFilesRow(partyTxnId, null)
    }
}
