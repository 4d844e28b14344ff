package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.data.model.SaleInvoice
import com.talterel.nexora20.ui.hop.HopPerms
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.util.NxSearchBox

import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

// Invoices tab: search box, optional bulk-select controls and invoice rows.
@Composable
fun HopInvoicesTab(
    invoices: List<SaleInvoice>,
    isLoading: Boolean,
    error: String?,
    onOpenPreview: (SaleInvoice) -> Unit,
    title: String = "Sale Invoices",
    emptyHint: String = "No invoices in this list",
    onCreateNew: (() -> Unit)? = null,
    createLabel: String = "New document",
    onBulkDelete: (suspend (List<Long>) -> String)? = null,
    onCombine: ((List<Long>) -> Unit)? = null,
    dueLabel: String? = "to collect",
    combineLabel: String = "One invoice",
    onSeenChange: (() -> Unit)? = null,   // "mine / team / all" switch
) {
    // Bulk selection: the picked ids while selecting.
    val selecting = remember { mutableStateOf<Set<Long>?>(null) }   // null = off
    val confirmDel = remember { mutableStateOf(false) }
    // Shared by combine errors and the bulk-delete result text.
    val delMsg = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme
    val search = remember { mutableStateOf("") }
    // Remembered so the formatter is built once. It rounds to whole units.
    val inr = remember { NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 } }
    val query = search.value
    // Recomputed only when the list or the query changes. A blank query returns the list
    // untouched.
    val filtered = remember(invoices, query) {
        if (query.isBlank()) invoices
        else {
            // Trimmed and lowercased once. A null invoice number or status never matches.
            val q = query.trim().lowercase()
            invoices.filter { inv ->
                inv.invoiceNo?.lowercase()?.contains(q) == true ||
                inv.displayCustomer().lowercase().contains(q) ||
                inv.status?.lowercase()?.contains(q) == true
            }
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.padding(top = 4.dp)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                if (invoices.isNotEmpty()) {
                    // Count and total follow the search result. Each bill uses collectable, else
                    // balance, else 0.
                    val due = filtered.sumOf { it.collectable ?: it.balance ?: 0.0 }
                    // Totals of 0.009 or less, or a null dueLabel, show only the bill count.
                    val dueTxt = if (due > 0.009 && dueLabel != null) " \u00b7 ${hopMoney(due, inr)} $dueLabel" else ""
                    Text(
                        text = "${if (filtered.size == 1) "1 bill" else "${filtered.size} bills"}$dueTxt",
                        style = MaterialTheme.typography.labelMedium,
                        color = colorScheme.onSurface.copy(alpha = 0.5f),
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
        // Bulk-select controls: Delete toggle, and when active, combine,
        // the pick count and a confirmed mass delete.
        if (onBulkDelete != null && invoices.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.weight(1f))
                val sel = selecting.value
                if (sel == null) {
                    // Selection starts empty and clears any earlier message.
                    TextButton(onClick = { selecting.value = emptySet(); delMsg.value = null }) { Text("Delete") }
                } else {
                    TextButton(onClick = { selecting.value = null }) {
                        Text("Cancel")
                    }
                    if (onCombine != null) {
                        TextButton(
                            onClick = {
                                val picks = invoices.filter { it.previewPartyTxnId()?.let { id -> id in sel } == true }
                                val parties = picks.map { it.displayCustomer().trim().lowercase() }.distinct().size
                                when {
                                    parties > 1 -> delMsg.value = "Choose documents of one party only \u2014 they become one bill for that party."
                                    // Any status containing "convert", in any case, blocks
                                    // combining.
                                    picks.any { (it.status ?: "").contains("convert", true) } ->
                                        delMsg.value = "A chosen document is already converted to a bill \u2014 leave it out."
                                    else -> { delMsg.value = null; onCombine(sel.toList()); selecting.value = null }
                                }
                            },
                            enabled = sel.size >= 2,
                        ) { Text("$combineLabel (${sel.size})") }
                    }
                    TextButton(
                        onClick = { confirmDel.value = true },
                        enabled = sel.isNotEmpty(),
                    ) { Text("Delete ${sel.size}", color = colorScheme.error) }
                }
            }
        }
        delMsg.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = colorScheme.primary)
        }
        if (confirmDel.value) {
            AlertDialog(
                onDismissRequest = { confirmDel.value = false },
                title = { Text("Delete ${selecting.value?.size ?: 0} bills?") },
                text = {
                    Text(
                        "Removes these bills. The bill list won't show them after a refresh. The source documents (proforma / quotation) are never touched.",
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val ids = (selecting.value ?: emptySet()).toList()
                            confirmDel.value = false
                            scope.launch {
                                // The returned string is shown as the result. If there is no
                                // delete handler the message clears. Selection ends only after the
                                // call returns.
                                delMsg.value = onBulkDelete?.invoke(ids)
                                selecting.value = null
                            }
                        },
                    ) { Text("Delete", color = colorScheme.error) }
                },
                dismissButton = { TextButton(onClick = { confirmDel.value = false }) { Text("Cancel") } },
            )
        }
        if (isLoading) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = error,
                color = colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Search box; mode chips (if any) sit below it
        NxSearchBox(
            query = query,
            onQueryChange = { search.value = it },
            placeholder = "Search invoice, party, status",
            modifier = Modifier.fillMaxWidth(),
        )
        // Seen filter chips under the search box
        val seenModes = HopPerms.docChips.value
        // Chips need both the callback and a non-empty chip list.
        if (onSeenChange != null && seenModes.isNotEmpty()) {
            val mode = HopPerms.docSeen.value
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping the chip already selected does nothing, so onSeenChange fires only on a
                // real change. Any key other than mine or team reads "All".
                seenModes.forEach { key ->
                    FilterChip(
                        selected = key == mode,
                        onClick = { if (key != mode) { HopPerms.docSeen.value = key; onSeenChange() } },
                        label = {
                            Text(
                                when (key) { "mine" -> "Mine"; "team" -> "My team"; else -> "All" }
                            )
                        },
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Message priority is loading, then error when no search is active, then the empty hint,
        // then no matches.
        if (filtered.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = when {
                        isLoading -> "Loading\u2026"
                        error != null && query.isEmpty() -> "No data \u2014 check error above"
                        query.isEmpty() -> emptyHint
                        else -> "No matches found"
                    },
                    color = Color.Gray,
                )
            }
        } else {
            // weight(1f) gives the list the remaining height. The bottom padding keeps the last
            // row clear of the FAB.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = NxSpace.bottomClear),
                verticalArrangement = Arrangement.spacedBy(NxSpace.item),
            ) {
                // LazyColumn needs unique keys. It tries the preview id, then the source id, then
                // the invoice number, then the hash. Two rows that fall back to the same value
                // collide.
                items(
                    count = filtered.size,
                    key = { index ->
                        val invoice = filtered[index]
                        invoice.previewPartyTxnId()?.toString()
                            ?: invoice.sourceTxnId?.toString()
                            ?: invoice.invoiceNo
                            ?: invoice.hashCode().toString()
                    },
                ) { index ->
                    val invoice = filtered[index]
                    val id = invoice.previewPartyTxnId()
                    val checked = selecting.value
                    // Rows without a preview id cannot be picked. They keep opening the preview
                    // while selecting.
                    if (checked != null && id != null) {
                        // Selection mode — row toggles, no navigation
                        HopInvoiceRow(
                            invoice = invoice,
                            inr = inr,
                            received = dueLabel == "to collect",
                            onClick = {
                                selecting.value = checked.toMutableSet().also {
                                    // add returns false when the id is already there, so a tap
                                    // toggles it. Writing a fresh set makes the state change
                                    // visible.
                                    if (!it.add(id)) it.remove(id)
                                }
                            },
                        )
                    } else {
                        HopInvoiceRow(
                            invoice = invoice,
                            inr = inr,
                            received = dueLabel == "to collect",
                            onClick = { onOpenPreview(invoice) },
                        )
                    }
                }
            }
        }
    }
    // FAB, bottom-right
    if (onCreateNew != null) {
        // The FAB sits in the outer Box so it floats over the list.
        ExtendedFloatingActionButton(
            onClick = onCreateNew,
            icon = { Icon(Icons.Filled.Add, contentDescription = null) },
            text = { Text(createLabel) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }
    } // Box
}

