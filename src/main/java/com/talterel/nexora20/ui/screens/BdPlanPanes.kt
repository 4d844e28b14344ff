/*
 * Plain panes of the BD shell: the Permanent Journey Plan
 * (PJP), Target vs Achievement, Customers (distributors, retailers, approach prospects) and the
 * Article Master. Each reads and drives its ViewModel through AuthViewModel; DashboardScreen's
 * BD shell shows them.
 */
package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.talterel.nexora20.data.model.ArticleMasterManualCreateRequest
import com.talterel.nexora20.data.model.CreateDistributorRequest
import com.talterel.nexora20.data.model.PjpDayRequest
import com.talterel.nexora20.data.model.TaManualCategoryCatalogItem
import com.talterel.nexora20.ui.hop.GSTIN_RE
import com.talterel.nexora20.ui.util.IfscAutoFill
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.ui.viewmodels.readUriBytes
import java.time.YearMonth
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = modifier)

@Composable
private fun PaneColumn(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }

/** PJP: the month plan (set or clear a day), this week, and an Excel import with its conflicts. */
@Composable
fun BdPjpPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val month by vm.pjpMonth.collectAsState()
    val week by vm.pjpWeek.collectAsState()
    val error by vm.pjpError.collectAsState()
    val conflict by vm.pjpImportConflict.collectAsState()
    val progress by vm.pjpImportConflictProgress.collectAsState()
    val importing by vm.isPjpImporting.collectAsState()
    var ym by remember { mutableStateOf(YearMonth.now().toString()) }
    var date by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var activity by remember { mutableStateOf("") }
    var fromPlace by remember { mutableStateOf("") }
    var toPlace by remember { mutableStateOf("") }
    var particulars by remember { mutableStateOf("") }
    var km by remember { mutableStateOf("") }
    var nightStay by remember { mutableStateOf("") }
    var dayType by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val bytes = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        vm.importPjpExcel(MultipartBody.Part.createFormData("file", uri.lastPathSegment ?: "pjp.xlsx",
            bytes.toRequestBody("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaTypeOrNull())))
    }
    LaunchedEffect(ym) { vm.bd.fetchPjpMonth(ym); vm.fetchPjpWeek() }
    PaneColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { ym = YearMonth.parse(ym).minusMonths(1).toString() }) { Text("Prev month") }
            Title(ym)
            TextButton(onClick = { ym = YearMonth.parse(ym).plusMonths(1).toString() }) { Text("Next month") }
        }
        month?.stats?.let { Text("Planned ${it.plannedDays ?: 0} of ${it.daysInMonth ?: 0} days · ${it.outstationNights ?: 0} nights out") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Field("Plan date", date, { date = it })
        Field("Place to visit", place, { place = it })
        Field("Business activity", activity, { activity = it })
        Field("From place", fromPlace, { fromPlace = it })
        Field("To place", toPlace, { toPlace = it })
        Field("Particulars", particulars, { particulars = it })
        Field("Travel km", km, { km = it })
        Field("Night stay", nightStay, { nightStay = it })
        Row {
            listOf(null to "Working day", "leave" to "Leave", "holiday" to "Holiday").forEach { (v, label) ->
                FilterChip(selected = dayType == v, onClick = { dayType = v }, label = { Text(label) })
            }
        }
        Button(onClick = {
            vm.bd.savePjpDay(date.trim(), PjpDayRequest(placeToVisit = place, fromPlace = fromPlace.ifBlank { null }, toPlace = toPlace.ifBlank { null },
                businessActivity = activity.ifBlank { null }, particulars = particulars.ifBlank { null }, travelKms = km.toDoubleOrNull(),
                nightStay = nightStay.ifBlank { null }, dayType = dayType)) { ok ->
                if (ok) { place = ""; activity = ""; fromPlace = ""; toPlace = ""; particulars = ""; km = ""; nightStay = ""; dayType = null }
            }
        }) { Text("Save day") }
        month?.days.orEmpty().forEach { d ->
            val planDate = d.planDate ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(listOfNotNull(planDate, d.placeToVisit, d.businessActivity, d.dayType).joinToString(" · "), Modifier.weight(1f))
                TextButton(onClick = {
                    date = planDate; place = d.placeToVisit.orEmpty(); activity = d.businessActivity.orEmpty(); fromPlace = d.fromPlace.orEmpty()
                    toPlace = d.toPlace.orEmpty(); particulars = d.particulars.orEmpty(); km = d.travelKms?.toString().orEmpty()
                    nightStay = d.nightStay.orEmpty(); dayType = d.dayType
                }) { Text("Edit") }
                TextButton(onClick = { vm.bd.clearPjpDay(planDate) }) { Text("Clear") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.prevPjpWeek() }) { Text("Prev week") }
            Title("Week ${week?.startDate.orEmpty()} – ${week?.endDate.orEmpty()}")
            TextButton(onClick = { vm.nextPjpWeek() }) { Text("Next week") }
        }
        week?.days.orEmpty().forEach { Text("${it.dayName.orEmpty()} ${it.planDate.orEmpty()}: ${it.placeToVisit.orEmpty()}") }
        Button(enabled = !importing, onClick = { picker.launch(arrayOf("*/*")) }) { Text("Import Excel") }
        conflict?.let { c ->
            Title("Conflict ${progress?.first ?: 1} of ${progress?.second ?: 1}: ${c.planDate.orEmpty()}")
            Text("Saved: ${c.existing?.placeToVisit.orEmpty()} · Excel: ${c.incoming?.placeToVisit.orEmpty()}")
            Row {
                TextButton(onClick = { vm.bd.resolvePjpImportConflict(false) }) { Text("Keep saved") }
                TextButton(onClick = { vm.bd.resolvePjpImportConflict(true) }) { Text("Use Excel") }
                TextButton(onClick = { vm.bd.cancelPjpImportConflicts() }) { Text("Stop") }
            }
        }
    }
}

