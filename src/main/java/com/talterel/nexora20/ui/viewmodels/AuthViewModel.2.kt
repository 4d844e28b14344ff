package com.talterel.nexora20.ui.viewmodels

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talterel.nexora20.data.model.AmUploadPrompt
import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.ArticlePriceHistoryEntry
import com.talterel.nexora20.data.model.ArticleSeasonSnapshot
import com.talterel.nexora20.data.model.AskNexoraTroubleshootEntry
import com.talterel.nexora20.data.model.BdMyDayState
import com.talterel.nexora20.data.model.BdParty360CreateData
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.data.model.DailyCallQuestion
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DistributorGrievance
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem
import com.talterel.nexora20.data.model.DistributorSecondarySalesItem
import com.talterel.nexora20.data.model.DistributorZoneData
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.DsrPartyMatchCandidate
import com.talterel.nexora20.data.model.DsrReportYearFolder
import com.talterel.nexora20.data.model.DsrVisitCreateData
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.FoUploadPrompt
import com.talterel.nexora20.data.model.GrievanceDistributorOption
import com.talterel.nexora20.data.model.HopFabricBank
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.HopRateCompareData
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.NexoraSuccessResponse
import com.talterel.nexora20.data.model.NoSheetPrompt
import com.talterel.nexora20.data.model.OrderMatchMultiSoConflict
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.data.model.Party360Data
import com.talterel.nexora20.data.model.PartyMasterImportResult
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.model.PaymentCollectionResponse
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoSummary
import com.talterel.nexora20.data.model.PjpMonthData
import com.talterel.nexora20.data.model.PjpWeekData
import com.talterel.nexora20.data.model.SoDirectAmConfirmPrompt
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoPickPrompt
import com.talterel.nexora20.data.model.StatementOfAccountData
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaDistributorTargetsData
import com.talterel.nexora20.data.model.TaMonthlyData
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.data.model.VyaparImportApplyData
import com.talterel.nexora20.data.model.VyaparImportPreviewData
import com.talterel.nexora20.data.network.NexoraApi
import com.talterel.nexora20.ui.screens.PendingSoDistributorBucket
import com.talterel.nexora20.ui.viewmodels.core.NexoraAuthCoordinator
import com.talterel.nexora20.util.VisitingCardScanStage
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Nexora 2.0 — root ViewModel.
 *
 * Exposes the state of its feature modules ([NexoraAuthCoordinator]):
 *   - [HopViewModel]             — customers, documents, ledger, articles, Vyapar import
 *   - [OrderDeskViewModel]       — SO packs / filled orders, order match, payment collection
 *   - [BdOperationsViewModel]    — My Day, targets, todos, PJP, Party 360, DSR, grievances, call lists
 *   - [CloudSettingsViewModel]   — Google Drive backup, troubleshooting
 */