@Composable
private fun HopInvoiceRow(
    invoice: SaleInvoice,
    inr: NumberFormat,
    received: Boolean = false,   // paid rows read "Received" instead of "Paid"
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Rows that cannot be previewed are dimmed and swallow clicks, even in selection mode.
    val enabled = invoice.canPreview()
    val status = hopInvoiceEffectiveStatus(invoice)
    val statusRaw = status
    val statusLabel = hopInvoiceStatusLabel(status)
    val balance = invoice.balance ?: 0.0
    val amount = invoice.amount ?: 0.0
    // Round corners on the bill row
    Surface(
        onClick = { if (enabled) onClick() },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = scheme.surface.copy(alpha = if (enabled) 0.92f else 0.6f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = invoice.displayCustomer(),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank date is dropped so the line has no dangling separator.
                val datePart = invoice.displayDate().ifBlank { null }
                Text(
                    text = listOfNotNull(invoice.invoiceNo, datePart).joinToString(" \u00b7 "),
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.onSurface.copy(alpha = 0.55f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // "Made by" — who raised this bill (where the field exists)
                invoice.madeByName?.takeIf { it.isNotBlank() }?.let { made ->
                    if (HopPerms.docChips.value.isNotEmpty()) {
                        // "Made by" only shows when seen-mode chips exist for this user.
                        Text(
                            text = "Made by $made",
                            style = MaterialTheme.typography.labelSmall,
                            color = scheme.onSurface.copy(alpha = 0.55f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Link hint, if any
                val linkHint = invoice.linkHint?.text
                if (!linkHint.isNullOrBlank()) {
                    Surface(
                        modifier = Modifier.padding(top = 6.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFFEF3C7),
                    ) {
                        Text(
                            text = "\ud83d\udd17 $linkHint",
                            style = MaterialTheme.typography.labelMedium,
                            color = Color(0xFF92400E),
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
                if (!enabled) {
                    Text(
                        text = "Preview not available for this row yet",
                        style = MaterialTheme.typography.labelSmall,
                        color = scheme.onSurface.copy(alpha = 0.45f),
                    )
                }
            }
            Column(
                horizontalAlignment = Alignment.End,
                modifier = Modifier.padding(start = 12.dp),
            ) {
                Text(
                    text = hopMoney(amount, inr),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // A partial bill shows its remaining balance instead of a word. With balance 600
                // the badge shows the formatted 600 followed by " due".
                if (statusRaw == "partial") {
                    HopInvoiceStatusBadge(
                        label = hopMoney(balance, inr) + " due",
                        status = statusRaw,
                    )
                } else {
                    // Statuses that label to null (approve, final, approved) get no badge at all.
                    if (statusLabel != null) {
                        HopInvoiceStatusBadge(
                            label = if (statusRaw == "paid") (if (received) "Received \u2713" else "Paid \u2713") else statusLabel,
                            status = statusRaw,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HopInvoiceStatusBadge(label: String, status: String) {
    val scheme = MaterialTheme.colorScheme
    // Colours follow the effective status. Unlisted statuses fall back to surfaceVariant.
    val container = when (status) {
        "paid" -> scheme.primaryContainer.copy(alpha = 0.65f)
        "overdue" -> scheme.errorContainer.copy(alpha = 0.55f)
        "partial" -> scheme.tertiaryContainer.copy(alpha = 0.55f)
        "open", "unpaid" -> scheme.secondaryContainer.copy(alpha = 0.55f)
        else -> scheme.surfaceVariant.copy(alpha = 0.55f)
    }
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = container,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/**
 * Checks run in order and the first match wins. Document states come before any money check, so a
 * zero balance never turns them into "paid". A missing balance counts as 0.0, so such a row reads
 * as "paid" unless an earlier state matches.
 */
fun hopInvoiceEffectiveStatus(invoice: SaleInvoice): String {
    val bal = invoice.balance ?: 0.0
    val paid = invoice.paidAmount ?: 0.0
    val amt = invoice.amount ?: 0.0
    // take(10) keeps only the yyyy-MM-dd part of a timestamp. A null due date gives "", which
    // never counts as overdue.
    val due = invoice.dueDate?.take(10).orEmpty()
    val today = hopTodayYmd()
    val raw = invoice.status?.lowercase()?.trim().orEmpty()

    // Any status starting with "closed" collapses to plain "closed".
    if (raw.startsWith("closed")) return "closed"
    // The full converted text is kept. hopInvoiceStatusLabel shows it as "Converted".
    if (raw.startsWith("converted")) return raw
    // Non-payment states pass through unchanged, so their badge shows the state rather than a
    // payment result.
    if (raw in setOf("open", "closed", "part billed", "cancelled", "used", "partly used", "unused", "settled", "partly settled", "not settled")) return raw
    // A balance of at most 0.009 counts as settled, so leftover fractions below one hundredth
    // still read as paid.
    if (bal <= 0.009 || raw == "paid") return "paid"
    // Both sides are zero-padded yyyy-MM-dd, so string order equals date order. A bill due today
    // is not yet overdue.
    if (due.isNotBlank() && due < today && bal > 0.0) return "overdue"
    // Example: amount 1000, paid 400, balance 600 gives "partial".
    if (paid > 0.0 && bal > 0.0) return "partial"
    if (amt > 0.0 && paid <= 0.0) return "unpaid"

    // An unknown raw status is shown as given, and a blank one becomes "open".
    return raw.ifBlank { "open" }
}

/**
 * A null result means no badge. Unlisted statuses get their first letter capitalised, e.g. "part
 * billed" becomes "Part billed".
 */
fun hopInvoiceStatusLabel(status: String): String? {
    val s = status.lowercase().trim()
    if (s.isBlank()) return null
    // Every "converted…" variant shares one label.
    if (s.startsWith("converted")) return "Converted"
    return when (s) {
        "paid" -> "Paid"
        "overdue" -> "Overdue"
        "partial" -> "Partial"
        "unpaid" -> "Unpaid"
        "open" -> "Open"
        "approve", "final", "approved" -> null
        "used" -> "Used"
        "partly used" -> "Partly used"
        "unused" -> "Not used yet"
        else -> s.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}

private fun hopTodayYmd(): String {
    val c = Calendar.getInstance()
    // Calendar.MONTH is zero-based, hence the +1. Locale.US keeps ASCII digits so the string
    // compare with due dates holds. The date uses the device's default time zone.
    return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
}