/**
 * Target vs Achievement: the FY overview; a new FY and its target; per FY the distributor targets,
 * the breakup, the Others lines and the achievement channels; monthly entries; manual categories.
 */
@Composable
fun BdTargetPane(vm: AuthViewModel) {
    val bd = vm.bd
    val myDay by vm.myDay.collectAsState()
    val saving by bd.isTaSaving.collectAsState()
    val targets by bd.taDistributorTargets.collectAsState()
    val breakups by bd.taBreakupByYear.collectAsState()
    val others by bd.taOthersLinesByYear.collectAsState()
    val monthly by bd.taMonthly.collectAsState()
    var fy by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf<Pair<Long, String>?>(null) }
    var open by remember { mutableStateOf<Long?>(null) }
    var dist by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var month by remember { mutableStateOf(YearMonth.now().toString()) }
    var category by remember { mutableStateOf("") }
    var categories by remember { mutableStateOf(emptyList<String>()) }
    var nick by remember { mutableStateOf("") }
    var achievement by remember { mutableStateOf("") }
    var secondary by remember { mutableStateOf("") }
    var throughMonth by remember { mutableStateOf("") }
    // The amount typed for each manual category (rupees), sent with the Others lines or a distributor's achievement.
    val catAmounts = remember { mutableStateMapOf<String, String>() }
    val catalog = categories.ifEmpty { breakups[open]?.manualCategoryCatalog.orEmpty().mapNotNull { it.name } }
    val catLines = { catalog.mapNotNull { n -> catAmounts[n]?.toDoubleOrNull()?.let { n to it } } }
    val rupees = { lakhs: Double? -> lakhs?.let { Math.round(it * 1e5).toString() }.orEmpty() }
    val onCategories = { ok: Boolean, list: List<TaManualCategoryCatalogItem> -> if (ok) categories = list.mapNotNull { it.name } }
    LaunchedEffect(Unit) { vm.loadMyDay() }
    PaneColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field("Financial year", fy, { fy = it }, Modifier.weight(1f))
            Button(enabled = !saving, onClick = { vm.createTaYear(fy) { ok -> if (ok) fy = "" } }) { Text("Create FY") }
        }
        Field("FY target (₹)", target, { target = it })
        confirm?.let { (id, text) ->
            Text(text)
            TextButton(onClick = { confirm = null; bd.saveTaFyManualTarget(id, target.toDoubleOrNull() ?: 0.0, true) }) { Text("Keep both") }
        }
        Title("FY overview")
        myDay?.fyRows.orEmpty().forEach { r ->
            val id = r.id ?: return@forEach
            Text("FY ${r.fy.orEmpty()} · Target ${r.target ?: 0.0} ${r.unit.orEmpty()} · Achieved ${r.achievement ?: 0.0} (${r.percentage ?: 0.0}%)")
            Row {
                TextButton(enabled = !saving, onClick = {
                    bd.saveTaFyManualTarget(id, target.toDoubleOrNull() ?: 0.0, false,
                        onNeedsConfirm = { d, m -> confirm = id to "Distributor targets $d · manual $m" })
                }) { Text("Set target") }
                TextButton(onClick = { open = id; bd.loadTaYearDetail(id, force = true) }) { Text("Open") }
                TextButton(onClick = { bd.deleteTaYear(id) }) { Text("Delete FY") }
            }
            if (open != id) return@forEach
            val c = r.channels
            Row {
                listOf("Manual" to (c?.manual == true), "SO" to (c?.so == true), "CI" to (c?.ci != false)).forEach { (name, on) ->
                    TextButton(onClick = {
                        bd.saveTaAchievementChannels(id, if (name == "Manual") !on else c?.manual == true,
                            if (name == "SO") !on else c?.so == true, if (name == "CI") !on else c?.ci != false) { vm.loadMyDay() }
                    }) { Text("$name ${if (on) "on" else "off"}") }
                }
            }
            Field("Distributor", dist, { dist = it })
            Field("Nickname", nick, { nick = it })
            Field("Amount (₹)", amount, { amount = it })
            catalog.forEach { n -> Field("$n (₹)", catAmounts[n].orEmpty(), { catAmounts[n] = it }) }
            Row {
                TextButton(onClick = { bd.saveTaDistributorTarget(id, dist.trim(), amount.toDoubleOrNull() ?: 0.0, nick.ifBlank { null }) }) { Text("Save distributor target") }
                TextButton(onClick = {
                    val lines = others[id]?.lines.orEmpty().map { it.name() to (it.amountRupees ?: 0.0) } + (dist.trim() to (amount.toDoubleOrNull() ?: 0.0))
                    val othersTarget = targets[id]?.rows.orEmpty().firstOrNull { it.isOthers == true }?.targetRupees ?: 0.0
                    bd.saveTaOthersLines(id, othersTarget, lines, catLines())
                }) { Text("Add Others line") }
            }
            Field("Achievement (₹)", achievement, { achievement = it })
            Field("Secondary sales (₹)", secondary, { secondary = it })
            Field("Through month (1-12)", throughMonth, { throughMonth = it })
            TextButton(enabled = !saving, onClick = {
                bd.saveTaDistributorTargetAndAchievement(id, dist.trim(), amount.toDoubleOrNull() ?: 0.0, achievement.toDoubleOrNull() ?: 0.0,
                    nick.ifBlank { null }, catLines(), secondary.toDoubleOrNull(), throughMonth.toIntOrNull(), null)
            }) { Text("Save target and achievement") }
            Title("Distributor targets")
            targets[id]?.rows.orEmpty().forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${t.displayLabel ?: t.distributorName.orEmpty()}: ${t.targetLakhs ?: 0.0} lakhs", Modifier.weight(1f))
                    TextButton(onClick = { bd.deleteTaDistributorTarget(id, t.distributorName.orEmpty()) }) { Text("Remove") }
                }
            }
            Title("Breakup")
            breakups[id]?.breakup.orEmpty().forEach { b ->
                val manual = listOfNotNull(b.manualThroughMonth?.let { "till month $it" }, b.secondarySalesManual?.let { "secondary $it lakhs" }) +
                    b.manualCategories.orEmpty().map { "${it.label()} ${it.amountLakhs ?: 0.0} lakhs" }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${b.distributorName.orEmpty()}: ${b.achievementLakhs ?: 0.0} of ${b.targetLakhs ?: 0.0} lakhs (${b.percentage ?: 0.0}%)" +
                        manual.joinToString("") { " · $it" }, Modifier.weight(1f))
                    TextButton(onClick = {
                        dist = b.distributorName.orEmpty(); nick = b.nick.orEmpty(); amount = rupees(b.targetLakhs); achievement = rupees(b.achievementManual)
                        secondary = rupees(b.secondarySalesManual); throughMonth = b.manualThroughMonth?.toString().orEmpty()
                        catAmounts.clear(); b.manualCategories.orEmpty().forEach { catAmounts[it.label()] = rupees(it.amountLakhs) }
                    }) { Text("Edit") }
                }
            }
            Title("Others")
            others[id]?.lines.orEmpty().forEach { Text("${it.name()}: ${it.amountLakhs ?: 0.0} lakhs") }
        }
        Title("Monthly entries")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field("Month", month, { month = it }, Modifier.weight(1f))
            TextButton(onClick = { bd.setTaMonthlyYearMonth(month) }) { Text("Show") }
        }
        Button(enabled = !saving, onClick = { bd.saveTaMonthlyEntry(month.trim(), dist.trim(), amount.toDoubleOrNull() ?: 0.0, nick.ifBlank { null }) }) { Text("Save monthly") }
        monthly?.rows.orEmpty().forEach { Text("${monthly?.yearMonth.orEmpty()} · ${it.distributorName.orEmpty()}: ₹${it.amountRupees ?: 0.0}${it.nick?.let { n -> " · $n" }.orEmpty()}") }
        Title("Manual categories")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field("Category", category, { category = it }, Modifier.weight(1f))
            TextButton(onClick = { bd.addTaManualCategory(category.trim(), onCategories) }) { Text("Add category") }
        }
        catalog.forEach { n ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(n, Modifier.weight(1f))
                TextButton(onClick = { bd.deleteTaManualCategory(n, onCategories) }) { Text("Remove") }
            }
        }
    }
}