class AuthViewModel(
    application: Application,
) : ViewModel(), NexoraAuthCoordinator {
    /**
     * hop must be declared before orderDesk and bd because both take it in their constructors, and
     * property initializers run top to bottom. Moving it below them would hand them a reference
     * that is not yet initialised. It is the override required by NexoraAuthCoordinator, so the
     * coordinator and the modules share this one instance.
     */
    override val hop = HopViewModel(application)
    /**
     * orderDesk and bd receive the same hop instance. Customer and article state they read through
     * it is the state that hop's own flows expose here.
     */
    private val orderDesk = OrderDeskViewModel(application, hop)
    private val bd = BdOperationsViewModel(application, hop)
    /**
     * cloud depends only on the Application and is independent of hop.
     */
    private val cloud = CloudSettingsViewModel(application)

    /**
     * The wipe is handed this coordinator so the module can reach shared members while it runs.
     */
    fun wipeAllHopModuleData() {
        hop.wipeAllHopModuleData(this)
        // The logout message is reset as soon as the module call returns, whatever the outcome of
        // the wipe itself.
        logoutMessage = ""
    }

    /**
     * Both multi-SO resolve variants take this coordinator, but dismissing the conflict does not.
     * Dismissal only changes order-desk state.
     */
    fun applyOrderMatchMultiSoResolveDistinct() = orderDesk.applyOrderMatchMultiSoResolveDistinct(this)

    fun applyOrderMatchMultiSoResolveCombined() = orderDesk.applyOrderMatchMultiSoResolveCombined(this)

    fun dismissOrderMatchMultiSoConflict() = orderDesk.dismissOrderMatchMultiSoConflict()

    /**
     * Every flow property below is a custom getter that forwards to a module on each read. Nothing
     * is cached in this class, so collectors always see the module's current property.
     */
    val hopRateCompare: StateFlow<HopRateCompareData> get() = hop.hopRateCompare
    val hopFabricBank: StateFlow<HopFabricBank> get() = hop.hopFabricBank
    val hopModuleError: StateFlow<String> get() = hop.hopModuleError
    val isHopWipeBusy: StateFlow<Boolean> get() = hop.isHopWipeBusy

    val selectedCustomer: StateFlow<Customer?> get() = hop.selectedCustomer

    val isCustomerDetailLoading: StateFlow<Boolean> get() = hop.isCustomerDetailLoading

    val partyLedger: StateFlow<List<PartyTransaction>> get() = hop.partyLedger

    val partyLedgerError: StateFlow<String> get() = hop.partyLedgerError

    fun clearPartyLedgerError() = hop.clearPartyLedgerError()

    fun clearCustomerDetail() = hop.clearCustomerDetail()

    val docPreview: StateFlow<DocPreview?> get() = hop.docPreview

    val docPreviewError: StateFlow<String> get() = hop.docPreviewError

    fun loadDocPreview(action: String, targetId: String) = hop.loadDocPreview(action, targetId)

    fun clearDocPreviewError() = hop.clearDocPreviewError()

    fun clearDocPreview() = hop.clearDocPreview()

    val articles: StateFlow<List<ArticleMaster>> get() = hop.articles
    val articlesCanEdit: StateFlow<Boolean> get() = hop.articlesCanEdit
    val isArticlesLoading: StateFlow<Boolean> get() = hop.isArticlesLoading
    val articlesError: StateFlow<String> get() = hop.articlesError
    val selectedArticle: StateFlow<ArticleMaster?> get() = hop.selectedArticle
    val articlePriceHistory: StateFlow<List<ArticlePriceHistoryEntry>> get() = hop.articlePriceHistory
    val articleSeasonSnapshots: StateFlow<List<ArticleSeasonSnapshot>> get() = hop.articleSeasonSnapshots
    val isArticleDetailLoading: StateFlow<Boolean> get() = hop.isArticleDetailLoading
    val isAmUploading: StateFlow<Boolean> get() = hop.isAmUploading
    val isManualAmSaving: StateFlow<Boolean> get() = hop.isManualAmSaving
    val manualAmError: StateFlow<String> get() = hop.manualAmError
    val amUploadPrompt: StateFlow<AmUploadPrompt?> get() = hop.amUploadPrompt
    val articleDetailError: StateFlow<String> get() = hop.articleDetailError

    val vyaparImportPreview: StateFlow<VyaparImportPreviewData?> get() = hop.vyaparImportPreview
    val vyaparImportFileName: StateFlow<String> get() = hop.vyaparImportFileName
    val isVyaparImportBusy: StateFlow<Boolean> get() = hop.isVyaparImportBusy
    val vyaparImportBusyMessage: StateFlow<String> get() = hop.vyaparImportBusyMessage
    val vyaparImportApplyResult: StateFlow<VyaparImportApplyData?> get() = hop.vyaparImportApplyResult

    fun uploadAmPdf(context: Context, uri: Uri, updateExisting: Boolean) = hop.uploadAmPdf(context, uri, updateExisting)

    fun saveManualArticleMaster(body: Map<String, Any?>) = hop.saveManualArticleMaster(body)

    fun dismissAmPrompt() = hop.dismissAmPrompt()

    fun clearAmUploadPdfRaw() = hop.clearAmUploadPdfRaw()

    fun loadArticleDetail(masterId: Long) = hop.loadArticleDetail(masterId)

    fun clearArticleDetailError() = hop.clearArticleDetailError()

    fun clearSelectedArticle() = hop.clearSelectedArticle()

    fun importVyaparReport(context: Context, uri: Uri) = hop.importVyaparReport(context, uri)

    fun applyVyaparImport(mode: String) = hop.applyVyaparImport(mode)

    fun clearVyaparImportPreview() = hop.clearVyaparImportPreview()

    fun consumeVyaparImportApplyResultOnce() = hop.consumeVyaparImportApplyResultOnce()

    val hopFirmProfile: StateFlow<HopFirmProfile> get() = hop.hopFirmProfile
    val isHopFirmProfileLoading: StateFlow<Boolean> get() = hop.isHopFirmProfileLoading

    val soPackAnalyze: StateFlow<SoPackAnalyzeData?> get() = orderDesk.soPackAnalyze

    val isSoPackUploading: StateFlow<Boolean> get() = orderDesk.isSoPackUploading

    val soPackError: StateFlow<String> get() = orderDesk.soPackError

    val soPackBusyTitle: StateFlow<String> get() = orderDesk.soPackBusyTitle
    val soPackBusyTip: StateFlow<String> get() = orderDesk.soPackBusyTip
    val soPackBusyEyebrow: StateFlow<String> get() = orderDesk.soPackBusyEyebrow

    val soPackFoPickPrompt: StateFlow<SoPackFoPickPrompt?> get() = orderDesk.soPackFoPickPrompt
    val soDirectAmPrompt: StateFlow<SoDirectAmConfirmPrompt?> get() = orderDesk.soDirectAmPrompt
    val noSheetPrompt: StateFlow<NoSheetPrompt?> get() = orderDesk.noSheetPrompt

    val filledOrders: StateFlow<List<FilledOrderSummary>> get() = orderDesk.filledOrders

    val filledOrdersError: StateFlow<String> get() = orderDesk.filledOrdersError
    val isFoUploading: StateFlow<Boolean> get() = orderDesk.isFoUploading
    val foUploadError: StateFlow<String> get() = orderDesk.foUploadError
    val foUploadPrompt: StateFlow<FoUploadPrompt?> get() = orderDesk.foUploadPrompt

    val orderMatchRuns: StateFlow<List<OrderMatchRunSummary>> get() = orderDesk.orderMatchRuns
    val isOrderMatchLoading: StateFlow<Boolean> get() = orderDesk.isOrderMatchLoading
    val orderMatchError: StateFlow<String> get() = orderDesk.orderMatchError
    val orderMatchDetail: StateFlow<OrderMatchRunDetail?> get() = orderDesk.orderMatchDetail
    val isOrderMatchDetailLoading: StateFlow<Boolean> get() = orderDesk.isOrderMatchDetailLoading
    val orderMatchDetailError: StateFlow<String> get() = orderDesk.orderMatchDetailError

    val pendingSoBuckets: StateFlow<List<PendingSoDistributorBucket>> get() = orderDesk.pendingSoBuckets
    val isPendingSoLoading: StateFlow<Boolean> get() = orderDesk.isPendingSoLoading
    val pendingSoError: StateFlow<String> get() = orderDesk.pendingSoError
    val orderMatchMultiSoConflict: StateFlow<OrderMatchMultiSoConflict?> get() = orderDesk.orderMatchMultiSoConflict
    val orderMatchFocusSo: StateFlow<String?> get() = orderDesk.orderMatchFocusSo

    fun refreshOrderDeskPendingSo() = orderDesk.refreshOrderDeskPendingSo()

    fun refreshOrderMatchHistory() = orderDesk.refreshOrderMatchHistory()

    /**
     * Arguments are forwarded by position. newSoKey and matchExistingSoKey are both String, so
     * swapping them here or in the module would still compile and send each key in the other's
     * place.
     */
    fun uploadSoPackFile(
        uri: Uri,
        filename: String,
        raw: ByteArray,
        newSoKey: String,
        matchExistingSoKey: String,
        useTemplateAsAm: Boolean,
    ) = orderDesk.uploadSoPackFile(uri, filename, raw, newSoKey, matchExistingSoKey, useTemplateAsAm)

    fun dismissSoPackFoPick() = orderDesk.dismissSoPackFoPick()

    fun dismissSoDirectAmPrompt() = orderDesk.dismissSoDirectAmPrompt()

    fun dismissNoSheetPrompt() = orderDesk.dismissNoSheetPrompt()

    fun clearOrderMatchMultiSoConfirmHandoff() = orderDesk.clearOrderMatchMultiSoConfirmHandoff()

    /**
     * token, filename and rawBase64 are all String and forwarded by position, so their order must
     * match the module's parameter list exactly.
     */
    fun applyOrderMatchFoPendingSoPick(
        token: String,
        filename: String,
        rawBase64: String,
        pendingSoKeys: List<String>,
    ) = orderDesk.applyOrderMatchFoPendingSoPick(token, filename, rawBase64, pendingSoKeys, this)

    fun skipOrderMatchStageWithoutSoForNoSheet(token: String) = orderDesk.skipOrderMatchStageWithoutSoForNoSheet(token, this)

    fun refreshFilledOrders() = orderDesk.refreshFilledOrders()

    fun uploadFoSheet(context: Context, uri: Uri) = orderDesk.uploadFoSheet(context, uri)

    fun dismissFoSoPickPrompt() = orderDesk.dismissFoSoPickPrompt()

    /**
     * foToken, filename, rawBase64 and mergeTargetSoNo are all String and forwarded positionally;
     * reordering any of them would compile unnoticed.
     */
    fun applyFoSoPick(foToken: String, filename: String, rawBase64: String, mergeTargetSoNo: String) = orderDesk.applyFoSoPick(foToken, filename, rawBase64, mergeTargetSoNo, this)

    val paymentCollection: StateFlow<PaymentCollectionResponse?> get() = orderDesk.paymentCollection
    val isPaymentCollectionLoading: StateFlow<Boolean> get() = orderDesk.isPaymentCollectionLoading
    val paymentCollectionError: StateFlow<String> get() = orderDesk.paymentCollectionError
    val isPaymentCollectionSaving: StateFlow<Boolean> get() = orderDesk.isPaymentCollectionSaving

    /**
     * Payment-collection loads and edits all take this coordinator, including the plain refresh.
     */
    fun refreshPaymentCollection() = orderDesk.refreshPaymentCollection(this)

    fun updatePaymentCollectionEntry(entryId: Long, field: String, value: String) = orderDesk.updatePaymentCollectionEntry(entryId, field, value, this)

    fun setPaymentCollectionAutoExplain(enabled: Boolean) = orderDesk.setPaymentCollectionAutoExplain(enabled, this)

    fun uploadPaymentCollectionFiles(files: List<Triple<String, String, String>>) =
        orderDesk.uploadPaymentCollectionFiles(files, this)

    fun updatePaymentCollectionProfile(autoExplainDefault: Boolean) =
        orderDesk.updatePaymentCollectionProfile(autoExplainDefault, this)

    fun downloadPaymentCollectionWhatsapp(entryId: Long, reminderDate: String, reason: String?) =
        orderDesk.downloadPaymentCollectionWhatsapp(entryId, reminderDate, reason, this)

    val pendingOrderPdf: StateFlow<File?> get() = orderDesk.pendingOrderPdf
    val pendingOrderPdfTitle: StateFlow<String?> get() = orderDesk.pendingOrderPdfTitle
    fun clearPendingOrderPdf() = orderDesk.clearPendingOrderPdf()

    val isOrderDeskDeleting: StateFlow<Boolean> get() = orderDesk.isOrderDeskDeleting

    fun refreshOrderMatchRuns() = orderDesk.refreshOrderMatchRuns()

    fun loadOrderMatchDetail(matchId: Long) = orderDesk.loadOrderMatchDetail(matchId)

    fun clearOrderMatchDetail() = orderDesk.clearOrderMatchDetail()

    fun deleteOrderMatchRun(matchId: Long) = orderDesk.deleteOrderMatchRun(matchId, this)

    fun recalcLastOrderMatch() = orderDesk.recalcLastOrderMatch(this)

    /**
     * Unlike the other order-desk calls, this and the capacity-trend regeneration also receive
     * _message directly, alongside the coordinator.
     */
    fun recalcOrderMatchRun(matchId: Long) = orderDesk.recalcOrderMatchRun(matchId, _message, this)

    fun regenerateFoMatchCapacityTrendSnapshot() = orderDesk.regenerateFoMatchCapacityTrendSnapshot(_message, this)

    fun deleteFilledOrder(summary: FilledOrderSummary) = orderDesk.deleteFilledOrder(summary, this)

    val myDay: StateFlow<BdMyDayState?> get() = bd.myDay
    val myDayError: StateFlow<String> get() = bd.myDayError
    fun clearMyDayError() = bd.clearMyDayError()

    val taDistributorTargets: StateFlow<Map<Long, TaDistributorTargetsData?>> get() = bd.taDistributorTargets
    val taBreakupByYear: StateFlow<Map<Long, TaBreakupData?>> get() = bd.taBreakupByYear
    val taOthersLinesByYear: StateFlow<Map<Long, TaOthersLinesData?>> get() = bd.taOthersLinesByYear
    val taTargetsLoadingYearId: StateFlow<Long?> get() = bd.taTargetsLoadingYearId
    val isTaSaving: StateFlow<Boolean> get() = bd.isTaSaving

    /**
     * The Long key passed here is the one the targets map is indexed by, and
     * taTargetsLoadingYearId reports which key is in flight.
     */
    fun loadAchievementDistributorTargets(plFyId: Long, refresh: Boolean = false) = bd.loadAchievementDistributorTargets(plFyId, refresh)

    fun loadTaBreakup(plFinancialYearId: Long, year: Int, refresh: Boolean = false) = bd.loadTaBreakup(plFinancialYearId, year, refresh)

    /**
     * onDone receives only a Boolean, so callers learn success or failure but get no error text
     * through this call.
     */
    fun saveTaBreakup(year: Int, weights: Map<String, Double>, othersLines: List<Map<String, Any>>, onDone: (Boolean) -> Unit) = bd.saveTaBreakup(year, weights, othersLines, onDone, this)

    val taMonthly: StateFlow<TaMonthlyData?> get() = bd.taMonthly
    val taMonthlyYearMonth: StateFlow<String?> get() = bd.taMonthlyYearMonth
    val isTaMonthlyLoading: StateFlow<Boolean> get() = bd.isTaMonthlyLoading

    fun loadTaMonthly(yearMonth: String, refresh: Boolean = false) = bd.loadTaMonthly(yearMonth, refresh)

    fun refreshTaMonthly() = bd.refreshTaMonthly()

    /**
     * Unlike saveTaBreakup, these monthly edits report an optional String with the Boolean. They
     * also do not pass the coordinator.
     */
    fun editTaMonthlyTotal(yearMonth: String, totalInr: Double, depth: String, onDone: (Boolean, String?) -> Unit) = bd.editTaMonthlyTotal(yearMonth, totalInr, depth, onDone)

    fun editRetailerTargetRow(yearMonth: String, distributorId: Long, retailerId: Long, monthlyTargetInr: Double, onDone: (Boolean, String?) -> Unit) = bd.editRetailerTargetRow(yearMonth, distributorId, retailerId, monthlyTargetInr, onDone)

    fun clearTaSaveError() = bd.clearTaSaveError()

    fun loadMyDay(refresh: Boolean = false) = bd.loadMyDay(refresh)

    fun checkIn(token: String) = bd.checkIn(token, this)

    fun checkOut(token: String) = bd.checkOut(token, this)

    fun submitDayWork(token: String, text: String) = bd.submitDayWork(token, text, this)

    fun clearDayWorkLog(token: String) = bd.clearDayWorkLog(token, this)

    fun submitTaReport(plFinancialYearId: Long, year: Int, finalUnit: String, notes: String, onDone: (Boolean) -> Unit) = bd.submitTaReport(plFinancialYearId, year, finalUnit, notes, onDone, this)

    val personalTodos: StateFlow<List<PersonalTodo>> get() = bd.personalTodos
    val personalTodoSummary: StateFlow<PersonalTodoSummary> get() = bd.personalTodoSummary
    val personalTodosError: StateFlow<String> get() = bd.personalTodosError
    val personalTodoUndoId: StateFlow<Long> get() = bd.personalTodoUndoId
    val personalTodosForReminders: StateFlow<List<PersonalTodo>> get() = bd.personalTodosForReminders

    fun loadPersonalTodos() = bd.loadPersonalTodos()

    fun addPersonalTodo(text: String) = bd.addPersonalTodo(text, this)

    fun restorePersonalTodo(id: Long) = bd.restorePersonalTodo(id, this)

    fun togglePersonalTodoDone(id: Long) = bd.togglePersonalTodoDone(id, this)

    fun deletePersonalTodo(id: Long) = bd.deletePersonalTodo(id, this)

    fun clearPersonalTodoUndoHint() = bd.clearPersonalTodoUndoHint()

    val pjpMonth: StateFlow<PjpMonthData?> get() = bd.pjpMonth
    val pjpError: StateFlow<String> get() = bd.pjpError

    val pjpWeek: StateFlow<PjpWeekData?> get() = bd.pjpWeek
    val pjpWeekOffset: StateFlow<Int> get() = bd.pjpWeekOffset

    fun loadPjp(refresh: Boolean = false) = bd.loadPjp(refresh)

    fun nextPjpWeek() = bd.nextPjpWeek()

    fun prevPjpWeek() = bd.prevPjpWeek()

    val party360: StateFlow<Party360Data?> get() = bd.party360
    val party360Error: StateFlow<String> get() = bd.party360Error
    val party360FromCache: StateFlow<Boolean> get() = bd.party360FromCache

    fun searchParty360(search: String, tier: String) = bd.searchParty360(search, tier, this)

    val isVisitLogging: StateFlow<Boolean> get() = bd.isVisitLogging

    /**
     * All seventeen values are forwarded by position. purpose, objective, areaVisited,
     * outcomeSummary and outcomeTags are adjacent Strings, and locationLat and locationLng are
     * adjacent Doubles. A swap in either list would compile and silently store fields in the wrong
     * slots.
     */
    fun logParty360Visit(
        token: String,
        partyId: Long,
        visitType: String,
        purpose: String,
        objective: String,
        areaVisited: String,
        outcomeSummary: String,
        outcomeTags: String,
        followUpNeeded: Boolean,
        followUpDate: String,
        locationLat: Double,
        locationLng: Double,
        locationAddress: String,
        geofenceValidated: Boolean,
        durationMinutes: Int,
        draftKey: String,
        photoJpeg: ByteArray?,
    ) = bd.logParty360Visit(
        token, partyId, visitType, purpose, objective, areaVisited, outcomeSummary, outcomeTags,
        followUpNeeded, followUpDate, locationLat, locationLng, locationAddress, geofenceValidated,
        durationMinutes, draftKey, photoJpeg, this,
    )

    val isCreatingParty: StateFlow<Boolean> get() = bd.isCreatingParty
    val createPartyError: StateFlow<String> get() = bd.createPartyError

    fun createBdParty(body: Map<String, Any>, onDone: (BdParty360CreateData?) -> Unit) = bd.createBdParty(body, onDone)

    fun clearParty360Error() = bd.clearParty360Error()

    val dsrVisits: StateFlow<List<DsrMarketVisit>> get() = bd.dsrVisits
    val isDsrLoading: StateFlow<Boolean> get() = bd.isDsrLoading
    val isDsrSaving: StateFlow<Boolean> get() = bd.isDsrSaving
    val isDsrExporting: StateFlow<Boolean> get() = bd.isDsrExporting
    val isDsrImporting: StateFlow<Boolean> get() = bd.isDsrImporting
    val dsrError: StateFlow<String> get() = bd.dsrError
    val dsrExportBytes: StateFlow<Pair<String, ByteArray>?> get() = bd.dsrExportBytes

    /**
     * With no arguments, q is empty and reportScope is "daily".
     */
    fun loadDsrVisits(q: String = "", reportScope: String = "daily") = bd.loadDsrVisits(q, reportScope)

    fun aiParseDsr(
        token: String,
        text: String,
        visitDate: String,
        onDone: (List<Map<String, Any?>>, String, List<String>) -> Unit,
    ) = bd.aiParseDsr(token, text, visitDate, onDone, this)

    /**
     * Single-visit creation does not pass the coordinator, while the bulk variant below does.
     */
    fun createDsrVisit(
        body: Map<String, Any>,
        photoJpeg: ByteArray?,
        onDone: (DsrVisitCreateData?) -> Unit,
    ) = bd.createDsrVisit(body, photoJpeg, onDone)

    /**
     * Each pair carries one visit body and its optional photo. onDone receives a list of created
     * results rather than one per call.
     */
    fun createDsrVisitsBulk(
        visits: List<Pair<Map<String, Any>, ByteArray?>>,
        onDone: (List<DsrVisitCreateData>) -> Unit,
    ) = bd.createDsrVisitsBulk(visits, onDone, this)

    fun prepareDsrExport(scope: String, year: Int? = null, month: Int? = null) = bd.prepareDsrExport(scope, year, month)

    /**
     * mode defaults to "V2". onDone receives null when the module produces no PDF bytes.
     */
    fun exportDsrVisitToPdf(visitId: Long, mode: String = "V2", onDone: (ByteArray?) -> Unit) = bd.exportDsrVisitToPdf(visitId, mode, onDone, this)

    fun clearDsrError() = bd.clearDsrError()

    val partyMasterExportBytes: StateFlow<Pair<String, ByteArray>?> get() = bd.partyMasterExportBytes
    val isPartyMasterIoBusy: StateFlow<Boolean> get() = bd.isPartyMasterIoBusy

    fun preparePartyMasterExport() = bd.preparePartyMasterExport()

    fun clearPartyMasterExportBytes() = bd.clearPartyMasterExportBytes()

    fun importPartyMasterFromUri(
        context: Context,
        uri: Uri,
        onDone: (PartyMasterImportResult?) -> Unit,
    ) = bd.importPartyMasterFromUri(context, uri, onDone, this)

    fun clearDsrExportBytes() = bd.clearDsrExportBytes()

    val distributorZone: StateFlow<DistributorZoneData?> get() = bd.distributorZone
    val distributorZoneError: StateFlow<String> get() = bd.distributorZoneError
    fun loadDistributorZone() = bd.loadDistributorZone()

    val distributorPaymentStatus: StateFlow<List<DistributorPaymentStatusItem>> get() = bd.distributorPaymentStatus
    val distributorPaymentStatusError: StateFlow<String> get() = bd.distributorPaymentStatusError
    fun loadDistributorPaymentStatus() = bd.loadDistributorPaymentStatus()

    val distributorSecondarySales: StateFlow<List<DistributorSecondarySalesItem>> get() = bd.distributorSecondarySales
    val distributorSecondarySalesError: StateFlow<String> get() = bd.distributorSecondarySalesError
    fun loadDistributorSecondarySales(month: String = "") = bd.loadDistributorSecondarySales(month)

    val grievances: StateFlow<List<DistributorGrievance>> get() = bd.grievances
    val grievanceDistributors: StateFlow<List<GrievanceDistributorOption>> get() = bd.grievanceDistributors
    val grievanceOpenCount: StateFlow<Int> get() = bd.grievanceOpenCount
    val grievanceClosedCount: StateFlow<Int> get() = bd.grievanceClosedCount
    val grievanceError: StateFlow<String> get() = bd.grievanceError
    fun loadGrievances(status: String = "") = bd.loadGrievances(status)

    fun createGrievance(body: Map<String, Any>, onDone: (NexoraSuccessResponse?) -> Unit) = bd.createGrievance(body, onDone)

    fun updateGrievance(id: Long, body: Map<String, Any>, onDone: (NexoraSuccessResponse?) -> Unit) = bd.updateGrievance(id, body, onDone)

    val soaExportBytes: StateFlow<Pair<String, ByteArray>?> get() = bd.soaExportBytes
    val soaError: StateFlow<String> get() = bd.soaError
    val soaLastMeta: StateFlow<String> get() = bd.soaLastMeta
    val soaStatement: StateFlow<StatementOfAccountData?> get() = bd.soaStatement
    fun loadSoa(customerId: Long, dateFrom: String = "", dateTo: String = "") = bd.loadSoa(customerId, dateFrom, dateTo)

    fun exportSoaPdf(customerId: Long) = bd.exportSoaPdf(customerId)

    fun clearSoaExport() = bd.clearSoaExport()

    fun clearSoaData() = bd.clearSoaData()

    val dsrCompetitorBrands: StateFlow<List<String>> get() = bd.dsrCompetitorBrands
    val dsrMainCategories: StateFlow<List<String>> get() = bd.dsrMainCategories
    val dsrLowStockReasons: StateFlow<List<String>> get() = bd.dsrLowStockReasons
    val dsrVisitIssues: StateFlow<List<String>> get() = bd.dsrVisitIssues
    val dsrPlacementCategories: StateFlow<List<String>> get() = bd.dsrPlacementCategories
    val dsrDrafts: StateFlow<List<DsrMarketVisit>> get() = bd.dsrDrafts
    val dsrOpenDates: StateFlow<List<String>> get() = bd.dsrOpenDates
    val dsrWorkingDayClosed: StateFlow<String> get() = bd.dsrWorkingDayClosed
    val dsrReportYears: StateFlow<List<DsrReportYearFolder>> get() = bd.dsrReportYears
    val dsrArchiveVisits: StateFlow<List<DsrMarketVisit>> get() = bd.dsrArchiveVisits
    val isDsrArchiveLoading: StateFlow<Boolean> get() = bd.isDsrArchiveLoading
    val dsrResolveCandidates: StateFlow<List<DsrPartyMatchCandidate>> get() = bd.dsrResolveCandidates
    fun loadDsrMasters() = bd.loadDsrMasters()
    fun rememberDsrMasterValue(type: String, raw: String) = bd.rememberDsrMasterValue(type, raw, this)
    fun loadDsrDrafts() = bd.loadDsrDrafts()
    fun getOrCreateDsrDraft() = bd.getOrCreateDsrDraft()
    fun saveDsrDraftFields(draftId: Long, fields: Map<String, Any>) = bd.saveDsrDraftFields(draftId, fields)
    fun deleteDsrDraft(draftId: Long) = bd.deleteDsrDraft(draftId)
    /**
     * Unlike most DSR actions, this calls the network service directly instead of forwarding to
     * bd.
     */
    fun bulkDeleteDsrVisits(ids: List<Long>) {
        viewModelScope.launch {
            // A missing token ends the coroutine silently, before session recovery is attempted.
            val token = authToken ?: return@launch
            // A null result from recoverSession also ends the coroutine without a message.
            if (recoverSession() == null) return@launch
            // runCatching discards both the response and any error. No flow in this class changes
            // afterwards, so the visible DSR lists only change when they are loaded again.
            runCatching { NexoraApi.service.bulkDeleteDsrVisits(token, ids) }
        }
    }
    fun loadDsrYears() = bd.loadDsrYears()
    fun loadDsrArchive(year: String, month: String) = bd.loadDsrArchive(year, month)
    /**
     * Uses the same token and session guards as bulkDeleteDsrVisits, for a single id. It also
     * gives the same silent handling of the outcome.
     */
    fun swipeDeleteDsrVisit(visitId: Long) {
        viewModelScope.launch {
            val token = authToken ?: return@launch
            if (recoverSession() == null) return@launch
            runCatching { NexoraApi.service.deleteDsrVisit(token, visitId) }
        }
    }
    fun lookupDsrVisitingCard(name: String, firmName: String) = bd.lookupDsrVisitingCard(name, firmName, this)
    fun clearDsrVisitingCard() = bd.clearDsrVisitingCard()
    /**
     * This path checks the token before launching and does not call recoverSession. With no token,
     * no coroutine starts and the loading flag is never set.
     */
    fun resolveDsrImportParty(body: Map<String, Any?>) {
        val token = authToken ?: return
        viewModelScope.launch {
            // updateProfileLoading brackets the request. Since runCatching absorbs failures, the
            // reset to false runs after both success and failure.
            updateProfileLoading(true)
            // A null candidates list in the response is stored as an empty list.
            runCatching { NexoraApi.service.resolveDsrImportParty(token, body) }
                .onSuccess { res -> orderDesk._dsrResolveCandidates.value = res.candidates.orEmpty() }
                .onFailure {
                    // Candidates are emptied on failure so an earlier match list is not left
                    // showing beside the error. The exception message is used when present,
                    // otherwise a fixed text.
                    orderDesk._dsrResolveCandidates.value = emptyList()
                    emitMessageAsync(it.message ?: "Could not resolve party.")
                }
            updateProfileLoading(false)
        }
    }
    /**
     * Clearing goes through bd, while resolveDsrImportParty above writes to orderDesk's candidate
     * flow.
     */
    fun clearDsrResolveCandidates() = bd.clearDsrResolveCandidates()

    val approachDistributors: StateFlow<List<ApproachDistributor>> get() = bd.approachDistributors
    val isApproachLoading: StateFlow<Boolean> get() = bd.isApproachLoading
    val isApproachSaving: StateFlow<Boolean> get() = bd.isApproachSaving
    val approachError: StateFlow<String> get() = bd.approachError
    fun clearApproachError() = bd.clearApproachError()

    val callListBatches: StateFlow<List<CallListBatch>> get() = bd.callListBatches
    val callListActive: StateFlow<CallListBatch?> get() = bd.callListActive
    val callListRows: StateFlow<List<CallListRow>> get() = bd.callListRows
    val callListTotal: StateFlow<Int> get() = bd.callListTotal
    val isCallListLoading: StateFlow<Boolean> get() = bd.isCallListLoading
    val isCallListSaving: StateFlow<Boolean> get() = bd.isCallListSaving
    val callListError: StateFlow<String> get() = bd.callListError
    fun clearCallListError() = bd.clearCallListError()

    val dailyRetailerQueue: StateFlow<List<DailyRetailerCallItem>> get() = bd.dailyRetailerQueue
    val dailyCallQuestions: StateFlow<List<DailyCallQuestion>> get() = bd.dailyCallQuestions
    val dailyQuestionRefs: StateFlow<List<String>> get() = bd.dailyQuestionRefs
    val dailyCallArchive: StateFlow<DailyCallArchiveTree?> get() = bd.dailyCallArchive
    val dailyCallArchiveDay: StateFlow<DailyCallArchiveDayData?> get() = bd.dailyCallArchiveDay

    val distributors: StateFlow<List<DistributorParty>> get() = bd.distributors
    val retailers: StateFlow<List<DistributorParty>> get() = bd.retailers
    val distributorsError: StateFlow<String> get() = bd.distributorsError

    fun loadDailyRetailerQueue() = bd.loadDailyRetailerQueue()

    fun loadDailyCallQuestions(refresh: Boolean = false) = bd.loadDailyCallQuestions(refresh)

    fun loadDailyCallArchive(refresh: Boolean = false) = bd.loadDailyCallArchive(refresh)

    fun loadDailyCallArchiveDay(date: String, refresh: Boolean = false) = bd.loadDailyCallArchiveDay(date, refresh)

    /**
     * onDone takes no arguments, so it signals completion only and carries no success flag.
     */
    fun submitDailyRetailerCall(body: Map<String, Any>, onDone: () -> Unit) = bd.submitDailyRetailerCall(body, onDone, this)

    fun closeDailyRetailerCallForToday(onDone: () -> Unit) = bd.closeDailyRetailerCallForToday(onDone, this)

    fun loadDailyIntelligence(filterType: String = "all", unreadOnly: Boolean = false) =
        bd.loadDailyIntelligence(filterType, unreadOnly)

    fun loadDistributors() = bd.loadDistributors()

    fun loadDailyPartyOptions(refresh: Boolean = false) = bd.loadDailyPartyOptions(refresh)

    /**
     * The callback defaults to a no-op, so the draft can be requested without handling the id
     * here. ensureMarketVisitDraftId below requires a callback and receives only the id.
     */
    fun getOrCreateMarketVisitDraftId(onDraftId: (Long, Boolean) -> Unit = { _, _ -> }) = bd.getOrCreateMarketVisitDraftId(onDraftId)

    fun ensureMarketVisitDraftId(onDraftId: (Long) -> Unit) = bd.ensureMarketVisitDraftId(onDraftId)

    fun saveMarketVisitDraftFields(fields: Map<String, Any>) = bd.saveMarketVisitDraftFields(fields)

    fun saveMarketVisitDraftPhoto(photoJpeg: ByteArray?, hint: String) = bd.saveMarketVisitDraftPhoto(photoJpeg, hint)

    fun deleteMarketVisitDraft(draftId: Long) = bd.deleteMarketVisitDraft(draftId)

    val marketVisitFormDraft: StateFlow<MarketVisitFormDraft?> get() = bd.marketVisitFormDraft
    val marketVisitDraftReady: StateFlow<Boolean> get() = bd.marketVisitDraftReady

    fun consumeMarketVisitFormDraft() = bd.consumeMarketVisitFormDraft()

    val isScanningCard: StateFlow<Boolean> get() = bd.isScanningCard
    val scanCardStage: StateFlow<VisitingCardScanStage?> get() = bd.scanCardStage
    val scannedCardFields: StateFlow<VisitingCardFields?> get() = bd.scannedCardFields
    val scanCardNote: StateFlow<String> get() = bd.scanCardNote

    fun uploadDailyPhoto(draftKey: String, jpeg: ByteArray) = bd.uploadDailyPhoto(draftKey, jpeg, this)

    fun clearDailyBundle() = bd.clearDailyBundle()

    /**
     * autopsyJpeg may be null. When a photo is present it travels with the body in the same call.
     */
    fun submitDailyVisit(body: Map<String, Any>, autopsyJpeg: ByteArray?, onDone: () -> Unit) = bd.submitDailyVisit(body, autopsyJpeg, onDone, this)

    /**
     * From here on, state comes from cloud, which was built without hop.
     */
    val askNexoraTroubleshoot: StateFlow<List<AskNexoraTroubleshootEntry>> get() = cloud.askNexoraTroubleshoot
    val askNexoraTroubleshootError: StateFlow<String> get() = cloud.askNexoraTroubleshootError
    val askNexoraTroubleshootExportBytes: StateFlow<Pair<String, ByteArray>?> get() = cloud.askNexoraTroubleshootExportBytes

    fun loadAskNexoraTroubleshooting(startDate: String = "", endDate: String = "") = cloud.loadAskNexoraTroubleshooting(startDate, endDate)

    fun exportAskNexoraTroubleshooting(startDate: String = "", endDate: String = "") = cloud.exportAskNexoraTroubleshooting(startDate, endDate)

    fun clearAskNexoraTroubleshootExport() = cloud.clearAskNexoraTroubleshootExport()

    val gdriveConnected: StateFlow<Boolean> get() = cloud.gdriveConnected
    val gdriveStatusText: StateFlow<String> get() = cloud.gdriveStatusText
    val gdriveBackupReady: StateFlow<Boolean> get() = cloud.gdriveBackupReady
    val gdriveBackupFolders: StateFlow<List<String>> get() = cloud.gdriveBackupFolders

    fun loadGdriveStatus() = cloud.loadGdriveStatus()
}
