package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.DistributorPaymentCategory
import com.talterel.nexora20.data.model.DistributorPaymentDeposit
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.theme.NxSurfaceCard
import com.talterel.nexora20.ui.util.AlertDialog

/** A deposit being added (deposit null) to one season/category bucket, or edited. */
private data class DepositTarget(
    val distributorId: Long,
    val season: String,
    val category: String,
    val deposit: DistributorPaymentDeposit?,
)

/** The CD rate being set for one season/category bucket. */
private data class CdTarget(val distributorId: Long, val season: String, val category: String, val current: Double?)

/**
 * Distributor Zone → Payment Status: each distributor expands into its season/category blocks with
 * SO total, CD, TDS, paid and outstanding, and the deposits logged against them (add, edit,
 * delete). Payments not yet linked to a bucket are listed under the distributor.
 */
@Composable
fun BdDistributorPaymentStatusPane(
    distributors: List<DistributorPaymentStatusItem>,
    loading: Boolean,
    saving: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onAddDeposit: (Long, String, String, Double, String, String, (Boolean) -> Unit) -> Unit,
    onDeleteDeposit: (Long, (Boolean) -> Unit) -> Unit,
    onEditDeposit: (Long, Double, String, String?, (Boolean) -> Unit) -> Unit,
    onSetCdRate: (Long, String, String, Double, (Boolean) -> Unit) -> Unit,
    onSetTdsApplicable: (Long, String, String, Boolean, (Boolean) -> Unit) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    var expanded by remember { mutableStateOf<Long?>(null) }
    var depositTarget by remember { mutableStateOf<DepositTarget?>(null) }
    var cdTarget by remember { mutableStateOf<CdTarget?>(null) }
    var pendingDelete by remember { mutableStateOf<DistributorPaymentDeposit?>(null) }

    Column(Modifier.fillMaxSize()) {
        if (saving || (loading && distributors.isNotEmpty())) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth().padding(horizontal = NxSpace.screen), verticalAlignment = Alignment.CenterVertically) {
            Text("Deposits by season · category against SO totals", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = scheme.onSurface.copy(alpha = 0.6f))
            TextButton(onClick = onRetry, enabled = !loading) { Text("Refresh") }
        }
        if (!DzListState(loading, error, distributors.isEmpty(), "No distributor payments yet.", onRetry)) return@Column
        LazyColumn(
            contentPadding = PaddingValues(horizontal = NxSpace.screen, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(distributors, key = { it.distributorId ?: it.hashCode().toLong() }) { d ->
                val id = d.distributorId ?: return@items
                val open = expanded == id
                val categories = d.seasons.orEmpty().flatMap { it.categories.orEmpty() }
                NxSurfaceCard(onClick = { expanded = if (open) null else id }) {
                    Column {
                        DistributorSummaryContent(
                            dist = d,
                            seasonFilter = "All",
                            seasons = d.seasons.orEmpty(),
                            soTotal = categories.sumOf { it.soTotal ?: 0.0 },
                            paidTotal = categories.sumOf { it.paidTotal ?: 0.0 },
                            due = categories.sumOf { it.outstanding ?: 0.0 },
                        )()
                        if (open) Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            d.seasons.orEmpty().forEach { s ->
                                val season = s.season.orEmpty()
                                HorizontalDivider()
                                Text("Season ${season.ifBlank { "—" }}", fontWeight = FontWeight.Bold, color = scheme.primary)
                                s.categories.orEmpty().forEach { c ->
                                    PaymentCategoryBlock(
                                        c = c,
                                        enabled = !saving,
                                        onAdd = { depositTarget = DepositTarget(id, season, c.category.orEmpty(), null) },
                                        onEdit = { dep -> depositTarget = DepositTarget(id, season, c.category.orEmpty(), dep) },
                                        onDelete = { dep -> pendingDelete = dep },
                                        onCd = { cdTarget = CdTarget(id, season, c.category.orEmpty(), c.cdPercent) },
                                        onTds = { on -> onSetTdsApplicable(id, season, c.category.orEmpty(), on) {} },
                                    )
                                }
                            }
                            val unlinked = d.unlinkedPayments.orEmpty()
                            if (unlinked.isNotEmpty()) {
                                HorizontalDivider()
                                Text("Not linked to a season", fontWeight = FontWeight.SemiBold)
                                unlinked.forEach { u ->
                                    Text(
                                        listOf(dzMoney(u.amount), u.paymentDate.orEmpty(), u.note.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    depositTarget?.let { t ->
        val dep = t.deposit
        var amount by remember(t) { mutableStateOf(dep?.amount?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: "") }
        var date by remember(t) { mutableStateOf(dep?.paymentDate?.take(10) ?: dzToday()) }
        var note by remember(t) { mutableStateOf(dep?.note.orEmpty()) }
        val value = amount.toDoubleOrNull()
        AlertDialog(
            onDismissRequest = { depositTarget = null },
            title = { Text(if (dep == null) "Add deposit · ${t.category}" else "Edit deposit") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it.filter { ch -> ch.isDigit() || ch == '.' } },
                        label = { Text("Amount (₹)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    DzDateField("Payment date", date, { date = it })
                    OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("Note (optional)") }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(
                    enabled = value != null && value > 0 && !saving,
                    onClick = {
                        val amt = value ?: return@TextButton
                        val done: (Boolean) -> Unit = { ok -> if (ok) depositTarget = null }
                        if (dep?.id != null) onEditDeposit(dep.id, amt, date, note.trim().ifBlank { null }, done)
                        else onAddDeposit(t.distributorId, t.season, t.category, amt, date, note.trim(), done)
                    },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { depositTarget = null }) { Text("Cancel") } },
        )
    }

    cdTarget?.let { t ->
        var rate by remember(t) { mutableStateOf(t.current?.toString() ?: "") }
        AlertDialog(
            onDismissRequest = { cdTarget = null },
            title = { Text("Cash discount · ${t.category}") },
            text = {
                OutlinedTextField(
                    value = rate,
                    onValueChange = { rate = it.filter { ch -> ch.isDigit() || ch == '.' } },
                    label = { Text("CD %") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = rate.toDoubleOrNull() != null && !saving,
                    onClick = { onSetCdRate(t.distributorId, t.season, t.category, rate.toDouble()) { ok -> if (ok) cdTarget = null } },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { cdTarget = null }) { Text("Cancel") } },
        )
    }

    pendingDelete?.let { dep ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete deposit?") },
            text = { Text("${dzMoney(dep.amount)} on ${dep.paymentDate.orEmpty()} will be removed.") },
            confirmButton = {
                TextButton(
                    enabled = !saving,
                    onClick = { dep.id?.let { onDeleteDeposit(it) { pendingDelete = null } } ?: run { pendingDelete = null } },
                ) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun PaymentCategoryBlock(
    c: DistributorPaymentCategory,
    enabled: Boolean,
    onAdd: () -> Unit,
    onEdit: (DistributorPaymentDeposit) -> Unit,
    onDelete: (DistributorPaymentDeposit) -> Unit,
    onCd: () -> Unit,
    onTds: (Boolean) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(c.category ?: "—", fontWeight = FontWeight.SemiBold)
        Text("SO total ${dzMoney(c.soTotal)} · net ${dzMoney(c.soNet)}", style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CD ${c.cdPercent ?: 0.0}% = ${dzMoney(c.cdAmount)} · bill after CD ${dzMoney(c.billAfterCd)}",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = onCd, enabled = enabled) { Text("CD %") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "TDS" + if (c.tdsApplicable == true) " ${c.tdsPercent ?: 0.0}% = ${dzMoney(c.tdsAmount)}" else " not applicable",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            Switch(checked = c.tdsApplicable == true, onCheckedChange = onTds, enabled = enabled)
        }
        Text(
            "Paid ${dzMoney(c.paidTotal)} · balance ${dzMoney(c.outstanding)}",
            fontWeight = FontWeight.SemiBold,
            color = if ((c.outstanding ?: 0.0) > 0) scheme.error else scheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
        c.deposits.orEmpty().forEach { dep ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOf(dzMoney(dep.amount), dep.paymentDate.orEmpty(), dep.note.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { onEdit(dep) }, enabled = enabled) { Text("Edit") }
                TextButton(onClick = { onDelete(dep) }, enabled = enabled) { Text("Delete", color = scheme.error) }
            }
        }
        TextButton(onClick = onAdd, enabled = enabled) { Text("+ Add deposit") }
    }
}