/** Customers: distributors, retailers and approach prospects; add, edit, delete, Party 360, bulk upload and export. */
@Composable
fun BdPartyPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val bd = vm.bd
    val distributors by bd.distributors.collectAsState()
    val retailers by bd.retailers.collectAsState()
    val prospects by bd.approachDistributors.collectAsState()
    val error by bd.createPartyError.collectAsState()
    val approachError by bd.approachError.collectAsState()
    val party360 by bd.party360.collectAsState()
    val export = vm.partyMasterExportBytes.collectAsState()
    val approachSaving by bd.isApproachSaving.collectAsState()
    var tab by remember { mutableStateOf("distributor") }
    var editing by remember { mutableStateOf<Long?>(null) }
    val firmS = remember { mutableStateOf("") }
    var firm by firmS
    var phone by remember { mutableStateOf("") }
    val gstS = remember { mutableStateOf("") }
    var gst by gstS
    var city by remember { mutableStateOf("") }
    var ifsc by remember { mutableStateOf("") }
    val hintS = remember { mutableStateOf("") }
    val hint by hintS
    var note by remember { mutableStateOf("") }
    // The GSTIN lookup fills these from the registration.
    val contact = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val state = remember { mutableStateOf("") }
    val pincode = remember { mutableStateOf("") }
    // The tab's further fields by their JSON names (prospectMore, retailerMore, distributorMore).
    val more = remember { mutableStateMapOf<String, String>() }
    val gstFetching = remember { mutableStateOf(false) }
    val lastAutoFetchedGst = remember { mutableStateOf("") }
    val gstOk = GSTIN_RE.matches(gst.trim().uppercase())
    // Deletes wait for the user's yes: a party tagged with its kind, or a prospect.
    val pendingDelete = remember { mutableStateOf<Pair<String, com.talterel.nexora20.data.model.DistributorParty>?>(null) }
    val pendingProspectDelete = remember { mutableStateOf<com.talterel.nexora20.data.model.ApproachDistributor?>(null) }
    val editingProspect = remember { mutableStateOf<com.talterel.nexora20.data.model.ApproachDistributor?>(null) }
    // The retailers' distributor: picked by name, it filters the list, goes with a new retailer and the export.
    val retailerFilterDistId = remember { mutableStateOf<Long?>(null) }
    val distPickerQuery = remember { mutableStateOf("") }
    val distPickerExpanded = remember { mutableStateOf(false) }
    val clear = { editing = null; firm = ""; phone = ""; gst = ""; city = ""
        listOf(contact, address, location, state, pincode).forEach { it.value = "" }; more.clear(); editingProspect.value = null }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val bytes = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        bd.bulkUploadPartyMaster(tab, bytes, uri.lastPathSegment.orEmpty())
    }
    LaunchedEffect(Unit) { bd.fetchDistributors(force = true); bd.fetchApproachDistributors() }
    LaunchedEffect(gst, tab) {
        if (tab == "distributor") autoFetchGstin(gstOk, gstS, vm, gstFetching, lastAutoFetchedGst, hintS, firmS, contact, address, location, state, pincode)
        if (tab == "retailer") autoFetchGstinR(gstOk, gstS, vm, gstFetching, lastAutoFetchedGst, hintS, firmS, address, location, state, pincode)
    }
    // The Excel export is saved to Downloads as the market-visit export is, then let go.
    LaunchedEffect(export.value) { saveDsrExport(export, ctx, vm, vm::clearPartyMasterExportBytes) }
    LaunchedEffect(editingProspect.value) {
        editingProspect.value?.let { a -> editing = a.id; firm = a.firmName.orEmpty(); city = a.cityArea.orEmpty()
            contact.value = a.ownerName.orEmpty(); phone = a.contactNos.orEmpty(); location.value = a.location.orEmpty()
            address.value = a.address.orEmpty(); loadMore(more, a, prospectMore) }
    }
    pendingDelete.value?.let { (kind, p) ->
        AlertDialog(onDismissRequest = { pendingDelete.value = null },
            title = { Text("Delete ${p.displayName()}?") },
            confirmButton = { TextButton(onClick = { pendingDelete.value = null; bd.deleteParty(kind, p.id!!) }) { Text("Yes, delete") } },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Keep") } })
    }
    pendingProspectDelete.value?.let { a ->
        AlertDialog(onDismissRequest = { pendingProspectDelete.value = null },
            title = { Text("Delete ${a.firmName.orEmpty()}?") },
            confirmButton = { TextButton(onClick = { pendingProspectDelete.value = null; a.id?.let { bd.deleteApproachDistributor(it) } }) { Text("Yes, delete") } },
            dismissButton = { TextButton(onClick = { pendingProspectDelete.value = null }) { Text("Keep") } })
    }
    PaneColumn {
        Row {
            TextButton(onClick = { tab = "distributor"; clear() }) { Text("Distributors") }
            TextButton(onClick = { tab = "retailer"; clear() }) { Text("Retailers") }
            TextButton(onClick = { tab = "approach"; clear() }) { Text("Prospects") }
        }
        Field(if (tab == "retailer") "Shop name" else "Firm name", firm, { firm = it })
        if (tab == "approach") {
            Field("City / area", city, { city = it })
            Field("Owner", contact.value, { contact.value = it })
            Field("Contact numbers", phone, { phone = it })
            Field("Location", location.value, { location.value = it })
            Field("Address", address.value, { address.value = it })
        } else {
            Field("Phone", phone, { phone = it })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Field("GSTIN", gst, { gst = it }, Modifier.weight(1f))
                TextButton(enabled = !gstFetching.value, onClick = {
                    if (tab == "retailer") fetchMastersGstinR(gstOk, vm, gstS, gstFetching, lastAutoFetchedGst, hintS, firmS, address, location, state, pincode, fromManualButton = true)
                    else fetchMastersGstin(gstOk, vm, gstS, gstFetching, lastAutoFetchedGst, hintS, firmS, contact, address, location, state, pincode, fromManualButton = true)
                }) { Text("Look up") }
            }
            if (hint.isNotBlank()) Text(hint)
            Field("Contact person", contact.value, { contact.value = it })
            Field("Address", address.value, { address.value = it })
            Field("City", location.value, { location.value = it })
            if (tab == "retailer") Field("State", state.value, { state.value = it })
            Field("Pincode", pincode.value, { pincode.value = it })
        }
        when (tab) { "approach" -> prospectMore; "retailer" -> retailerMore; else -> distributorMore }
            .forEach { (label, key) -> Field(label, more[key].orEmpty(), { more[key] = it }) }
        if (tab == "retailer") {
            Field("Distributor", distPickerQuery.value, { distPickerQuery.value = it; distPickerExpanded.value = it.isNotBlank() })
            if (distPickerExpanded.value) distributors.filter { it.displayName().contains(distPickerQuery.value.trim(), ignoreCase = true) }.forEach { d ->
                TextButton(onClick = ResetDistributorPicker(d, {}, retailerFilterDistId, distPickerQuery, distPickerExpanded)) { Text(d.displayName()) }
            }
            retailerFilterDistId.value?.let { id ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Of ${distributors.firstOrNull { it.id == id }?.displayName().orEmpty()}")
                    TextButton(onClick = { retailerFilterDistId.value = null }) { Text("All distributors") }
                }
            }
        }
        Row {
            Button(onClick = {
                val done = { clear() }
                val id = editing
                val cats = more["main_categories"].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
                when {
                    tab == "approach" && id == null -> bd.createApproachDistributor(firm, contact.value, phone, city, location.value, address.value, more["monthly_ht"], cats, more["customer_type"], done)
                    tab == "approach" -> bd.updateApproachDistributor(id!!, firm, contact.value, phone, city, location.value, address.value, more["monthly_ht"], cats, more["customer_type"], done)
                    tab == "retailer" && id == null -> bd.createRetailer(firm, retailerFilterDistId.value, contact.value, phone, more["phone_number_2"], more["email"], address.value.ifBlank { null }, location.value.ifBlank { null }, state.value.ifBlank { null }, pincode.value.ifBlank { null }, gst, more["category"], done)
                    tab == "retailer" -> bd.updateRetailer(id!!, firm, retailerFilterDistId.value, contact.value, phone, more["phone_number_2"], more["email"], address.value.ifBlank { null }, location.value.ifBlank { null }, state.value.ifBlank { null }, pincode.value.ifBlank { null }, gst, more["category"], done)
                    id == null -> bd.createDistributor(distributorRequest(firm, contact.value, phone, gst, address.value, location.value, pincode.value, more), done)
                    else -> bd.updateDistributor(id, distributorRequest(firm, contact.value, phone, gst, address.value, location.value, pincode.value, more), done)
                }
            }) { Text(if (editing == null) "Add" else "Update") }
            if (editing != null) TextButton(onClick = clear) { Text("Cancel") }
        }
        (error ?: approachError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (tab == "approach") {
            Field("Note", note, { note = it })
            prospects.forEach { a ->
                val id = a.id ?: return@forEach
                ApproachDistributorRowContent(a, approachSaving, editingProspect, MaterialTheme.colorScheme, pendingProspectDelete)
                a.notes.orEmpty().forEach { Text("  – ${it.text.orEmpty()}") }
                Row {
                    TextButton(onClick = { bd.addApproachDistributorNote(id, note) { note = "" } }) { Text("Add note") }
                    TextButton(onClick = { bd.confirmApproachDistributor(id) { bd.fetchDistributors(force = true) } }) { Text("Confirm") }
                }
            }
            return@PaneColumn
        }
        Row {
            TextButton(onClick = { picker.launch(arrayOf("*/*")) }) { Text("Bulk upload") }
            TextButton(onClick = { bd.exportPartyMaster(tab, retailerFilterDistId.value.takeIf { tab == "retailer" }) }) { Text("Export") }
            TextButton(onClick = { bd.syncPartyMasterIfNeeded(forceCheck = true) }) { Text("Sync") }
        }
        Field("IFSC", ifsc, { ifsc = it })
        IfscAutoFill(ifsc) {}
        party360?.let { p ->
            Title("360: ${p.party?.get("firm_name")?.takeIf { !it.isJsonNull }?.asString ?: p.party?.get("name")?.asString.orEmpty()}")
            Text("Phone ${p.phone.orEmpty()} · ${p.filledOrders.orEmpty().size} filled order(s) · ${p.visits.orEmpty().size} visit(s)")
            TextButton(onClick = { bd.clearParty360() }) { Text("Close 360") }
        }
        (if (tab == "retailer") retailers.filter { r -> retailerFilterDistId.value.let { it == null || r.distributorId == it } } else distributors).forEach { p ->
            val id = p.id ?: return@forEach
            Text("${p.displayName()} · ${p.phoneNumber ?: p.phone ?: "—"}${p.gstNo?.let { " · $it" }.orEmpty()}")
            Row {
                TextButton(onClick = {
                    editing = id; firm = p.displayName(); phone = p.phoneNumber ?: p.phone.orEmpty(); gst = p.gstNo.orEmpty()
                    contact.value = p.displayOwnerOrConcern().orEmpty(); address.value = p.address.orEmpty(); location.value = p.location.orEmpty()
                    state.value = p.state.orEmpty(); pincode.value = p.pincode.orEmpty()
                    if (tab == "retailer") retailerFilterDistId.value = p.distributorId
                    loadMore(more, p, if (tab == "retailer") retailerMore else distributorMore)
                }) { Text("Edit") }
                TextButton(onClick = { bd.openParty360(tab, id) }) { Text("360") }
                TextButton(onClick = if (tab == "retailer") ConfirmRetailerDelete(p, pendingDelete) else ConfirmDistributorDelete(p, pendingDelete)) { Text("Delete") }
            }
        }
    }
}

