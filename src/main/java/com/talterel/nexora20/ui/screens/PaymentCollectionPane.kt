/*
 * Renders the distributor payment-collection screen: a summary bar, then one collapsible block per
 * distributor, each listing its orders with paid and due amounts and a deposit form. Data flows
 * down from the single response object, and edits flow up only through the add and delete
 * callbacks, which report success through an onDone flag. The caller owns loading, saving and
 * error state, and one shared isSaving flag disables every add and delete button at once. All
 * money text goes through inr, so any missing amount shows as zero.
 */
package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.PaymentCollectionDistributor
import com.talterel.nexora20.data.model.PaymentCollectionEntry
import com.talterel.nexora20.data.model.PaymentCollectionOrder
import com.talterel.nexora20.data.model.PaymentCollectionResponse
import com.talterel.nexora20.data.model.PaymentCollectionSummary
import com.talterel.nexora20.ui.theme.LocalIsMonochromeTheme
import java.text.NumberFormat
import java.util.Locale

/**
 * Distributor's Payment Collection: per-order paid / outstanding amounts, deposits, add / delete.
 */
@Composable
fun BdPaymentCollectionPane(
    data: PaymentCollectionResponse?,
    isLoading: Boolean,
    isSaving: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onAddDeposit: (entityId: Long, trackingId: Long, amount: Double, paymentDate: String, note: String?, onDone: (Boolean) -> Unit) -> Unit,
    onDeleteDeposit: (paymentId: Long, onDone: (Boolean) -> Unit) -> Unit
) {
    // Branch order matters: the spinner and the error screen appear only when no data exists yet,
    // so a reload or a failed save that leaves stale data in place keeps the list visible instead
    // of blanking it.
    when {
        isLoading && data == null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        error != null && data == null -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error
                )
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onRetry) { Text("Retry") }
            }
        }
        else -> {
            // A null response becomes an empty list here, so the summary bar still shows zeros and
            // the empty-state message appears.
            val dists = data?.distributors.orEmpty()
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The summary and caption share one item so they scroll together as the list
                // header.
                item {
                    PaymentSummaryBar(data?.summary)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Deposits against Order Desk Sales Orders — paid vs outstanding.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
                if (dists.isEmpty()) {
                    item {
                        Text(
                            "No Order Desk Sales Orders in this hierarchy.",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                } else {
                    // Items are keyed by distributor id, falling back to the name, so each block
                    // keeps its own expanded state when the list reloads or reorders.
                    items(dists, key = { it.distributorId ?: it.distributorName ?: "" }) { dist ->
                        PaymentDistributorBlock(
                            dist = dist,
                            isSaving = isSaving,
                            onAddDeposit = onAddDeposit,
                            onDeleteDeposit = onDeleteDeposit
                        )
                    }
                }
                // The trailing spacer keeps the last block from sitting flush against the bottom
                // edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@Composable
private fun PaymentSummaryBar(summary: PaymentCollectionSummary?) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = scheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, scheme.outlineVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "Distributor's Payment Collection",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            // The overall bill, paid and due totals come straight from the summary; the screen
            // does no arithmetic of its own.
            val line = "Bill ${inr(summary?.soBillTotal)} · Paid ${inr(summary?.paidTotal)} · Due ${inr(summary?.outstandingTotal)}"
            Text(
                line,
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurface.copy(alpha = 0.7f)
            )
        }
    }
}

@Composable
private fun PaymentDistributorBlock(
    dist: PaymentCollectionDistributor,
    isSaving: Boolean,
    onAddDeposit: (Long, Long, Double, String, String?, (Boolean) -> Unit) -> Unit,
    onDeleteDeposit: (Long, (Boolean) -> Unit) -> Unit
) {
    // The expanded state is keyed on the distributor id, so each distributor starts expanded, and
    // a block that receives a different id resets to expanded.
    var expanded by remember(dist.distributorId) { mutableStateOf(true) }
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 1.dp,
        border = BorderStroke(1.dp, scheme.outlineVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        dist.distributorName ?: "Distributor",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Bill ${inr(dist.soBillTotal)} · Paid ${inr(dist.paidTotal)} · Due ${inr(dist.outstandingTotal)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = scheme.onSurface.copy(alpha = 0.6f)
                    )
                }
                TextButton(onClick = { expanded = !expanded }) {
                    Icon(
                        if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = if (expanded) "Collapse" else "Expand"
                    )
                }
            }
            if (expanded) {
                Spacer(Modifier.height(6.dp))
                // A null orders list renders nothing. A divider follows every order, including the
                // last one.
                for (order in dist.orders.orEmpty()) {
                    PaymentOrderBlock(
                        order = order,
                        isSaving = isSaving,
                        onAddDeposit = onAddDeposit,
                        onDeleteDeposit = onDeleteDeposit
                    )
                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                }
            }
        }
    }
}

