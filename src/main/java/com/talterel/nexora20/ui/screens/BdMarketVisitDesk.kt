/*
 * Market Visit (DSR), below the visit form: the form's dropdown masters (competitor brands, main
 * categories, low-stock reasons, visit issues, placement categories; a new value can be added to each), the server's drafts (opened into the form, matched to a known party, or resolved into visits), the day close
 * the report folders, and the visits' Excel import and export. BdMarketVisitPane shows it.
 */
package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.talterel.nexora20.data.model.DsrDraftResolveRequest
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.ui.hop.readUriBytes
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
fun BdMarketVisitDesk(vm: AuthViewModel, date: String, onOpen: (DsrMarketVisit) -> Unit) {
    val drafts by vm.dsrDrafts.collectAsState()
    val closed by vm.dsrWorkingDayClosed.collectAsState()
    val years by vm.dsrReportYears.collectAsState()
    val candidates by vm.dsrResolveCandidates.collectAsState()
    var matching by remember { mutableStateOf<Long?>(null) }
    val findParty = { id: Long, d: DsrMarketVisit ->
        matching = id
        vm.resolveDsrImportParty(mapOf("name" to d.customerName, "location" to d.location, "city" to d.cityArea, "phone" to d.contactNos))
    }
    val ctx = LocalContext.current
    val exportBytes = vm.dsrExportBytes.collectAsState()
    LaunchedEffect(exportBytes.value) { saveDsrExport(exportBytes, ctx, vm) }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val bytes = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        val name = resolveUploadDisplayName(ctx, uri) ?: uri.lastPathSegment ?: "dsr.xlsx"
        vm.bd.importDsrExcel(MultipartBody.Part.createFormData("file", name, bytes.toRequestBody()))
    }
    LaunchedEffect(Unit) { vm.loadDsrMasters(); vm.loadDsrDrafts(); vm.fetchDsrReportTree() }
    LaunchedEffect(date) { if (date.length == 10) vm.bd.fetchDsrOpenDays(date) }
    DsrMaster("Competitor brands", vm.dsrCompetitorBrands.collectAsState().value, "brand", vm::addDsrCompetitorBrand)
    DsrMaster("Main categories", vm.dsrMainCategories.collectAsState().value, "main category", vm::addDsrMainCategory)
    DsrMaster("Low-stock reasons", vm.dsrLowStockReasons.collectAsState().value, "low-stock reason", vm::addDsrLowStockReason)
    DsrMaster("Visit issues", vm.dsrVisitIssues.collectAsState().value, "visit issue", vm::addDsrVisitIssue)
    DsrMaster("Placement categories", vm.dsrPlacementCategories.collectAsState().value, "placement category", vm::addDsrPlacementCategory)
    if (drafts.isNotEmpty()) Text("Drafts", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    drafts.forEach { d ->
        val id = d.id ?: return@forEach
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Draft: ${d.customerName.orEmpty()} · ${d.visitDate.orEmpty()}", Modifier.weight(1f))
            TextButton(onClick = { onOpen(d) }) { Text("Open") }
            // A possible duplicate party: the parties of that name are offered to link, or the party is created anyway.
            TextButton(onClick = { vm.bd.resolveDsrDraft(id, resolveRequest(d), { findParty(id, d) }) { vm.bd.fetchDsrVisits(date = date) } }) { Text("Resolve") }
            TextButton(onClick = { findParty(id, d) }) { Text("Find party") }
        }
        // The parties the draft's name may stand for: Link resolves the draft into a visit of that party.
        if (matching == id) candidates.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(listOfNotNull(c.name, c.kind, c.city, c.reasons?.joinToString(", ")).joinToString(" · "), Modifier.weight(1f))
                TextButton(onClick = {
                    vm.bd.resolveDsrDraft(id, resolveRequest(d).copy(name = c.name ?: d.customerName.orEmpty(),
                        distributorId = c.distributorId, kind = c.kind, linkPartyId = c.id), {}) { vm.bd.fetchDsrVisits(date = date) }
                }) { Text("Link") }
            }
        }
        if (matching == id) TextButton(onClick = {
            vm.bd.resolveDsrDraft(id, resolveRequest(d).copy(forceCreate = true), {}) { vm.bd.fetchDsrVisits(date = date) }
        }) { Text("Create anyway") }
    }
    if (closed == date) Text("Day $date closed")
    else TextButton(onClick = { vm.bd.dayCloseDsr(date) {} }) { Text("Close day") }
    Row {
        TextButton(onClick = { importer.launch(arrayOf("*/*")) }) { Text("Import Excel") }
        TextButton(onClick = { vm.bd.exportDsrExcel(date.take(8) + "01", date) }) { Text("Export Excel") }
    }
    if (years.isNotEmpty()) Text("Reports", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    years.forEach { y ->
        y.months.orEmpty().forEach { m -> Text("${m.label.orEmpty()}: ${m.visitCount ?: 0} visits on ${m.dayCount ?: 0} days") }
    }
}

/** A draft resolved as its row holds it: the party's name, owner, phone, address, city and kind. */
private fun resolveRequest(d: DsrMarketVisit) = DsrDraftResolveRequest(name = d.customerName.orEmpty(), ownerName = d.ownerName,
    contactPerson = d.ownerName, phone = d.contactNos, address = d.address, city = d.cityArea, location = d.location,
    distributorId = d.linkedDistributorId, kind = d.draftPartyKind)

/** One DSR dropdown master: its values, and a field to add a new one on the server. */
@Composable
private fun DsrMaster(title: String, values: List<String>, noun: String, add: (String, (Boolean) -> Unit) -> Unit) {
    var value by remember { mutableStateOf("") }
    Text("$title: " + values.joinToString(", "))
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, { value = it }, label = { Text("New $noun") }, singleLine = true, modifier = Modifier.weight(1f))
        TextButton(onClick = { add(value) { ok -> if (ok) value = "" } }) { Text("Add $noun") }
    }
}
