package com.talterel.nexora20.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/** Reads a picked bill through the AI reader and prefills the form from the result. */
suspend fun readBillIntoForm(
    context: Context,
    uri: Uri,
    viewModel: AuthViewModel,
    txnType: Int,
    lines: MutableState<List<LineFormRow>>,
    nextLineId: MutableIntState,
    expenseCatId: MutableState<Long>,
    paymentAmount: MutableState<String>,
    partyBillNo: MutableState<String>,
    txnNumber: MutableState<String>,
    txnNumberManual: MutableState<Boolean>,
    partyBillDate: MutableState<String>,
    ewayNo: MutableState<String>,
    vehicleNo: MutableState<String>,
    transporter: MutableState<String>,
    paymentRef: MutableState<String>,
    error: MutableState<String>,
) {
    // Any failure, including an unreadable file or a reader error, only sets error; fields already
    // prefilled before the failure keep their new values.
    try {
        val cr = context.contentResolver
        // Falls back to JPEG when the resolver reports no type.
        val mime = cr.getType(uri) ?: "image/jpeg"
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "bill.jpg"
        val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: throw Exception("Could not read file")

        @Suppress("UNCHECKED_CAST")
        val data = viewModel.hopAiReadBillBytes(bytes, name, mime) as Map<String, Any?>

        val formLines = (data["lines"] as? List<*>)?.mapNotNull { it as? Map<*, *> }.orEmpty()
        // An empty or missing lines list leaves the current rows untouched.
        if (formLines.isNotEmpty()) {
            var id = 1
            val newLines = formLines.map { l ->
                // Use the printed (GST-inclusive) rate except for the excluded transaction types
                val ri = l["rate_includes_gst"] == true &&
                    l["rate_printed"] is Number &&
                    listOf(3, 4, 7, 81).none { it == txnType }
                val rate = if (ri) l["rate_printed"] else l["rate"]
                LineFormRow(
                    id = id++,
                    itemName = (l["item_name"] ?: l["item"])?.toString().orEmpty(),
                    qty = (l["qty"] as? Number)?.let { hopNum(it.toDouble()) } ?: (l["qty"]?.toString() ?: "1"),
                    rate = (rate as? Number)?.let { hopNum(it.toDouble()) } ?: (l["rate"]?.toString() ?: ""),
                    gstPct = (l["tax_pct"] as? Number)?.let { hopNum(it.toDouble()) } ?: (l["tax_pct"]?.toString() ?: "5"),
                    hsn = l["hsn"]?.toString().orEmpty(),
                    withTax = ri,
                )
            }
            // After the map, id is one past the last row's id (three lines give ids 1 to 3, id 4),
            // and it seeds the next line id.
            val (norm, nid) = normalizeAutoRows(newLines, id)
            lines.value = norm
            nextLineId.intValue = nid
        }
        (data["expense_category_id"] as? Number)?.let { expenseCatId.value = it.toLong() }
        (data["amount"] as? Number)?.toDouble()?.let { if (it > 0) paymentAmount.value = it.toString() }
        (data["bill_no"] ?: data["txn_number"])?.toString()?.takeIf { it.isNotBlank() }?.let {
            // Only type 2 stores this as the party bill number; other types take it as their own
            // number and mark it manual.
            if (txnType == 2) partyBillNo.value = it else {
                txnNumber.value = it
                txnNumberManual.value = true
            }
        }
        // The bill date is applied only for type 2, and only as a 10-character string.
        data["bill_date"]?.toString()?.takeIf { it.length == 10 && txnType == 2 }?.let { partyBillDate.value = it }
        data["eway_bill_no"]?.toString()?.takeIf { it.isNotBlank() }?.let { ewayNo.value = it }
        data["vehicle_no"]?.toString()?.takeIf { it.isNotBlank() }?.let { vehicleNo.value = it }
        data["transporter"]?.toString()?.takeIf { it.isNotBlank() }?.let { transporter.value = it }
        data["utr"]?.toString()?.takeIf { it.isNotBlank() }?.let { paymentRef.value = it }
    } catch (ex: Exception) {
        error.value = ex.message ?: "Bill read failed"
    }
}