@Composable
private fun PaymentOrderBlock(
    order: PaymentCollectionOrder,
    isSaving: Boolean,
    onAddDeposit: (Long, Long, Double, String, String?, (Boolean) -> Unit) -> Unit,
    onDeleteDeposit: (Long, (Boolean) -> Unit) -> Unit
) {
    // The open state is keyed on the tracking id, so the deposit panel starts collapsed for each
    // order.
    var open by remember(order.trackingId) { mutableStateOf(false) }
    // These three strings hold the unsaved deposit form. They are cleared only after a successful
    // add.
    var amountStr by remember { mutableStateOf("") }
    var dateStr by remember { mutableStateOf("") }
    var noteStr by remember { mutableStateOf("") }
    val scheme = MaterialTheme.colorScheme
    val isMono = LocalIsMonochromeTheme.current
    // A missing status is treated as DUE. Locale.US makes the uppercasing independent of the
    // device language, so "paid" always matches "PAID".
    val status = (order.paymentStatus ?: "DUE").uppercase(Locale.US)
    // The label colour depends on status and theme: PAID, PARTIAL and every other value each get
    // one colour, with a separate greyscale set under the monochrome theme.
    val paidLabel = when (status) {
        "PAID" -> Color(if (isMono) 0xFF9E9E9E else 0xFF1B6B3A)
        "PARTIAL" -> Color(if (isMono) 0xFF5A5A5A else 0xFF8A5A12)
        else -> Color(if (isMono) 0xFF2B2B2B else 0xFF8B2E28)
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(order.orderRefNo ?: "SO", fontWeight = FontWeight.Medium)
                Text(
                    "Bill ${inr(order.soBillAmount)} · Paid ${inr(order.paidAmount)} · Due ${inr(order.outstanding)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurface.copy(alpha = 0.6f)
                )
            }
            Text(
                status,
                color = paidLabel,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(end = 8.dp)
            )
            TextButton(onClick = { open = !open }) {
                Text(if (open) "Hide" else "Deposits")
            }
        }
        if (open) {
            Spacer(Modifier.height(6.dp))
            // Existing deposits are listed first, and the empty-state text shows only when the
            // payments list is null or empty.
            for (p in order.payments.orEmpty()) {
                PaymentEntryRow(
                    entry = p,
                    isSaving = isSaving,
                    onDelete = onDeleteDeposit
                )
            }
            if (order.payments.isNullOrEmpty()) {
                Text(
                    "No deposits yet.",
                    color = scheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(8.dp))
            // The date is free text. Its only check is that it is not blank after trimming, and it
            // is passed on as typed.
            OutlinedTextField(
                value = dateStr,
                onValueChange = { dateStr = it },
                label = { Text("Deposit date") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = amountStr,
                onValueChange = { amountStr = it },
                label = { Text("Amount") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = noteStr,
                onValueChange = { noteStr = it },
                label = { Text("Note (optional)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            // While a save is in flight, every add button in the list is disabled, not just this
            // one.
            Button(
                enabled = !isSaving,
                onClick = {
                    val dId = order.distributorId ?: return@Button
                    val trk = order.trackingId ?: return@Button
                    val amt = amountStr.toDoubleOrNull() ?: return@Button
                    val date = dateStr.trim()
                    if (amt <= 0 || date.isBlank()) return@Button
                    onAddDeposit(dId, trk, amt, date, noteStr.trim().ifBlank { null }) { ok ->
                        if (ok) {
                            // On success the form is cleared. On failure the typed values stay so
                            // the user can retry without re-entering them.
                            amountStr = ""
                            dateStr = ""
                            noteStr = ""
                        }
                    }
                }
            ) {
                // The label follows the shared saving flag, so every open form shows "Saving…"
                // during any save.
                Text(if (isSaving) "Saving…" else "Add deposit")
            }
        }
    }
}

/**
 * Shows one deposit line, with its note on a second line only when the note has visible text.
 */
@Composable
private fun PaymentEntryRow(
    entry: PaymentCollectionEntry,
    isSaving: Boolean,
    onDelete: (Long, (Boolean) -> Unit) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A missing date shows as a dash, and a missing amount shows as zero through inr.
            Text(
                "${entry.paymentDate ?: "—"} · ${inr(entry.amount)}",
                style = MaterialTheme.typography.bodyMedium
            )
            entry.note?.takeIf { it.isNotBlank() }?.let { n ->
                Text(
                    n,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                )
            }
        }
        // The delete button appears only for entries that have an id. Its completion callback
        // ignores the result, so a refreshed response is what removes the row.
        entry.id?.let { pid ->
            TextButton(
                enabled = !isSaving,
                onClick = { onDelete(pid) { /* noop */ } }
            ) {
                Text("Delete")
            }
        }
    }
}

/**
 * Formats an amount as Indian-English currency with no decimal places. Null becomes zero, so
 * 1234.56 is shown rounded to the rupee as 1,235 with the currency sign. A new formatter is
 * created on every call.
 */
private fun inr(n: Double?): String {
    val v = n ?: 0.0
    val nf = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
    nf.maximumFractionDigits = 0
    return nf.format(v)
}