private fun distributorRequest(firm: String, contact: String, phone: String, gst: String, address: String, location: String, pincode: String,
    more: Map<String, String>) = Gson().let { g ->
    val json = g.toJsonTree(CreateDistributorRequest(firmName = firm, name = contact.ifBlank { null }, phoneNumber = phone, gstNo = gst.ifBlank { null },
        address = address.ifBlank { null }, location = location.ifBlank { null }, pincode = pincode.ifBlank { null })).asJsonObject
    more.filterValues { it.isNotBlank() }.forEach { (k, v) -> json.addProperty(k, v.trim()) }
    g.fromJson(json, CreateDistributorRequest::class.java)
}

/** The further fields of each kind of party: label and JSON name, as its request sends and its record gives back. */
private val prospectMore = listOf("Monthly HT" to "monthly_ht", "Main categories" to "main_categories", "Customer type" to "customer_type")
private val retailerMore = listOf("Phone 2" to "phone_number_2", "E-mail" to "email", "Category" to "category")
private val distributorMore = listOf("Nick name" to "firm_nick_name", "Distributor code" to "distributor_code", "Buyer code" to "buyer_code",
    "Contact's role" to "contact_person_role", "Phone 2" to "phone_number_2", "E-mail" to "email", "Zone" to "zone", "Territory" to "territory",
    "Region" to "region", "Payment terms" to "payment_terms", "Credit limit" to "credit_limit", "Birthday" to "birthday",
    "Anniversary" to "anniversary", "Secondary distributor" to "secondary_distributor_name",
    "Secondary distributor's phone" to "secondary_distributor_phone_number", "Secondary distributor's birthday" to "secondary_distributor_birthday",
    "Secondary distributor's anniversary" to "secondary_distributor_anniversary", "Sales executive" to "sales_executive_name",
    "Sales executive's phone" to "sales_executive_phone_number", "Sales executive's e-mail" to "sales_executive_email",
    "Sales executive's birthday" to "sales_executive_birthday", "Sales executive's anniversary" to "sales_executive_anniversary")

/** Fills [more] with what [record] holds under each of [fields]' JSON names. */
private fun loadMore(more: MutableMap<String, String>, record: Any, fields: List<Pair<String, String>>) {
    val json = Gson().toJsonTree(record).asJsonObject
    fields.forEach { (_, key) -> more[key] = json.get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty() }
}

/** The manual add's fields beyond category, brand, size, prices and season: label and JSON name. */
private val articleMore = listOf("Product type" to "product_type", "Colour" to "color", "TC" to "tc", "BS size" to "bs_size",
    "Ex-mill price" to "ex_mill_price", "Bale pack" to "bale_pack_size", "Packing" to "packing", "Blend" to "blend", "Units" to "units",
    "Print style" to "print_style")

/** Article Master: the list, an article's detail (price history, seasons), upload, manual add. */
@Composable
fun BdArticlesPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val articles by vm.articles.collectAsState()
    val error by vm.articlesError.collectAsState()
    val selected by vm.selectedArticle.collectAsState()
    val history by vm.articlePriceHistory.collectAsState()
    val seasons by vm.articleSeasonSnapshots.collectAsState()
    val prompt by vm.amUploadPrompt.collectAsState()
    val uploading by vm.isAmUploading.collectAsState()
    val manualError by vm.manualAmError.collectAsState()
    var category by remember { mutableStateOf("") }
    var brand by remember { mutableStateOf("") }
    var size by remember { mutableStateOf("") }
    var mrp by remember { mutableStateOf("") }
    var ptr by remember { mutableStateOf("") }
    var season by remember { mutableStateOf("") }
    // The manual add's further fields by their JSON names (articleMore).
    val more = remember { mutableStateMapOf<String, String>() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) vm.uploadAmPdf(ctx, uri, false) }
    LaunchedEffect(Unit) { vm.fetchArticles() }
    PaneColumn {
        Button(enabled = !uploading, onClick = { picker.launch(arrayOf("*/*")) }) { Text("Upload article master") }
        AmUploadPromptHost(prompt, uploading, { c, s -> vm.hop.confirmAmUploadCategory(c, s) },
            { vm.hop.applyAmConflictResolutions(it) }, { vm.dismissAmPrompt() })
        Title("Add manually")
        Field("Category", category, { category = it })
        Field("Brand", brand, { brand = it })
        Field("Size", size, { size = it })
        Field("MRP", mrp, { mrp = it })
        Field("PTR", ptr, { ptr = it })
        Field("Season", season, { season = it })
        articleMore.forEach { (label, key) -> Field(label, more[key].orEmpty(), { more[key] = it }) }
        Button(onClick = {
            vm.hop.createManualArticle(ArticleMasterManualCreateRequest(category = category, productType = more["product_type"]?.ifBlank { null },
                brand = brand, size = size, color = more["color"]?.ifBlank { null }, tc = more["tc"]?.ifBlank { null },
                bsSize = more["bs_size"]?.ifBlank { null }, mrp = mrp.toDoubleOrNull(), ptr = ptr.toDoubleOrNull(),
                exMillPrice = more["ex_mill_price"]?.toDoubleOrNull(), balePackSize = more["bale_pack_size"]?.ifBlank { null },
                seasonTag = season.ifBlank { null }, packing = more["packing"]?.ifBlank { null }, blend = more["blend"]?.ifBlank { null },
                units = more["units"]?.ifBlank { null }, printStyle = more["print_style"]?.ifBlank { null })) { ok ->
                if (ok) { brand = ""; size = ""; mrp = ""; ptr = ""; more.clear() }
            }
        }) { Text("Save article") }
        manualError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        selected?.let { a ->
            Title("${a.brand.orEmpty()} · ${a.size.orEmpty()} · ${a.category.orEmpty()}")
            Text("MRP ${a.mrp ?: "—"} · PTR ${a.ptr ?: "—"} · Season ${a.seasonTag ?: "—"}")
            Text("Type ${a.productType ?: "—"} · Ex-mill ${a.exMillPrice ?: "—"} · Bale pack ${a.balePackSize ?: "—"}")
            a.extraAttributes?.takeIf { it.isNotEmpty() }?.let { x -> Text(articleMore.filter { it.second in x }.joinToString(" · ") { "${it.first} ${x[it.second]}" }) }
            history.forEach { Text("${it.changedAt.orEmpty().take(10)} ${it.fieldChanged.orEmpty()}: ${it.oldValue.orEmpty()} → ${it.newValue.orEmpty()}") }
            seasons.forEach { Text("${it.seasonTag.orEmpty()}: MRP ${it.mrp ?: "—"} · PTR ${it.ptr ?: "—"}") }
            TextButton(onClick = { vm.hop.clearArticleDetail() }) { Text("Close") }
        }
        Title("Articles (${articles.size})")
        error?.takeIf { articles.isEmpty() }?.let { Text(it) }
        articles.forEach { a ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${a.brand.orEmpty()} · ${a.size.orEmpty()} · MRP ${a.mrp ?: "—"}", Modifier.weight(1f))
                TextButton(onClick = { vm.openArticleDetail(a) }) { Text("Open") }
            }
        }
    }
}
