package com.talterel.nexora20.ui.viewmodels

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.*
import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.data.model.ApproachDistributorRequest
import com.talterel.nexora20.data.model.BdMyDayState
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListFilters
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.data.model.CallListRowUpdateRequest
import com.talterel.nexora20.data.model.CreateDistributorRequest
import com.talterel.nexora20.data.model.CreateRetailerRequest
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.data.model.DailyCallQuestion
import com.talterel.nexora20.data.model.DailyRetailerAnswersRequest
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DailyRetailerQa
import com.talterel.nexora20.data.model.DailyRetailerStatusRequest
import com.talterel.nexora20.data.model.DistributorGrievance
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem
import com.talterel.nexora20.data.model.DistributorSecondarySalesItem
import com.talterel.nexora20.data.model.DistributorZoneData
import com.talterel.nexora20.data.model.DsrDraftResolveRequest
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.DsrMarketVisitRequest
import com.talterel.nexora20.data.model.DsrPartyMatchCandidate
import com.talterel.nexora20.data.model.DsrReportYearFolder
import com.talterel.nexora20.data.model.ExecutiveHomeData
import com.talterel.nexora20.data.model.ExecutiveVisit
import com.talterel.nexora20.data.model.ExecutiveVisitRequest
import com.talterel.nexora20.data.model.FoSeasonCard
import com.talterel.nexora20.data.model.FyOverviewRow
import com.talterel.nexora20.data.model.GrievanceDistributorOption
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.Party360Data
import com.talterel.nexora20.data.model.Party360FilledOrder
import com.talterel.nexora20.data.model.Party360Outstanding
import com.talterel.nexora20.data.model.Party360Tracking
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoRequest
import com.talterel.nexora20.data.model.PersonalTodoSummary
import com.talterel.nexora20.data.model.PjpBulkUpsertRequest
import com.talterel.nexora20.data.model.PjpDayRequest
import com.talterel.nexora20.data.model.PjpImportConflict
import com.talterel.nexora20.data.model.PjpMonthData
import com.talterel.nexora20.data.model.PjpWeekData
import com.talterel.nexora20.data.model.StatementOfAccountData
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaDistributorTargetsData
import com.talterel.nexora20.data.model.TaManualCategoryAmount
import com.talterel.nexora20.data.model.TaManualCategoryCatalogItem
import com.talterel.nexora20.data.model.TaMonthlyData
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.data.model.UserProfileData
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.ui.util.InrCrLakh
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.ui.viewmodels.refreshReminderScheduleSource as loadReminderScheduleSource
import com.talterel.nexora20.util.DownloadNotifier
import com.talterel.nexora20.util.LocalCardConfidence
import com.talterel.nexora20.util.VisitingCardLocalOcr
import com.talterel.nexora20.util.VisitingCardLocalParser
import com.talterel.nexora20.util.VisitingCardScanStage
import com.talterel.nexora20.util.withColdStartRetry
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.YearMonth
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// State for the business-operations screens (my day, PJP, party 360, distributor,
// DSR, SOA, call list and visiting-card scanning), each mutable flow paired with
// its read-only counterpart.
/**
 * State holder for the BD operations screens, built on NexoraViewModelDeps. Each area keeps a
 * private MutableStateFlow and exposes a read-only StateFlow view of the same flow. Only this
 * class is meant to write the values; the UI reads them.
 */
class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    /**
     * Paging and timing limits for the party lists. A paged read capped at 40 pages of 500 rows
     * stops after at most 20,000 rows. The two times are in milliseconds: 120000 is two minutes
     * and 45000 is 45 seconds.
     */
    companion object {
        private const val PARTY_MAX_PAGES = 40
        private const val PARTY_PAGE_SIZE = 500
        private const val PARTY_SYNC_BACKOFF_MAX_MS = 120000L
        private const val PARTY_SYNC_DEBOUNCE_MS = 45000L
        const val BD_OPS_TAG = "BdOps"
    }

    /**
     * asStateFlow returns a read-only view that cannot be cast back to MutableStateFlow, so only
     * this class writes the state. Every flow here starts from a fixed default and is empty only
     * where its type is nullable.
     */
    internal val _myDay = MutableStateFlow(BdMyDayState())
    val myDay: StateFlow<BdMyDayState> = _myDay.asStateFlow()

    private val _myDayError = MutableStateFlow<String?>(null)
    val myDayError: StateFlow<String?> = _myDayError.asStateFlow()

    private val _isMyDayLoading = MutableStateFlow(false)
    val isMyDayLoading: StateFlow<Boolean> = _isMyDayLoading.asStateFlow()

    private val _isPersonalTodosLoading = MutableStateFlow(false)
    val isPersonalTodosLoading: StateFlow<Boolean> = _isPersonalTodosLoading.asStateFlow()


    // =========================================================================
    // PJP STATES
    // =========================================================================
    private val _isPjpLoading = MutableStateFlow(false)
    val isPjpLoading: StateFlow<Boolean> = _isPjpLoading.asStateFlow()

    private val _isPjpWeekLoading = MutableStateFlow(false)
    val isPjpWeekLoading: StateFlow<Boolean> = _isPjpWeekLoading.asStateFlow()

    private val _isPjpImporting = MutableStateFlow(false)
    val isPjpImporting: StateFlow<Boolean> = _isPjpImporting.asStateFlow()

    /**
     * Null when no conflict is held. The queue of further conflicts lives in the plain fields
     * below.
     */
    internal val _pjpImportConflict = MutableStateFlow<PjpImportConflict?>(null)
    val pjpImportConflict: StateFlow<PjpImportConflict?> = _pjpImportConflict.asStateFlow()

    /**
     * The progress value is null by default. The pair carries two Int counts for the conflict
     * flow.
     */
    internal val _pjpImportConflictProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val pjpImportConflictProgress: StateFlow<Pair<Int, Int>?> = _pjpImportConflictProgress.asStateFlow()

    /**
     * This is a plain list, not a flow. Adding or removing conflicts here notifies no observer.
     * Only writes to pjpImportConflict and its progress pair reach the UI.
     */
    internal var pjpImportConflictQueue: MutableList<PjpImportConflict> = mutableListOf()

    internal var pjpImportConflictTotal = 0

    private val _isParty360Loading = MutableStateFlow(false)
    val isParty360Loading: StateFlow<Boolean> = _isParty360Loading.asStateFlow()

    private val _isDistributorZoneLoading = MutableStateFlow(false)
    val isDistributorZoneLoading: StateFlow<Boolean> = _isDistributorZoneLoading.asStateFlow()


    // ── Distributor payment status ──

    private val _isDistributorPaymentStatusLoading = MutableStateFlow(false)

    val isDistributorPaymentStatusLoading: StateFlow<Boolean> = _isDistributorPaymentStatusLoading.asStateFlow()

    /**
     * One flag is shared by both add and update, so either call in flight sets it.
     */
    private val _isDistributorPaymentSaving = MutableStateFlow(false)

    val isDistributorPaymentSaving: StateFlow<Boolean> = _isDistributorPaymentSaving.asStateFlow()

    private val _isDistributorSecondarySalesLoading = MutableStateFlow(false)
    val isDistributorSecondarySalesLoading: StateFlow<Boolean> = _isDistributorSecondarySalesLoading.asStateFlow()


    // --- Distributor Secondary Sales (BD) ---
    private val _isDistributorSecondarySalesSaving = MutableStateFlow(false)

    val isDistributorSecondarySalesSaving: StateFlow<Boolean> = _isDistributorSecondarySalesSaving.asStateFlow()

    private val _isGrievancesLoading = MutableStateFlow(false)
    val isGrievancesLoading: StateFlow<Boolean> = _isGrievancesLoading.asStateFlow()

    private val _isGrievanceSaving = MutableStateFlow(false)
    val isGrievanceSaving: StateFlow<Boolean> = _isGrievanceSaving.asStateFlow()

    private val _isSoaGenerating = MutableStateFlow(false)
    val isSoaGenerating: StateFlow<Boolean> = _isSoaGenerating.asStateFlow()

    private val _isSoaDownloading = MutableStateFlow(false)
    val isSoaDownloading: StateFlow<Boolean> = _isSoaDownloading.asStateFlow()

    private val _isDistributorsLoading = MutableStateFlow(false)
    val isDistributorsLoading: StateFlow<Boolean> = _isDistributorsLoading.asStateFlow()

    // ── Market Visit form persisted draft ─────────────
    // The saved record-visit form draft, exposed as a StateFlow.
    // `_marketVisitDraftReady` flips to true once the first saved value
    // has been read.
    internal val _marketVisitFormDraft = MutableStateFlow<com.talterel.nexora20.data.model.MarketVisitFormDraft?>(null)
    val marketVisitFormDraft: StateFlow<MarketVisitFormDraft?> = _marketVisitFormDraft.asStateFlow()

    /**
     * The flag never returns to false in the code shown. Once the first read has finished, it
     * stays raised for the life of this instance.
     */
    private val _marketVisitDraftReady = MutableStateFlow(false)
    val marketVisitDraftReady: StateFlow<Boolean> = _marketVisitDraftReady.asStateFlow()

    /**
     * These three maps are keyed by Long. Setting a map equal to the current one emits nothing, so
     * a change must produce a map that differs by equals.
     */
    private val _taDistributorTargets = MutableStateFlow<Map<Long, TaDistributorTargetsData>>(emptyMap())
    val taDistributorTargets: StateFlow<Map<Long, TaDistributorTargetsData>> = _taDistributorTargets.asStateFlow()


    /**
     * Keyed by year id; each cached breakup holds its own copy of the category catalog.
     */
    private val _taBreakupByYear = MutableStateFlow<Map<Long, TaBreakupData>>(emptyMap())

    val taBreakupByYear: StateFlow<Map<Long, TaBreakupData>> = _taBreakupByYear.asStateFlow()

    // Other-lines data keyed by year id.
    private val _taOthersLinesByYear = MutableStateFlow<Map<Long, TaOthersLinesData>>(emptyMap())
    val taOthersLinesByYear: StateFlow<Map<Long, TaOthersLinesData>> = _taOthersLinesByYear.asStateFlow()

    // Year whose target data is currently being fetched.
    private val _taTargetsLoadingYearId = MutableStateFlow<Long?>(null)
    val taTargetsLoadingYearId: StateFlow<Long?> = _taTargetsLoadingYearId

    // True while a TA save or delete request is in flight.
    private val _isTaSaving = MutableStateFlow(false)

    val isTaSaving: StateFlow<Boolean> = _isTaSaving.asStateFlow()

    // ── TA monthly ──────────────────
    private val _taMonthly = MutableStateFlow<TaMonthlyData?>(null)
    val taMonthly: StateFlow<TaMonthlyData?> = _taMonthly

    /**
     * The value is formatted once, when this object is built, using the device's default time
     * zone. It does not roll over when the month changes while the instance is alive. Locale.US
     * keeps the output as ASCII digits in the yyyy-MM shape on every device locale, so it stays
     * comparable with other yyyy-MM strings.
     */
    private val _taMonthlyYearMonth = MutableStateFlow(
        java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US).format(java.util.Date())
    )
    val taMonthlyYearMonth: StateFlow<String> = _taMonthlyYearMonth.asStateFlow()

    private val _isTaMonthlyLoading = MutableStateFlow(false)
    val isTaMonthlyLoading: StateFlow<Boolean> = _isTaMonthlyLoading.asStateFlow()

    private val _personalTodos = MutableStateFlow<List<PersonalTodo>>(emptyList())
    val personalTodos: StateFlow<List<PersonalTodo>> = _personalTodos.asStateFlow()

    private val _personalTodoSummary = MutableStateFlow<PersonalTodoSummary?>(null)
    val personalTodoSummary: StateFlow<PersonalTodoSummary?> = _personalTodoSummary.asStateFlow()

    private val _personalTodosError = MutableStateFlow<String?>(null)
    val personalTodosError: StateFlow<String?> = _personalTodosError.asStateFlow()

    /**
     * Null when no id is held. Because the type is Long?, any real id, including 0, stays distinct
     * from "none".
     */
    internal val _personalTodoUndoId = MutableStateFlow<Long?>(null)
    val personalTodoUndoId: StateFlow<Long?> = _personalTodoUndoId.asStateFlow()

    internal val _personalTodosForReminders = MutableStateFlow<List<PersonalTodo>>(emptyList())
    val personalTodosForReminders: StateFlow<List<PersonalTodo>> = _personalTodosForReminders.asStateFlow()

    /**
     * Filter values kept between calls, each null when unset. They are not flows, so changing one
     * alone refreshes nothing.
     */
    private var personalTodoQuery: String? = null
    private var personalTodoBucket: String? = null
    private var personalTodoCategory: String? = null
    /**
     * Holds at most one Job reference. Assigning a new job here does not cancel the one it
     * replaces.
     */
    private var personalTodoUndoJob: Job? = null

    private val _pjpMonth = MutableStateFlow<PjpMonthData?>(null)
    val pjpMonth: StateFlow<PjpMonthData?> = _pjpMonth.asStateFlow()

    private val _pjpError = MutableStateFlow<String?>(null)
    val pjpError: StateFlow<String?> = _pjpError.asStateFlow()

    private val _pjpWeek = MutableStateFlow<PjpWeekData?>(null)

    val pjpWeek: StateFlow<PjpWeekData?> = _pjpWeek.asStateFlow()

    /**
     * The offset starts at 0, the current week. Nothing here limits its range, so any Int the
     * callers set is kept as is.
     */
    private val _pjpWeekOffset = MutableStateFlow(0)
    val pjpWeekOffset: StateFlow<Int> = _pjpWeekOffset.asStateFlow()

    /**
     * This is the month remembered for later refreshes, including the reload after a day is saved.
     */
    private var pjpYearMonth: String? = null
    /**
     * Same rule as the other Job fields: overwriting the reference leaves the earlier job running.
     */
    private var pjpWeekSnapBackJob: Job? = null


    private val _party360 = MutableStateFlow<Party360Data?>(null)

    val party360: StateFlow<Party360Data?> = _party360.asStateFlow()

    private val _party360Error = MutableStateFlow<String?>(null)
    val party360Error: StateFlow<String?> = _party360Error

    private val _party360FromCache = MutableStateFlow(false)
    val party360FromCache: StateFlow<Boolean> = _party360FromCache.asStateFlow()

    /**
     * Null until it is set. It is a private field, so collectors are not told when it changes.
     */
    private var party360OpenArgs: Pair<String, Long>? = null

    private val _isVisitLogging = MutableStateFlow(false)
    val isVisitLogging: StateFlow<Boolean> = _isVisitLogging.asStateFlow()


    /**
     * Shared by create and update, so either operation in flight shows as busy.
     */
    private val _isCreatingParty = MutableStateFlow(false)
    val isCreatingParty: StateFlow<Boolean> = _isCreatingParty.asStateFlow()

    private val _createPartyError = MutableStateFlow<String?>(null)
    val createPartyError: StateFlow<String?> = _createPartyError

    /**
     * Both times start at 0L, before any millisecond clock reading, and the fail streak starts at
     * 0. They are plain fields, so updates to them are not observed by any collector.
     */
    private var lastPartySyncCheckMs: Long = 0L
    private var partySyncBackoffUntilMs: Long = 0L
    private var partySyncFailStreak = 0
    /**
     * Same rule: a replaced job is not cancelled by the assignment.
     */
    private var partySyncCheckJob: Job? = null

    // ── DSR ───────────────────────────────────────────────────────────────────────
    private val _dsrVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    val dsrVisits: StateFlow<List<DsrMarketVisit>> = _dsrVisits.asStateFlow()
    private val _isDsrLoading = MutableStateFlow(false)
    val isDsrLoading: StateFlow<Boolean> = _isDsrLoading.asStateFlow()
    private val _isDsrSaving = MutableStateFlow(false)
    val isDsrSaving: StateFlow<Boolean> = _isDsrSaving.asStateFlow()
    private val _isDsrExporting = MutableStateFlow(false)
    val isDsrExporting: StateFlow<Boolean> = _isDsrExporting.asStateFlow()
    private val _isDsrImporting = MutableStateFlow(false)
    val isDsrImporting: StateFlow<Boolean> = _isDsrImporting.asStateFlow()
    private val _dsrError = MutableStateFlow<String?>(null)
    val dsrError: StateFlow<String?> = _dsrError.asStateFlow()

    /**
     * StateFlow drops a new value that equals the current one, and Pair compares a ByteArray by
     * reference, not by content. A fresh array with the same bytes still emits. Setting the very
     * same Pair again does not. The value stays until it is replaced with null or another pair.
     */
    private val _dsrExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val dsrExportBytes: StateFlow<Pair<String, ByteArray>?> = _dsrExportBytes.asStateFlow()

    /**
     * Same equality rule as the DSR export pair: only a new array instance or null re-emits.
     */
    private val _partyMasterExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val partyMasterExportBytes: StateFlow<Pair<String, ByteArray>?> = _partyMasterExportBytes.asStateFlow()

    private val _isPartyMasterIoBusy = MutableStateFlow(false)
    val isPartyMasterIoBusy: StateFlow<Boolean> = _isPartyMasterIoBusy.asStateFlow()

    private val _distributorZone = MutableStateFlow<DistributorZoneData?>(null)
    val distributorZone: StateFlow<DistributorZoneData?> = _distributorZone
    private val _distributorZoneError = MutableStateFlow<String?>(null)
    val distributorZoneError: StateFlow<String?> = _distributorZoneError

    private val _distributorPaymentStatus = MutableStateFlow<List<DistributorPaymentStatusItem>>(emptyList())
    val distributorPaymentStatus: StateFlow<List<DistributorPaymentStatusItem>> = _distributorPaymentStatus.asStateFlow()

    private val _distributorPaymentStatusError = MutableStateFlow<String?>(null)
    val distributorPaymentStatusError: StateFlow<String?> = _distributorPaymentStatusError

    private val _distributorSecondarySales = MutableStateFlow<List<DistributorSecondarySalesItem>>(emptyList())
    val distributorSecondarySales: StateFlow<List<DistributorSecondarySalesItem>> = _distributorSecondarySales.asStateFlow()

    private val _distributorSecondarySalesError = MutableStateFlow<String?>(null)
    val distributorSecondarySalesError: StateFlow<String?> = _distributorSecondarySalesError.asStateFlow()

    private val _grievances = MutableStateFlow<List<DistributorGrievance>>(emptyList())
    val grievances: StateFlow<List<DistributorGrievance>> = _grievances.asStateFlow()

    private val _grievanceDistributors = MutableStateFlow<List<GrievanceDistributorOption>>(emptyList())
    val grievanceDistributors: StateFlow<List<GrievanceDistributorOption>> = _grievanceDistributors.asStateFlow()

    /**
     * Open and closed counts are held separately from the grievance list and start at 0. Nothing
     * here keeps them in step with that list.
     */
    private val _grievanceOpenCount = MutableStateFlow(0)
    val grievanceOpenCount: StateFlow<Int> = _grievanceOpenCount.asStateFlow()

    private val _grievanceClosedCount = MutableStateFlow(0)
    val grievanceClosedCount: StateFlow<Int> = _grievanceClosedCount.asStateFlow()

    private val _grievanceError = MutableStateFlow<String?>(null)
    val grievanceError: StateFlow<String?> = _grievanceError.asStateFlow()

    /**
     * Same equality rule as the other export pairs.
     */
    private val _soaExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val soaExportBytes: StateFlow<Pair<String, ByteArray>?> = _soaExportBytes.asStateFlow()

    private val _soaError = MutableStateFlow<String?>(null)
    val soaError: StateFlow<String?> = _soaError.asStateFlow()

    private val _soaLastMeta = MutableStateFlow<String?>(null)
    val soaLastMeta: StateFlow<String?> = _soaLastMeta.asStateFlow()

    private val _soaStatement = MutableStateFlow<StatementOfAccountData?>(null)
    val soaStatement: StateFlow<StatementOfAccountData?> = _soaStatement.asStateFlow()

    /**
     * These are two separate nullable fields, both null at start. Nothing ties them together, so
     * they must be set and cleared as a pair to stay matched.
     */
    private var soaLedgerBytes: ByteArray? = null
    private var soaLedgerFilename: String? = null

    private val _dsrCompetitorBrands = MutableStateFlow<List<String>>(emptyList())
    val dsrCompetitorBrands: StateFlow<List<String>> = _dsrCompetitorBrands.asStateFlow()

    private val _dsrMainCategories = MutableStateFlow<List<String>>(emptyList())
    val dsrMainCategories: StateFlow<List<String>> = _dsrMainCategories.asStateFlow()

    private val _dsrLowStockReasons = MutableStateFlow<List<String>>(emptyList())
    val dsrLowStockReasons: StateFlow<List<String>> = _dsrLowStockReasons.asStateFlow()

    private val _dsrVisitIssues = MutableStateFlow<List<String>>(emptyList())
    val dsrVisitIssues: StateFlow<List<String>> = _dsrVisitIssues.asStateFlow()

    private val _dsrPlacementCategories = MutableStateFlow<List<String>>(emptyList())
    val dsrPlacementCategories: StateFlow<List<String>> = _dsrPlacementCategories.asStateFlow()

    private val _dsrDrafts = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    val dsrDrafts: StateFlow<List<DsrMarketVisit>> = _dsrDrafts.asStateFlow()

    /** Open days reported by the server for the Day Summary date. */
    private val _dsrOpenDates = MutableStateFlow<List<String>>(emptyList())
    val dsrOpenDates: StateFlow<List<String>> = _dsrOpenDates.asStateFlow()

    /** Day Summary: server-confirmed CLOSED working day for the selected date. */
    private val _dsrWorkingDayClosed = MutableStateFlow<String?>(null)

    val dsrWorkingDayClosed: StateFlow<String?> = _dsrWorkingDayClosed.asStateFlow()

    /**
     * The archive and resolve lists start empty. The archive has its own loading flag, separate
     * from isDsrLoading, so the two loads are tracked independently.
     */
    private val _dsrReportYears = MutableStateFlow<List<DsrReportYearFolder>>(emptyList())
    val dsrReportYears: StateFlow<List<DsrReportYearFolder>> = _dsrReportYears.asStateFlow()
    // ── DSR archive ──
    private val _dsrArchiveVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    val dsrArchiveVisits: StateFlow<List<DsrMarketVisit>> = _dsrArchiveVisits.asStateFlow()
    /** In-flight flag for the archive month fetch. */
    private val _isDsrArchiveLoading = MutableStateFlow(false)
    val isDsrArchiveLoading: StateFlow<Boolean> = _isDsrArchiveLoading.asStateFlow()
    internal val _dsrResolveCandidates = MutableStateFlow<List<DsrPartyMatchCandidate>>(emptyList())
    val dsrResolveCandidates: StateFlow<List<DsrPartyMatchCandidate>> = _dsrResolveCandidates.asStateFlow()

    // ── Distributor approach ──────────────
    private val _approachDistributors = MutableStateFlow<List<ApproachDistributor>>(emptyList())
    val approachDistributors: StateFlow<List<ApproachDistributor>> = _approachDistributors.asStateFlow()
    private val _isApproachLoading = MutableStateFlow(false)
    val isApproachLoading: StateFlow<Boolean> = _isApproachLoading.asStateFlow()
    private val _isApproachSaving = MutableStateFlow(false)
    val isApproachSaving: StateFlow<Boolean> = _isApproachSaving.asStateFlow()
    private val _approachError = MutableStateFlow<String?>(null)
    val approachError: StateFlow<String?> = _approachError.asStateFlow()

    private val _callListBatches = MutableStateFlow<List<CallListBatch>>(emptyList())
    val callListBatches: StateFlow<List<CallListBatch>> = _callListBatches.asStateFlow()

    private val _callListActive = MutableStateFlow<CallListBatch?>(null)
    val callListActive: StateFlow<CallListBatch?> = _callListActive.asStateFlow()

    private val _callListRows = MutableStateFlow<List<CallListRow>>(emptyList())
    val callListRows: StateFlow<List<CallListRow>> = _callListRows.asStateFlow()

    private val _callListTotal = MutableStateFlow(0)
    val callListTotal: StateFlow<Int> = _callListTotal.asStateFlow()

    private val _isCallListLoading = MutableStateFlow(false)
    val isCallListLoading: StateFlow<Boolean> = _isCallListLoading.asStateFlow()

    /** True while a call-list save or question add is running. */
    private val _isCallListSaving = MutableStateFlow(false)

    val isCallListSaving: StateFlow<Boolean> = _isCallListSaving.asStateFlow()

    /** Error message for the daily call list; cleared when an action starts. */
    private val _callListError = MutableStateFlow<String?>(null)

    val callListError: StateFlow<String?> = _callListError.asStateFlow()

    /**
     * Call-list filters follow the same rule: each is null when unset, and changing them emits
     * nothing by itself.
     */
    private var callListFilterStatus: String? = null
    private var callListFilterQ: String? = null
    private var callListFilterDistrict: String? = null
    private var callListFilterCity: String? = null
    // Active filter state, set via [setCallListFilters].
    private var callListFilterState: String? = null
    /**
     * The daily-call flows start empty or at their defaults. Like the other list flows, a list
     * equal to the current one does not re-emit.
     */
    private val _dailyRetailerQueue = MutableStateFlow<List<DailyRetailerCallItem>>(emptyList())
    val dailyRetailerQueue: StateFlow<List<DailyRetailerCallItem>> = _dailyRetailerQueue.asStateFlow()

    private val _dailyCallQuestions = MutableStateFlow<List<DailyCallQuestion>>(emptyList())
    val dailyCallQuestions: StateFlow<List<DailyCallQuestion>> = _dailyCallQuestions.asStateFlow()

    private val _dailyQuestionRefs = MutableStateFlow<List<String>>(emptyList())
    val dailyQuestionRefs: StateFlow<List<String>> = _dailyQuestionRefs.asStateFlow()

    private val _dailyCallArchive = MutableStateFlow<DailyCallArchiveTree?>(null)

    val dailyCallArchive: StateFlow<DailyCallArchiveTree?> = _dailyCallArchive.asStateFlow()

    private val _dailyCallArchiveDay = MutableStateFlow<DailyCallArchiveDayData?>(null)

    val dailyCallArchiveDay: StateFlow<DailyCallArchiveDayData?> = _dailyCallArchiveDay.asStateFlow()

    /** Distributors (main parties). */
    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    val distributors: StateFlow<List<DistributorParty>> = _distributors.asStateFlow()

    /** Retailers (sub parties). */
    private val _retailers = MutableStateFlow<List<DistributorParty>>(emptyList())

    val retailers: StateFlow<List<DistributorParty>> = _retailers.asStateFlow()

    /** Last error from fetching distributors; null means success or not loaded yet. */
    private val _distributorsError = MutableStateFlow<String?>(null)

    val distributorsError: StateFlow<String?> = _distributorsError

    /**
     * Party-loading bookkeeping kept across calls and not exposed as flows. partiesLoadedOnce
     * starts false, and the job reference is not cancelled when overwritten.
     */
    private var partiesFetchJob: Job? = null
    private var partiesLoadedOnce: Boolean = false
    // === Party master pull ===
    private var lastKnownPartyFingerprint: String? = null
    /**
     * These counts and the fingerprint are nullable, so null ("not set") stays distinct from a
     * real 0 or an empty fingerprint.
     */
    private var pendingRemoteDistCount: Int? = null
    private var pendingRemoteRetailCount: Int? = null
    private var pendingPartyFingerprint: String? = null
    /**
     * Starts at 0L, which is before any recorded millisecond time.
     */
    private var lastPartyCacheSyncedAtMs: Long = 0L

    /**
     * Mutex from kotlinx.coroutines is not reentrant. A coroutine that already holds this lock and
     * asks for it again suspends forever, so nothing that runs while holding it may lock it a
     * second time.
     */
    private val profileSessionMutex = Mutex()

    // ── Business Card Scan ───────────────────────────────
    /** `true` while the scan is in flight. */
    private val _isScanningCard = MutableStateFlow(false)
    val isScanningCard: StateFlow<Boolean> = _isScanningCard.asStateFlow()
    private val _scanCardStage = MutableStateFlow<VisitingCardScanStage?>(null)
    val scanCardStage: StateFlow<VisitingCardScanStage?> = _scanCardStage.asStateFlow()

    private val _scannedCardFields = MutableStateFlow<VisitingCardFields?>(null)
    val scannedCardFields: StateFlow<VisitingCardFields?> = _scannedCardFields.asStateFlow()

    /** Notice shown when the scan returned nothing. */
    private val _scanCardNote = MutableStateFlow<String?>(null)
    val scanCardNote: StateFlow<String?> = _scanCardNote

    /**
     * Nothing here runs in the constructor body itself. Until the launched block reaches its first
     * read, the draft stays null and the ready flag stays false.
     */
    init {
        // Read the saved market visit form draft once, mark it ready,
        // then keep following later changes.
        deps.launchAfterReady {
            // first() suspends until the token manager's flow emits once. The draft value is
            // stored before the ready flag is raised, so anyone who waits for
            // marketVisitDraftReady to become true already sees the restored draft, or null when
            // nothing is saved.
            val first = deps.tokenManager.marketVisitFormDraft.first()
            _marketVisitFormDraft.value = first
            // Before this flag turns true, a null draft means "not read yet". After it, a null
            // draft means "no draft saved". Screens should wait for the flag before they fill or
            // clear the form.
            _marketVisitDraftReady.value = true
            // Keep the StateFlow synced with later changes
            deps.tokenManager.marketVisitFormDraft.collect { draft ->
                _marketVisitFormDraft.value = draft
            }
        }
    }

    /**
     * Replaces only the seasons list and keeps every other My Day field. The flow emits only if
     * the new state differs from the current one.
     */
    fun updateMyDaySeasons(seasons: List<FoSeasonCard>) {
        _myDay.value = _myDay.value.copy(seasons = seasons)
    }

    // Drafts without content are stored as null; the result is persisted.
    fun updateMarketVisitFormDraft(draft: MarketVisitFormDraft) {
        _marketVisitFormDraft.value = if (draft.hasContent()) draft else null
        // The draft is read inside the coroutine, not at call time. If another update or clear
        // runs before it starts, the newer value is what gets saved.
        deps.scope.launch { _marketVisitFormDraft.value?.let { deps.tokenManager.saveMarketVisitFormDraft(it) } ?: deps.tokenManager.clearMarketVisitFormDraft() }
    }

    fun clearMarketVisitFormDraft() {
        // The in-memory draft is cleared at once, so observers see null before stored data is
        // removed. Storage is cleared in the background.
        _marketVisitFormDraft.value = null
        deps.scope.launch { deps.tokenManager.clearMarketVisitFormDraft() }
    }

    // My Day loading flow: reads the cached snapshot, fetches the FY, season and
    // home overviews with wake retry, and publishes the combined result or an error.

    // My Day — BD
    fun fetchMyDay(providedToken: String? = null, showWakeUi: Boolean = true) {
        deps.scope.launch {
            _isMyDayLoading.value = true
            _myDayError.value = null
            val uid = deps.snapshotUserId()
            if (uid != null) {
                val snap = withContext(Dispatchers.IO) { LoadCachedMyDay(this@BdOperationsViewModel, uid).execute() }
                if (snap != null) {
                    _myDay.value = snap
                    if (!deps.isOnline) deps.refreshOfflineNotice(true)
                }
            }
            if (!deps.isOnline) {
                val cur = _myDay.value
                if (cur.fyRows.isEmpty() && cur.seasons.isEmpty() && cur.home == null) {
                    _myDayError.value = "No network — open My Day once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                }
                // Still load PJPs and todos while offline.
                fetchPersonalTodoSummary()
                fetchPjpWeek()
                // This return comes before the try/finally, so the loading flag must be cleared by
                // hand.
                _isMyDayLoading.value = false
                return@launch
            }
            try {
                // Returning here still runs the finally block, so the loading flag clears, but no
                // error is set when there is no token.
                val token = providedToken ?: deps.tokenManager.accessToken.first() ?: return@launch
                val errs = mutableListOf<String>()
                var fyRows = emptyList<FyOverviewRow>()
                var seasons = emptyList<FoSeasonCard>()
                var home: ExecutiveHomeData? = null
                try {
                    // Only this first call may show the wake UI. The later calls pass false, so
                    // that UI is not repeated for one refresh.
                    deps.apiWithWakeRetry(showWakeUi) { FetchFyOverview(this@BdOperationsViewModel, token).execute() }.let { r ->
                        if (r.isSuccessful) fyRows = r.body()?.data?.rows ?: emptyList()
                        else errs.add("TA ${r.code()}")
                    }
                } catch (e: Exception) { errs.add("TA: ${e.message}") }
                try {
                    deps.apiWithWakeRetry(showOverlay = false) { FetchMyDaySeasonOverview(this@BdOperationsViewModel, token)() }.let { r ->
                        if (r.isSuccessful) seasons = r.body()?.seasons ?: emptyList()
                        else errs.add("FO ${r.code()}")
                    }
                } catch (e: Exception) { errs.add("FO: ${e.message}") }
                try {
                    // A body with success == false leaves home null and adds no error string, so
                    // it only counts as an empty section.
                    deps.apiWithWakeRetry(showOverlay = false) { FetchMyDayHomeResp(this@BdOperationsViewModel, token)() }.let { r ->
                        if (r.isSuccessful && r.body()?.success != false) home = r.body()?.data
                        else if (!r.isSuccessful) errs.add("Home ${r.code()}")
                    }
                } catch (e: Exception) { errs.add("Home: ${e.message}") }
                _myDay.value = BdMyDayState(fyRows = fyRows, seasons = seasons, home = home)
                if (uid != null) withContext(Dispatchers.IO) { SaveMyDay(this@BdOperationsViewModel, uid).execute() }
                deps.clearOfflineNoticeIfOnline()
                fetchPersonalTodoSummary()
                fetchPjpWeek()
                // An error shows only when at least one call failed and all three sections came
                // back empty. A section that succeeded but returned nothing raises no error.
                if (errs.isNotEmpty() && fyRows.isEmpty() && seasons.isEmpty() && home == null)
                    _myDayError.value = errs.joinToString(" · ")
            } catch (e: Exception) {
                val cur = _myDay.value
                // An error replaces the view only when there is nothing useful to show. Otherwise
                // the offline notice is shown instead.
                if (cur.home == null && cur.fyRows.isEmpty()) _myDayError.value = e.message
                else deps.refreshOfflineNotice(true)
                Log.e("BdOps", "Error fetching My Day", e)
            } finally { _isMyDayLoading.value = false }
        }
    }


    /**
     * onDone is called exactly once, with false on any failure or exception.
     */
    fun saveTaAchievementChannels(yearId: Long, manual: Boolean, so: Boolean, ci: Boolean, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                // A missing token is sent as an empty string, whereas the loaders stop silently.
                val token = deps.tokenManager.accessToken.first().orEmpty()
                val resp = deps.apiWithWakeRetry {
                    saveTaAchievementChannelsResp(token, yearId, TaAchievementChannels(manual, so, ci, yearId))
                }
                if (resp.isSuccessful && resp.body()?.data != null) {
                    // Forced reload replaces this year's cached breakup so it reflects the new
                    // channels.
                    loadTaBreakup(yearId, force = true)
                    deps.showSnackbar("Achievement channels updated")
                    onDone(true)
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to update achievement channels")
                    onDone(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaAchievementChannels", e)
                deps.showSnackbar(e.message ?: "Unable to update achievement channels")
                onDone(false)
            }
        }
    }

    fun loadTaDistributorTargets(yearId: Long, force: Boolean = false) {
        // A cached year returns at once without touching the loading flag; force refetches and
        // overwrites the entry.
        if (!force && _taDistributorTargets.value.containsKey(yearId)) return
        deps.scope.launch {
            _taTargetsLoadingYearId.value = yearId
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry { LoadTaDistributorTargetsResp(this@BdOperationsViewModel, token, yearId)() }
                val body = resp.body()
                val data = body?.data
                // A missing success flag counts as success; only an explicit false is rejected.
                if (resp.isSuccessful && body?.success != false && data != null) {
                    // A new map is assigned rather than mutated so the StateFlow sees a changed
                    // value and emits.
                    _taDistributorTargets.value = _taDistributorTargets.value + (yearId to data)
                } else {
                    deps.showSnackbar(body?.error ?: "Unable to load distributor targets")
                }
            } catch (e: Exception) {
                Log.e("BdOps", "loadTaDistributorTargets", e)
                deps.showSnackbar(e.message ?: "Unable to load distributor targets")
            } finally {
                // Clear the flag only if it still names this year; a later load for another year
                // may have replaced it, and clearing it here would hide that year's loading state.
                // This also runs when no token is found.
                if (_taTargetsLoadingYearId.value == yearId) {
                    _taTargetsLoadingYearId.value = null
                }
            }
        }
    }

    fun loadTaBreakup(yearId: Long, force: Boolean = false) {
        if (!force && _taBreakupByYear.value.containsKey(yearId)) return
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry { LoadTaBreakupResp(this@BdOperationsViewModel, token, yearId)() }
                val body = resp.body()
                val data = body?.data
                if (resp.isSuccessful && body?.success != false && data != null) {
                    _taBreakupByYear.value = _taBreakupByYear.value + (yearId to data)
                } else if (force) {
                    deps.showSnackbar(body?.error ?: "Unable to load achievement")
                }
            } catch (e: Exception) {
                Log.e("BdOps", "loadTaBreakup", e)
                if (force) deps.showSnackbar(e.message ?: "Unable to load achievement")
            }
        }
    }

    fun loadTaYearDetail(yearId: Long, force: Boolean = false) {
        loadTaDistributorTargets(yearId, force)
        loadTaBreakup(yearId, force)
        loadTaOthersLinesAsync(yearId, forceRefresh = force)
    }

    /**
     * Cached years are dropped, so the next non-forced load fetches again.
     */
    fun clearTaWorkspaceCaches() {
        _taDistributorTargets.value = emptyMap()
        _taBreakupByYear.value = emptyMap()
        _taOthersLinesByYear.value = emptyMap()
    }

    // ── Save Target & Achievement ─────────────────────────────────────────

    fun saveTaDistributorTargetAndAchievement(
        yearId: Long,
        distributorName: String,
        targetRupees: Double,
        achievementRupees: Double,
        nick: String?,
        categories: List<Pair<String, Double>>,
        secondarySalesRupees: Double?,
        manualThroughMonth: Int?,
        onDone: ((Boolean) -> Unit)?
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false); return@launch
                }
                val dn = distributorName.trim()
                val nickClean = nick?.trim()?.takeIf { it.isNotBlank() }
                // Amounts of 0.5 rupee or less count as not entered. This decides which success
                // message is shown and whether the month split is requested.
                val targetMeaningful = targetRupees > 0.5
                val achMeaningful = achievementRupees > 0.5
                // A month outside 1..12 is treated as unselected. A month is required only when an
                // achievement amount is entered.
                val confirmedMonthForAch = manualThroughMonth?.takeIf { it in 1..12 }
                if (achMeaningful && confirmedMonthForAch == null) {
                    deps.showSnackbar("Select till which month this Achievement covers")
                    onDone?.invoke(false); return@launch
                }

                // The target is saved first. If it fails, the achievement is never sent. If it
                // succeeds and the achievement then fails, the target stays saved.
                val targetResponse = deps.apiWithWakeRetry {
                    saveTaDistributorTargetAndAchievementTargetResp(
                        token,
                        yearId,
                        dn,
                        targetRupees,
                        nickClean
                    )
                }
                val targetBody = targetResponse.body()
                if (!targetResponse.isSuccessful || targetBody?.success != true) {
                    val msg = targetBody?.error?.message
                        ?: targetBody?.message
                        ?: plainHttpError("Unable to save target", targetResponse)
                    deps.showSnackbar(msg)
                    onDone?.invoke(false); return@launch
                }

                // Names are trimmed and negative amounts clamped to 0. Rows with a blank name or
                // an amount of 0.5 or less are dropped, so the list may be empty.
                val manualPayload = categories
                    .map { (n, a) -> n.trim() to a.coerceAtLeast(0.0) }
                    .filter { (n, a) -> n.isNotBlank() && a > 0.5 }
                    .map { (n, a) ->
                        TaManualCategoryAmount(
                            name = n,
                            amountRupees = a
                        )
                    }
                // The achievement goes to the server in lakhs while the target stays in rupees:
                // 250000.0 rupees becomes 2.5. Negative input is clamped to 0 first.
                val achLakhs = achievementRupees.coerceAtLeast(0.0) / 100_000.0
                val achResponse = deps.apiWithWakeRetry {
                    saveTaDistributorTargetAndAchievementAchResp(
                        token,
                        yearId,
                        dn,
                        achLakhs,
                        nickClean,
                        manualPayload,
                        secondarySalesRupees,
                        achMeaningful,
                        manualThroughMonth?.takeIf { it in 1..12 }
                    )
                }
                val achBody = achResponse.body()
                if (achResponse.isSuccessful && achBody?.success == true) {
                    // The callback fires before the message and reloads, so callers see success
                    // before the lists refresh.
                    onDone?.invoke(true)
                    val msg = when {
                        targetMeaningful && achMeaningful -> {
                            val narration = targetBody.data?.fyTargetNarration
                            if (narration != null) {
                                "Saved · FY total $narration"
                            } else {
                                "Target & achievement saved"
                            }
                        }
                        achMeaningful -> "Achievement saved (no target)"
                        else -> {
                            val narration = targetBody.data?.fyTargetNarration
                            if (narration != null) {
                                "Target saved · FY total $narration"
                            } else {
                                "Target saved"
                            }
                        }
                    }
                    deps.showSnackbar(msg)
                    loadTaDistributorTargets(yearId, true)
                    loadTaBreakup(yearId, true)
                    fetchMyDay(token)
                } else {
                    val msg = achBody?.error?.message
                        ?: achBody?.message
                        ?: plainHttpError("Saved target, but achievement failed", achResponse)
                    deps.showSnackbar(msg)
                    // Lists are reloaded even on this failure path because the target has already
                    // been persisted.
                    loadTaDistributorTargets(yearId, true)
                    loadTaBreakup(yearId, true)
                    fetchMyDay(token)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaDistributorTargetAndAchievement", e)
                deps.showSnackbar(e.message ?: "Unable to save")
                onDone?.invoke(false)
            } finally {
                // Runs on every path, including the early returns, so the saving flag is always
                // cleared.
                _isTaSaving.value = false
            }
        }
    }

    fun addTaManualCategory(
        name: String,
        onDone: (ok: Boolean, catalog: List<TaManualCategoryCatalogItem>) -> Unit
    ) {
        deps.scope.launch {
            try {
                // With no access token the callback reports failure without showing a snackbar.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onDone(false, emptyList())
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    TaManualCategoryCall(this@BdOperationsViewModel, token, name)()
                }
                val body = resp.body()
                val catalog = body?.data?.catalog ?: emptyList()
                // Success needs a non-empty catalog here, so an empty one counts as failure;
                // delete accepts an empty catalog. A missing body or missing success flag does not
                // block success.
                if (resp.isSuccessful && body?.success != false && catalog.isNotEmpty()) {
                    // Push the refreshed catalog into every cached year's breakup.
                    _taBreakupByYear.value = _taBreakupByYear.value.mapValues { (_, v) ->
                        v.copy(manualCategoryCatalog = catalog)
                    }
                    onDone(true, catalog)
                } else {
                    // The error message is preferred over the top-level message, then the fixed
                    // text.
                    val msg = body?.error?.message ?: body?.message ?: "Could not add category"
                    deps.showSnackbar(msg)
                    onDone(false, emptyList())
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add category")
                onDone(false, emptyList())
            }
        }
    }

    fun deleteTaManualCategory(
        name: String,
        onDone: (ok: Boolean, catalog: List<TaManualCategoryCatalogItem>) -> Unit = { _, _ -> }
    ) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onDone(false, emptyList())
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    deps.repository.deleteTaManualCategory(token, name)
                }
                val body = resp.body()
                val catalog = body?.data?.catalog ?: emptyList()
                // An empty catalog is accepted, and it then replaces every cached year's catalog
                // with an empty list.
                if (resp.isSuccessful && body?.success != false) {
                    // Push the refreshed catalog into every cached year's breakup.
                    _taBreakupByYear.value = _taBreakupByYear.value.mapValues { (_, v) ->
                        v.copy(manualCategoryCatalog = catalog)
                    }
                    onDone(true, catalog)
                } else {
                    val msg = body?.error?.message ?: body?.message ?: "Could not remove category"
                    deps.showSnackbar(msg)
                    onDone(false, emptyList())
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not remove category")
                onDone(false, emptyList())
            }
        }
    }

    suspend fun loadTaOthersLines(yearId: Long): TaOthersLinesData? {
        val token = deps.tokenManager.accessToken.first() ?: return null
        // Request failures are logged and give null rather than propagating to the caller.
        val resp = try {
            deps.apiWithWakeRetry { deps.repository.getTaOthersLines(token, yearId) }
        } catch (e: Exception) {
            Log.e("BdOps", "loadTaOthersLines", e)
            return null
        }
        return try {
            // A null body or null data also yields null.
            if (resp.isSuccessful && resp.body()?.success != false) resp.body()?.data else null
        } catch (e: Exception) {
            Log.e("BdOps", "loadTaOthersLines", e)
            null
        }
    }


    fun loadTaOthersLinesAsync(yearId: Long, onResult: (TaOthersLinesData?) -> Unit = {}, forceRefresh: Boolean = false) {
        // Serve the cached lines unless a refresh is forced
        val cached = _taOthersLinesByYear.value[yearId]
        if (!forceRefresh && cached != null) {
            // On a cache hit the callback runs synchronously, before this call returns.
            onResult(cached)
            return
        }
        deps.scope.launch {
            val data = loadTaOthersLines(yearId)
            if (data != null) {
                // A failed load leaves any earlier cache entry in place; the caller still gets
                // null.
                _taOthersLinesByYear.value = _taOthersLinesByYear.value + (yearId to data)
            }
            onResult(data)
        }
    }

    fun saveTaOthersLines(
        yearId: Long,
        targetRupees: Double,
        lines: List<Pair<String, Double>>,
        categories: List<Pair<String, Double>> = emptyList(),
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }
                // Names are trimmed and negative amounts become 0, then blank names and amounts of
                // 0.5 or less are dropped: (" Fuel ", 12.0) is sent as ("Fuel", 12.0), while
                // ("Fuel", 0.4) is not sent.
                val cleaned = lines
                    .map { (c, a) -> c.trim() to a.coerceAtLeast(0.0) }
                    .filter { (c, a) -> c.isNotBlank() && a > 0.5 }
                val catPayload = categories
                    .map { (n, a) -> n.trim() to a.coerceAtLeast(0.0) }
                    .filter { (n, a) -> n.isNotBlank() && a > 0.5 }
                    .map { (n, a) ->
                        TaManualCategoryAmount(name = n, amountRupees = a)
                    }
                val response = deps.apiWithWakeRetry {
                    saveTaOthersLinesResponse(
                        this@BdOperationsViewModel,
                        token,
                        yearId,
                        cleaned,
                        catPayload,
                        targetRupees,
                    )
                }
                val body = response.body()
                // A missing body still counts as success; only an explicit success == false or a
                // non-2xx status fails the save.
                val ok = response.isSuccessful && (body == null || body.success != false)
                if (!ok) {
                    val msg = body?.message ?: plainHttpError("Unable to save Others", response)
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                    return@launch
                }
                val narr = body?.data?.totalAchievementNarration
                deps.showSnackbar(if (narr != null) "Others saved · Ach $narr" else "Others saved")
                onDone?.invoke(true)
                // Forced so the cached lines for this year are replaced by what the server now
                // holds.
                loadTaOthersLinesAsync(yearId, forceRefresh = true)
                loadTaDistributorTargets(yearId, true)
                loadTaBreakup(yearId, true)
                fetchMyDay(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaOthersLines", e)
                deps.showSnackbar(e.message ?: "Unable to save Others")
                onDone?.invoke(false)
            } finally {
                // Runs on every path, including the early returns and cancellation, so the saving
                // flag never stays true.
                _isTaSaving.value = false
            }
        }
    }
    /**
     * Loads the distributor zone for [yearId]. [force] re-fetches even while a
     * load is running.
     */
    fun fetchDistributorZone(yearId: Long?, force: Boolean = false) {
        if (!force && _isDistributorZoneLoading.value) return
        deps.scope.launch {
            _isDistributorZoneLoading.value = true
            // Clears the last attempt's error so it does not linger through a retry.
            _distributorZoneError.value = null
            try {
                // A missing token ends the coroutine early, and the finally block still clears the
                // loading flag.
                val token = deps.tokenManager.getAccessToken().first()
                    ?: run { _distributorZoneError.value = "Not logged in"; return@launch }
                val resp = deps.apiWithWakeRetry { fetchDistributorZoneResponse(token, yearId) }
                val env = resp.body()
                val data = env?.data
                // A null success flag counts as success; only an explicit false fails. A body
                // without data still fails.
                if (resp.isSuccessful && (env?.success != false) && data != null) {
                    _distributorZone.value = data
                } else {
                    // The previously loaded zone is kept on failure, so the UI may show old data
                    // next to the error.
                    _distributorZoneError.value =
                        env?.error?.message ?: plainHttpError("Unable to load Distributor Zone", resp)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDistributorZone", e)
                _distributorZoneError.value = e.message ?: "Unable to load Distributor Zone"
            } finally {
                _isDistributorZoneLoading.value = false
            }
        }
    }

    // Refreshes distributor payment status: reads cached rows, checks connectivity,
    // fetches the latest status from the API and updates the loading, list and error state flows.
    fun fetchDistributorPaymentStatus(force: Boolean = false, showWakeUi: Boolean = false) {
        // Without force, a call made while a load runs is dropped. With force, a second load can
        // run alongside the first.
        if (!force && _isDistributorPaymentStatusLoading.value) return
        deps.scope.launch {
            val fallbackErr = "Unable to load payment status"
            _isDistributorPaymentStatusLoading.value = true
            _distributorPaymentStatusError.value = null
            val uid = deps.snapshotUserId()
            // Show the disk cache immediately, but only while the in-memory list is still empty,
            // so a refresh never re-applies an older cached copy over freshly loaded data.
            if (uid != null && _distributorPaymentStatus.value.isEmpty()) {
                val cached = withContext(Dispatchers.IO) { loadCachedDistributorPaymentStatus(uid) }
                if (!cached.isNullOrEmpty()) {
                    _distributorPaymentStatus.value = cached
                    if (!deps.isOnline) {
                        deps.refreshOfflineNotice(true)
                    }
                }
            }
            // Offline calls stop before reading the token, and an error shows only when no cached
            // rows are on screen.
            if (!deps.isOnline) {
                if (_distributorPaymentStatus.value.isEmpty()) {
                    _distributorPaymentStatusError.value =
                        "No network — open Payment Status once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                } else {
                    _distributorPaymentStatusError.value = null
                    deps.refreshOfflineNotice(true)
                }
                _isDistributorPaymentStatusLoading.value = false
                return@launch
            }
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _distributorPaymentStatusError.value = "Not logged in"
                    // This return still passes through finally, which clears the loading flag.
                    return@launch
                }

                val response = deps.apiWithWakeRetry(showWakeUi) {
                    fetchDistributorPaymentStatusResponse(token)
                }
                val body = response.body()
                // Only an explicit success == false counts as failure, so a successful response
                // with an empty body or a missing flag still replaces the list.
                if (response.isSuccessful && (body == null || body.success != false)) {
                    // A missing data or distributors field becomes an empty list, which clears the
                    // rows on screen and is cached as empty.
                    val list = body?.data?.distributors ?: emptyList()
                    _distributorPaymentStatus.value = list
                    _distributorPaymentStatusError.value = null
                    if (uid != null) {
                        withContext(Dispatchers.IO) { saveDistributorPaymentStatus(this@BdOperationsViewModel, uid, list) }
                    }
                    deps.clearOfflineNoticeIfOnline()
                } else {
                    // When rows are already showing, a failed request keeps them, hides the error
                    // and shows the offline notice.
                    if (_distributorPaymentStatus.value.isNotEmpty()) {
                        _distributorPaymentStatusError.value = null
                        deps.refreshOfflineNotice(true)
                    } else {
                        _distributorPaymentStatusError.value =
                            plainHttpError(fallbackErr, response)
                    }
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDistributorPaymentStatus", e)
                if (_distributorPaymentStatus.value.isNotEmpty()) {
                    _distributorPaymentStatusError.value = null
                    deps.refreshOfflineNotice(true)
                } else {
                    // Falls back to the generic text when the exception carries no message.
                    _distributorPaymentStatusError.value = e.message ?: fallbackErr
                }
            } finally {
                _isDistributorPaymentStatusLoading.value = false
            }
        }
    }


    /**
     * يضيف دفعة للموزّع ويُحدّث القائمة بعد النجاح.
     */
    fun addDistributorPaymentDeposit(
        distributorId: Long,
        season: String,
        category: String,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                // Reads the current token once instead of collecting it, so the coroutine
                // continues after one value.
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                } else {
                    val r = deps.apiWithWakeRetry {
                        DistributorPaymentDepositCall(
                            viewModel = this@BdOperationsViewModel,
                            token = token,
                            distributorId = distributorId,
                            season = season,
                            category = category,
                            amount = amount,
                            paymentDate = paymentDate,
                            note = note
                        )()
                    }
                    val body = r.body()
                    // Counts as saved when the HTTP status is successful and the body is absent or
                    // its success flag is not explicitly false. A null flag counts as success, so
                    // a 200 with an empty body or success=null passes, while a 200 with
                    // success=false fails.
                    val success = r.isSuccessful && (body == null || body.success != false)
                    if (success) {
                        deps.showSnackbar("Deposit saved")
                        // The list refresh is started before onDone(true), so the caller is
                        // notified after it.
                        fetchDistributorPaymentStatus(true)
                        onDone?.invoke(true)
                    } else {
                        // Prefers the server's error message and falls back to a fixed text when
                        // the body or its error is missing.
                        deps.showSnackbar(body?.error?.message ?: "Unable to save deposit")
                        onDone?.invoke(false)
                    }
                }
            } catch (e: Exception) {
                Log.e(BD_OPS_TAG, "addDistributorPaymentDeposit", e)
                deps.showSnackbar(e.message ?: "Unable to save deposit")
                onDone?.invoke(false)
            } finally {
                // Reset in finally so the flag drops on every exit path, including the
                // not-logged-in branch and thrown exceptions.
                _isDistributorPaymentSaving.value = false
            }
        }
    }

    /**
     * يعدّل دفعة موجودة — يمرر المبلغ الجديد والتاريخ والملاحظة.
     * يُحدّث القائمة بعد النجاح.
     */
    fun updateDistributorPaymentDeposit(
        depositId: Long,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                } else {
                    val r = deps.apiWithWakeRetry {
                        updateDistributorPaymentDepositResponse(
                            viewModel = this@BdOperationsViewModel,
                            token = token,
                            depositId = depositId,
                            amount = amount,
                            paymentDate = paymentDate,
                            note = note
                        )
                    }
                    val body = r.body()
                    // Same success rule as the add path: only an explicit success=false in the
                    // body overrides a successful HTTP status.
                    val success = r.isSuccessful && (body == null || body.success != false)
                    if (success) {
                        deps.showSnackbar("Deposit updated")
                        fetchDistributorPaymentStatus(true)
                        onDone?.invoke(true)
                    } else {
                        deps.showSnackbar(body?.error?.message ?: "Unable to update deposit")
                        onDone?.invoke(false)
                    }
                }
            } catch (e: Exception) {
                Log.e(BD_OPS_TAG, "updateDistributorPaymentDeposit", e)
                deps.showSnackbar(e.message ?: "Unable to update deposit")
                onDone?.invoke(false)
            } finally {
                _isDistributorPaymentSaving.value = false
            }
        }
    }

    /**
     * onDone gets false on a missing token, a rejected response or an exception. The error message
     * comes from the server body, then the exception, then a fixed text.
     */
    fun deleteDistributorPaymentDeposit(depositId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                // Reads the current token once rather than waiting for later values.
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry { deleteDistributorPaymentDepositResp(token, depositId) }
                val body = resp.body()
                // A 2xx reply with no body counts as success; only an explicit success=false or a
                // non-2xx status fails.
                if (!resp.isSuccessful || body?.success == false) {
                    deps.showSnackbar(body?.error?.message ?: "Unable to delete deposit")
                    onDone?.invoke(false)
                    return@launch
                }
                deps.showSnackbar("Deposit deleted")
                // The status refresh runs before onDone(true), so callers are notified only after
                // the refresh call returns.
                fetchDistributorPaymentStatus(true)
                onDone?.invoke(true)
            } catch (e: Exception) {
                Log.e("BdOps", "deleteDistributorPaymentDeposit", e)
                deps.showSnackbar(e.message ?: "Unable to delete deposit")
                onDone?.invoke(false)
            } finally {
                // Runs on every exit, including the missing-token return and exceptions, so the
                // saving flag is cleared.
                _isDistributorPaymentSaving.value = false
            }
        }
    }

    fun setDistributorCdRate(
        distributorId: Long,
        season: String,
        category: String,
        cdPercent: Double,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    setDistributorCdRateResponse(this@BdOperationsViewModel, token, distributorId, season, category, cdPercent)
                }
                val body = resp.body()
                if (!resp.isSuccessful || body?.success == false) {
                    deps.showSnackbar(body?.error?.message ?: "Unable to update CD discount")
                    onDone?.invoke(false)
                    return@launch
                }
                deps.showSnackbar("CD discount updated")
                fetchDistributorPaymentStatus(true)
                onDone?.invoke(true)
            } catch (e: Exception) {
                Log.e("BdOps", "setDistributorCdRate", e)
                deps.showSnackbar(e.message ?: "Unable to update CD discount")
                onDone?.invoke(false)
            } finally {
                // Clears the same flag as deleteDistributorPaymentDeposit, on every exit path.
                _isDistributorPaymentSaving.value = false
            }
        }
    }

    /**
     * Holds distributor TDS and grievance state. Every request runs in deps.scope and reads the access
     * token fresh each time.
     */
    /**
     * onDone receives true only after the server accepts the change. The not-logged-in, rejected
     * and exception paths each pass false.
     */
    fun setDistributorTdsApplicable(
        distributorId: Long,
        season: String,
        category: String,
        tdsApplicable: Boolean,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }

                val resp = deps.apiWithWakeRetry() {
                    setDistributorTdsApplicableResponse(
                        this@BdOperationsViewModel,
                        token,
                        distributorId = distributorId,
                        season = season,
                        category = category,
                        tdsApplicable = tdsApplicable
                    )
                }

                // A missing body or a null success flag counts as success. Only an explicit
                // success=false, or a non-2xx status, is treated as failure.
                if (resp.isSuccessful && resp.body()?.success != false) {
                    deps.showSnackbar(if (tdsApplicable) "TDS applicable: Yes" else "TDS applicable: No")
                    // Reload payment status so the list shows the new TDS flag.
                    fetchDistributorPaymentStatus(true)
                    onDone?.invoke(true)
                } else {
                    val msg = resp.body()?.error?.message ?: "Unable to update TDS"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "setDistributorTdsApplicable", e)
                deps.showSnackbar(e.message ?: "Unable to update TDS")
                onDone?.invoke(false)
            } finally {
                // This runs on every exit, including the early not-logged-in return, so the saving
                // flag cannot stay stuck at true.
                _isDistributorPaymentSaving.value = false
            }
        }
    }

    // ── GRIEVANCES ──────────────────────────────────────────────────────────

    fun fetchGrievances(force: Boolean = false, showWakeUi: Boolean = true) {
        // Skips a second load while one is running. force bypasses this check and starts another
        // load anyway.
        if (!force && _isGrievancesLoading.value) return
        deps.scope.launch {
            _isGrievancesLoading.value = true
            // Clear any earlier error so a successful retry does not keep showing an old message.
            _grievanceError.value      = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { _grievanceError.value = "Not logged in"; return@launch }

                val resp = deps.apiWithWakeRetry(showWakeUi) {
                    FetchGrievances(this@BdOperationsViewModel, token).execute()
                }
                if (resp.isSuccessful && resp.body()?.success != false) {
                    val data = resp.body()?.data
                    _grievances.value      = data?.grievances ?: emptyList()
                    // If openCount is absent, fall back to the size of the open list. If both are
                    // absent, use 0.
                    _grievanceOpenCount.value   = data?.openCount ?: (data?.open?.size ?: 0)
                    _grievanceClosedCount.value = data?.closedCount ?: (data?.closed?.size ?: 0)
                } else {
                    _grievanceError.value = plainHttpError("Unable to load grievances", resp)
                }

                // Also load the distributor options for the grievance form
                val distResp = deps.apiWithWakeRetry(false) {
                    FetchGrievanceDistributors(this@BdOperationsViewModel, token).execute()
                }
                // On failure, the previous distributor options are kept and no grievance error is
                // set.
                if (distResp.isSuccessful && distResp.body()?.success != false) {
                    _grievanceDistributors.value = distResp.body()?.data?.distributors ?: emptyList()
                }

            } catch (e: Exception) {
                Log.e("BdOps", "fetchGrievances", e)
                _grievanceError.value = e.message ?: "Unable to load grievances"
            } finally {
                _isGrievancesLoading.value = false
            }
        }
    }

    // This part of the BdOperationsViewModel class holds the grievance create and resolve
    // actions, which run as coroutines, set a saving flag, and report the outcome through
    // an optional callback.
    //
    // Members of the class used here, declared in other parts:
    //   fun fetchGrievances(force: Boolean, showWakeUi: Boolean)
    fun createGrievance(
        distributorId: Long,
        problemText: String,
        problemDate: String,
        complaintMode: String,
        emailSubject: String?,
        linkTodoId: Long?,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isGrievanceSaving.value = true
            try {
                // first() reads the current token once rather than collecting updates.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    // return@launch still runs the finally block, so the saving flag is cleared
                    // even when no token is found. onDone gets false before leaving.
                    deps.showSnackbar("Not logged in"); onDone?.invoke(false); return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    createGrievanceResp(
                        token,
                        distributorId = distributorId,
                        problemText = problemText,
                        problemDate = problemDate,
                        complaintMode = complaintMode,
                        emailSubject = emailSubject,
                        linkTodoId = linkTodoId
                    )
                }
                val body = resp.body()
                // Only an explicit success = false in the body counts as failure. A missing body
                // or a null success flag on an HTTP 2xx is treated as saved.
                if (resp.isSuccessful && body?.success != false) {
                    deps.showSnackbar("Grievance logged")
                    // The list is re-fetched only after a confirmed save, with force = true and no
                    // wake UI.
                    fetchGrievances(force = true, showWakeUi = false)
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Unable to save grievance")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "createGrievance", e)
                // An exception with no message falls back to the same text as an API failure.
                deps.showSnackbar(e.message ?: "Unable to save grievance")
                onDone?.invoke(false)
            } finally {
                // This runs on every exit path: success, API failure, early return and exception.
                // The flag therefore never stays stuck at true.
                _isGrievanceSaving.value = false
            }
        }
    }
    fun resolveGrievance(
        grievanceId: Long,
        solutionText: String,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isGrievanceSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in"); onDone?.invoke(false); return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    resolveGrievanceResponse(
                        token,
                        grievanceId,
                        solutionText,
                    )
                }
                val body = resp.body()
                // Same success rule as createGrievance.
                if (resp.isSuccessful && body?.success != false) {
                    deps.showSnackbar("Case closed")
                    fetchGrievances(force = true, showWakeUi = false)
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Unable to close this case")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "resolveGrievance", e)
                deps.showSnackbar(e.message ?: "Unable to close this case")
                onDone?.invoke(false)
            } finally {
                _isGrievanceSaving.value = false
            }
        }
    }

    /**
     * Holds BD operations state and runs its network calls on deps.scope; every call reads the access
     * token first and fails early without one.
     */
    /**
     * onDone receives false with a message when the token is missing, the save fails or an
     * exception is thrown, and (true, null) after a successful save.
     */
    fun addGrievanceFollowUp(grievanceId: Long, followUpText: String, onDone: ((ok: Boolean, message: String?) -> Unit)? = null) {
        deps.scope.launch {
            _isGrievanceSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onDone?.invoke(false, "Not logged in")
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    GrievanceFollowUpCall(
                        viewModel = this@BdOperationsViewModel,
                        token = token,
                        grievanceId = grievanceId,
                        followUpText = followUpText
                    )()
                }
                // A response with no body or no success flag still counts as saved here, unlike
                // the secondary sales check, which needs success == true.
                if (resp.isSuccessful && resp.body()?.success != false) {
                    if (resp.body()?.reopened == true) deps.showSnackbar("Case reopened with follow-up")
                    else deps.showSnackbar("Follow-up saved")
                    // force makes the grievance list reload even if a fetch is already running, so
                    // the new follow-up appears.
                    fetchGrievances(force = true, showWakeUi = false)
                    onDone?.invoke(true, null)
                } else {
                    val msg = resp.body()?.error?.message ?: "Unable to save follow-up"
                    onDone?.invoke(false, msg)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "addGrievanceFollowUp", e)
                onDone?.invoke(false, e.message ?: "Unable to save follow-up")
            } finally {
                // Runs on the early not-logged-in return too, so the saving flag never stays true.
                _isGrievanceSaving.value = false
            }
        }
    }

    fun fetchDistributorSecondarySales(force: Boolean = false) {
        // Skips a second load while one is running; force starts another anyway.
        if (!force && _isDistributorSecondarySalesLoading.value) return
        deps.scope.launch {
            _isDistributorSecondarySalesLoading.value = true
            _distributorSecondarySalesError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _distributorSecondarySalesError.value = "Not logged in"
                    return@launch
                }
                val resp = deps.apiWithWakeRetry { fetchDistributorSecondarySalesResponse(token) }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    // Entries for parties known to be inactive are left out
                    val inactiveIds = _distributors.value
                        .filter { !it.isActiveParty }
                        .mapNotNull { it.id }
                        .toSet()
                    _distributorSecondarySales.value = resp.body()?.data?.distributors.orEmpty()
                        .filter { it.isActiveParty }
                        .filter { it.distributorId == null || it.distributorId !in inactiveIds }
                } else {
                    _distributorSecondarySalesError.value =
                        resp.body()?.error?.message ?: plainHttpError("Unable to load secondary sales", resp)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of showing up as a
                // load error.
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDistributorSecondarySales", e)
                _distributorSecondarySalesError.value = e.message ?: "Unable to load secondary sales"
            } finally {
                _isDistributorSecondarySalesLoading.value = false
            }
        }
    }

    /**
     * onDone is called exactly once on every path except cancellation, where it is never called.
     */
    fun upsertDistributorSecondarySale(
        distributorId: Long,
        year: Int,
        month: Int,
        amount: Double,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isDistributorSecondarySalesSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                // A missing token stops before any network call, but still reports false to
                // onDone.
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }

                val resp = deps.apiWithWakeRetry {
                    fetchDistributorSecondarySaleResponse(
                        token = token,
                        distributorId = distributorId,
                        year = year,
                        month = month,
                        amount = amount,
                        note = note
                    )
                }
                val body = resp.body()
                // Success needs both a 2xx status and an explicit success = true; a null body
                // fails.
                if (resp.isSuccessful && body?.success == true) {
                    deps.showSnackbar("Secondary sale saved")
                    fetchDistributorSecondarySales(force = true)
                    onDone?.invoke(true)
                } else {
                    val msg = body?.error?.message ?: "Unable to save secondary sale"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine without showing an error or calling
                // onDone(false).
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "upsertDistributorSecondarySale", e)
                deps.showSnackbar(e.message ?: "Unable to save secondary sale")
                onDone?.invoke(false)
            } finally {
                // Runs on every exit, including the not-logged-in return and cancellation, so the
                // saving flag is never left true.
                _isDistributorSecondarySalesSaving.value = false
            }
        }
    }

    fun deleteDistributorSecondarySale(entryId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isDistributorSecondarySalesSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }

                val resp = deps.apiWithWakeRetry {
                    deleteDistributorSecondarySaleResp(token = token, entryId = entryId)
                }
                val body = resp.body()
                // Unlike upsert, a missing body or a null success flag counts as success here;
                // only an explicit success = false fails. An empty 2xx response therefore reports
                // a deletion.
                if (resp.isSuccessful && body?.success != false) {
                    deps.showSnackbar("Secondary sale deleted")
                    fetchDistributorSecondarySales(force = true)
                    onDone?.invoke(true)
                } else {
                    val msg = body?.error?.message ?: "Unable to delete"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "deleteDistributorSecondarySale", e)
                deps.showSnackbar(e.message ?: "Unable to delete")
                onDone?.invoke(false)
            } finally {
                _isDistributorSecondarySalesSaving.value = false
            }
        }
    }
    /**
     * Uploads the ledger and requests the statement of account; publishes the
     * statement and a short summary, or an error, while toggling the progress flag.
     */
    fun generateStatementOfAccount(bytes: ByteArray, filename: String) {
        deps.scope.launch {
            _isSoaGenerating.value = true
            // Earlier results are cleared first so a stale statement or export never shows beside
            // a new run.
            _soaError.value = null
            _soaExportBytes.value = null
            _soaStatement.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _soaError.value = "Not logged in"
                    return@launch
                }
                // Names without an extension default to .xls
                val safeName = when {
                    // Any dot counts as an extension: "report.xlsx" is kept, while "ledger"
                    // becomes "ledger.xls".
                    filename.contains('.') -> filename
                    else -> "$filename.xls"
                }
                // The ledger is kept before the request, so it stays stored even when the call
                // fails.
                soaLedgerBytes = bytes
                soaLedgerFilename = safeName
                val resp = deps.apiWithWakeRetry {
                    fetchStatementOfAccountResponse(token, bytes, safeName)
                }
                val body = resp.body()
                val statement = body?.data
                if (resp.isSuccessful && body?.success == true && statement != null) {
                    _soaStatement.value = statement
                    // E.g. no party name, balance 12345.5 and 40 lines give "Party · Closing
                    // ₹12,345.50 · 40 lines" (grouping per default locale).
                    _soaLastMeta.value = buildString {
                        append(statement.partyName ?: "Party")
                        statement.closingBalance?.let { b ->
                            if (isNotEmpty()) append(" · ")
                            append("Closing ₹${"%,.2f".format(b)}")
                        }
                        statement.lineCount?.let { lc ->
                            if (isNotEmpty()) append(" · ")
                            append("$lc lines")
                        }
                    }
                    deps.showSnackbar("Statement ready")
                } else {
                    // Server message first, then the parsed error body, then a generic HTTP
                    // message.
                    _soaError.value = body?.error?.message
                        ?: deps.parseHttpErrorMessage(resp.errorBody()?.string())
                            ?: plainHttpError("Could not build statement", resp)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the job instead of being shown as a build
                // error; the finally block still clears the progress flag.
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "generateStatementOfAccount", e)
                _soaError.value = e.message ?: "Could not build statement"
            } finally {
                _isSoaGenerating.value = false
            }
        }
    }

    fun downloadStatementOfAccountExcel() {
        deps.scope.launch {
            // Snapshot the ledger before suspending, so a clearSoaStatement() during the request
            // cannot change what gets uploaded.
            val bytes = soaLedgerBytes
            val name = soaLedgerFilename
            if (bytes == null || name.isNullOrBlank()) {
                deps.showSnackbar("Upload a ledger first")
                return@launch
            }
            _isSoaDownloading.value = true
            _soaError.value = null
            try {
                // Returning here still runs the finally block, which resets the downloading flag.
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    downloadStatementOfAccountExcelResp(this@BdOperationsViewModel, token, bytes, name)
                }
                if (resp.isSuccessful) {
                    val out = resp.body()?.bytes()
                    if (out != null && out.isNotEmpty()) {
                        val cd = resp.headers()["Content-Disposition"]
                        // Yields null when the header or "filename=" is missing; for example,
                        // attachment; filename="Acme.xlsx" gives Acme.xlsx.
                        val fromHeader = cd
                            ?.substringAfter("filename=", "")
                            ?.trim()
                            ?.trim('"', '\'')
                            ?.takeIf { it.isNotBlank() }
                        val party = _soaStatement.value?.partyName
                        // Header name first, then the statement's own name, then one built from the party
                        val saveName = fromHeader
                            ?: (_soaStatement.value?.filename
                                ?: ((party ?: "Party").replace(Regex("[^A-Za-z0-9_\\- ]"), "").trim()
                                    .replace(' ', '_') + "_Statement_of_Account.xlsx"))
                        // Stays set until clearSoaExport() is called.
                        _soaExportBytes.value = saveName to out
                        deps.showSnackbar("Saving Excel…")
                    } else {
                        deps.showSnackbar("Empty Excel from server")
                    }
                } else {
                    val msg = deps.parseHttpErrorMessage(resp.errorBody()?.string())
                    deps.showSnackbar(msg ?: plainHttpError("Download failed", resp))
                }
            } catch (e: Exception) {
                // Java's CancellationException is the type coroutines use for cancellation, so it
                // is rethrown here rather than reported as a download failure.
                if (e is CancellationException) throw e
                Log.e("BdOps", "downloadStatementOfAccountExcel", e)
                deps.showSnackbar(e.message ?: "Could not download Excel")
            } finally {
                _isSoaDownloading.value = false
            }
        }
    }

    /**
     * Leaves any pending export and the downloading flag untouched.
     */
    fun clearSoaStatement() {
        _soaStatement.value = null
        _soaError.value = null
        _soaLastMeta.value = null
        soaLedgerBytes = null
        soaLedgerFilename = null
    }

    /** Clears the pending Excel export. */
    fun clearSoaExport() {
        _soaExportBytes.value = null
    }

    fun saveTaDistributorTarget(
        yearId: Long,
        distributorName: String,
        targetRupees: Double,
        nick: String?,
        onDone: ((success: Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                // With no token the user is told and the caller gets false. The finally block
                // still clears the saving flag.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in"); onDone?.invoke(false); return@launch
                }
                val res = deps.apiWithWakeRetry {
                    saveTaDistributorTargetResp(token, yearId, distributorName, targetRupees, nick)
                }
                val body = res.body()
                // Success needs both a 2xx status and success == true in the body. A 2xx response
                // with a missing body or a false flag takes the error branch.
                val ok = res.isSuccessful && body?.success == true
                if (ok) {
                    // The caller hears of success before the targets, breakup and day data are
                    // reloaded.
                    onDone?.invoke(true)
                    val fy = body?.data?.fyTargetNarration
                    deps.showSnackbar(if (fy != null) "Saved · FY total $fy" else "Target saved")
                    loadTaDistributorTargets(yearId, force = true)
                    loadTaBreakup(yearId, force = true)
                    fetchMyDay(token)
                } else {
                    // The server's structured error is preferred, then its plain message, then a
                    // generic text built from the HTTP status.
                    val err = body?.error?.message ?: body?.message
                        ?: plainHttpError("Unable to save target", res)
                    deps.showSnackbar(err)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaDistributorTarget", e)
                deps.showSnackbar(e.message ?: "Unable to save target")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

    fun createTaYear(yearLabel: String, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val res = deps.apiWithWakeRetry { createTaYearResp(token, yearLabel) }
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    fetchMyDay(token)
                    // Falls back to the requested label when the response carries no year.
                    val y = body.data?.year ?: yearLabel
                    deps.showSnackbar("FY $y ready")
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Unable to create FY")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "createTaYear", e)
                deps.showSnackbar(e.message ?: "Unable to create FY")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

    /**
     * Saves the manual FY target; a conflict calls onNeedsConfirm with the distributor and manual
     * narrations.
     */
    fun saveTaFyManualTarget(
        yearId: Long,
        targetRupees: Double,
        confirmBoth: Boolean,
        onNeedsConfirm: ((String, String) -> Unit)? = null,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    saveTaFyManualTargetResp(token, yearId, targetRupees, confirmBoth)
                }
                val body = resp.body()
                // The server asks for confirmation before replacing a larger distributor total.
                if (resp.code() == 409 || body?.error?.code == "both_requires_confirm" ||
                    body?.error?.message == "both_requires_confirm"
                ) {
                    // Server-supplied narrations win; otherwise both amounts are narrated locally,
                    // with a missing distributor total shown as zero and a negative entry clamped
                    // to zero.
                    val d = body?.data
                    val distNarr = d?.distributorTargetNarration
                        ?: InrCrLakh.narrate(d?.distributorTargetRupees ?: 0.0)
                    val manNarr = d?.manualTargetNarration
                        ?: InrCrLakh.narrate(targetRupees.coerceAtLeast(0.0))
                    // Nothing was stored, so onDone also receives false after the prompt.
                    onNeedsConfirm?.invoke(distNarr, manNarr)
                    onDone?.invoke(false)
                    return@launch
                }
                if (resp.isSuccessful && body?.success == true) {
                    // onDone fires before the reloads, so the caller is not held up by the
                    // follow-up requests.
                    onDone?.invoke(true)
                    deps.showSnackbar(
                        body?.data?.targetNarration?.let { "FY target saved · $it" } ?: "FY target saved"
                    )
                    // Forced reloads because the cached entries for this year are now stale.
                    loadTaDistributorTargets(yearId, force = true)
                    loadTaBreakup(yearId, force = true)
                    fetchMyDay(token, showWakeUi = false)
                } else {
                    // Precedence is the nested error message, then the top-level message, then
                    // generic HTTP text.
                    val msg = body?.error?.message ?: body?.message
                        ?: plainHttpError("Unable to save FY target", resp)
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaFyManualTarget", e)
                deps.showSnackbar(e.message ?: "Unable to save FY target")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

    fun deleteTaYear(yearId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    deleteTaYearResp(this@BdOperationsViewModel, token, yearId)
                }
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    // Only the deleted year's entries are removed from both per-year caches; other
                    // years stay cached.
                    _taDistributorTargets.value = _taDistributorTargets.value - yearId
                    _taBreakupByYear.value = _taBreakupByYear.value - yearId
                    fetchMyDay(token)
                    deps.showSnackbar("Fiscal year deleted")
                    onDone?.invoke(true)
                } else {
                    val msg = resp.body()?.error?.message ?: "Unable to delete fiscal year"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "deleteTaYear", e)
                deps.showSnackbar(e.message ?: "Unable to delete fiscal year")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

    /**
     * Delete a per-distributor target for the given year.
     *
     * @param yearId year identifier
     * @param distributorName "Others" or a specific distributor name
     * @param onDone callback with true if deleted, false otherwise
     */
    fun deleteTaDistributorTarget(yearId: Long, distributorName: String, onDone: ((Boolean) -> Unit)? = null) {
        val name = distributorName
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                // If there is no token, the call returns without a snackbar or onDone. The finally
                // block still clears the saving flag.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    deleteTaDistributorTargetResp(
                        model = this@BdOperationsViewModel,
                        token = token,
                        yearId = yearId, distributorName = name
                    )
                }
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    loadTaDistributorTargets(yearId, force = true)
                    loadTaBreakup(yearId, force = true)
                    fetchMyDay(token, showWakeUi = false)
                    // The match is case-insensitive, so "others" also gives "Others target
                    // removed".
                    val msg = if (name.equals("Others", ignoreCase = true)) "Others" else "Distributor"
                    deps.showSnackbar("$msg target removed")
                    onDone?.invoke(true)
                    return@launch
                }
                deps.showSnackbar(body?.error?.message ?: "Unable to delete target")
                onDone?.invoke(false)
            } catch (t: Exception) {
                Log.e("BdOps", "deleteTaDistributorTarget", t)
                deps.showSnackbar(t.message ?: "Unable to delete target")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

    fun setTaMonthlyYearMonth(yearMonth: String) {
        val ym = yearMonth.trim()
        // Input shorter than seven characters after trimming changes nothing.
        if (ym.length < 7) return
        _taMonthlyYearMonth.value = ym
        loadTaMonthly(ym, force = true)
    }

    fun loadTaMonthly(yearMonth: String? = null, force: Boolean = false) {
        // A year-month must be passed in or already stored. If both are null, the !! throws here,
        // before the coroutine starts, so the catch below does not handle it.
        val ym = (yearMonth ?: _taMonthlyYearMonth.value)!!.trim()
        if (ym.length < 7) return
        // Only unforced calls are skipped while a load is running, so forced calls can overlap.
        if (!force && _isTaMonthlyLoading.value) return
        deps.scope.launch {
            _isTaMonthlyLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    LoadTaMonthlyResp(this@BdOperationsViewModel, token = token, ym = ym)()
                }
                val body = resp.body()
                val data = body?.data
                // A response with no success flag counts as success here. The delete path needs
                // success to be exactly true.
                if (resp.isSuccessful && (body?.success != false) && data != null) {
                    // The month is stored again so that a direct call with a new month keeps the
                    // stored month matching the data shown.
                    _taMonthlyYearMonth.value = ym
                    _taMonthly.value = data
                    return@launch
                }
                deps.showSnackbar(body?.error ?: "Unable to load monthly data")
            } catch (t: Exception) {
                Log.e("BdOps", "loadTaMonthly", t)
                deps.showSnackbar(t.message ?: "Unable to load monthly data")
            } finally {
                _isTaMonthlyLoading.value = false
            }
        }
    }
    fun saveTaMonthlyEntry(
        yearMonth: String,
        distributorName: String,
        amountRupees: Double,
        nick: String?,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                // Without a token the coroutine ends here. The finally block still clears the
                // saving flag, but onDone is never called.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    saveTaMonthlyEntryResponse(this@BdOperationsViewModel, token, yearMonth, distributorName, amountRupees, nick)
                }
                // Counts as saved only when the HTTP call succeeds and the body's success flag is
                // true. A missing body or a null flag counts as failure.
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    loadTaMonthly(yearMonth, force = true)
                    _taBreakupByYear.value.keys.forEach { loadTaBreakup(it, force = true) }
                    fetchMyDay(token)
                    val narr = resp.body()?.data?.amountNarration
                    deps.showSnackbar(
                        if (resp.body()?.data?.deleted == true) {
                            "Cleared · ${distributorName.trim()}"
                        } else {
                            "Saved · ${narr ?: InrCrLakh.narrate(amountRupees)}"
                        }
                    )
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to save monthly data")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaMonthlyEntry", e)
                deps.showSnackbar(e.message ?: "Unable to save monthly data")
                onDone?.invoke(false)
            } finally {
                // This is in finally so the flag resets on success, failure, exception and early
                // return alike.
                _isTaSaving.value = false
            }
        }
    }

    /**
     * Personal todo summary: cached per user for instant paint, then refetched from the network.
     */
    fun fetchPersonalTodoSummary() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // The cache is read only while nothing is shown yet, so a later refetch never
                // replaces the in-memory summary with the stored copy.
                if (uid != null && _personalTodoSummary.value == null) {
                    val cached = withContext(Dispatchers.IO) {
                        LoadTodoSummaryCache(this@BdOperationsViewModel, uid)()
                    }
                    if (cached != null) {
                        _personalTodoSummary.value = cached
                    }
                }
                // When offline, whatever summary is held stays. The offline notice is raised only
                // if there is a summary to show.
                if (!deps.isOnline) {
                    if (_personalTodoSummary.value != null) {
                        deps.refreshOfflineNotice(true)
                    }
                    return@launch
                }
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry { FetchPersonalTodoSummaryResp(this@BdOperationsViewModel, token)() }
                // This check is looser than the save check: a null success flag is accepted. A
                // successful response without data sets the summary to null.
                if (resp.isSuccessful && resp.body()?.success != false) {
                    val summary = resp.body()?.data
                    _personalTodoSummary.value = summary
                    if (uid != null && summary != null) {
                        withContext(Dispatchers.IO) {
                            SaveTodoSummary(this@BdOperationsViewModel, uid, summary)()
                        }
                    }
                }
                // Runs after any online response, successful or not, and reuses the same token.
                refreshReminderScheduleSource(token)
            } catch (e: Exception) {
                Log.e("BdOps", "personal todo summary", e)
            }
        }
    }

    fun refreshReminderScheduleSource(providedToken: String? = null) {
        deps.scope.launch {
            try {
                // A passed token takes precedence, so the caller's token is not fetched again.
                val token = providedToken ?: deps.tokenManager.accessToken.first() ?: return@launch
                loadReminderScheduleSource(token)
            } catch (e: Exception) {
                Log.e("Reminders", "reminder schedule", e)
            }
        }
    }

    private val logTag = "BdOps"

    private fun personalTodoOfflineCacheKey(userId: Long): String = "personal_todos_cache_$userId"

    /**
     * Unparseable cached JSON yields null instead of throwing, so it is treated like no cache.
     */
    private suspend fun cachedPersonalTodos(userId: Long): List<PersonalTodo>? =
        LoadTodos(this, userId)()

    private suspend fun saveCachedPersonalTodos(userId: Long, todos: List<PersonalTodo>) {
        SaveTodos(this, userId, todos)()
    }

    fun fetchPersonalTodos(
        bucket: String = personalTodoBucket ?: "all",
        category: String? = personalTodoCategory,
        q: String = personalTodoQuery.orEmpty(),
    ) {
        // Filters are stored before the coroutine starts, so they always hold the latest call's
        // values.
        personalTodoBucket = bucket
        personalTodoCategory = category
        personalTodoQuery = q
        deps.scope.launch {
            _isPersonalTodosLoading.value = true
            _personalTodosError.value = null
            try {
                val uid = deps.snapshotUserId()
                // Show the offline copy first when nothing is loaded yet and no search is active
                if (uid != null && _personalTodos.value.isEmpty() && q.isBlank()) {
                    val cached = withContext(Dispatchers.IO) { cachedPersonalTodos(uid) }
                    if (!cached.isNullOrEmpty()) {
                        _personalTodos.value = cached
                        if (!deps.isOnline) {
                            deps.refreshOfflineNotice(true)
                        }
                    }
                }
                if (!deps.isOnline) {
                    if (_personalTodos.value.isEmpty()) {
                        _personalTodosError.value = "No network — open To-Do once on Wi‑Fi to save a copy."
                    }
                    return@launch
                }
                // A missing token ends quietly with no error message; the finally block still
                // clears loading.
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                // The API names the completed bucket "done"; buckets other than "completed" and
                // "hold" send no status filter.
                val status =
                    when (bucket) {
                        "completed" -> "done"
                        "hold" -> "hold"
                        else -> null
                    }
                // "all" sends no bucket, so the server applies no bucket filter.
                val bucketApi =
                    when (bucket) {
                        "all" -> null
                        else -> bucket
                    }
                val resp =
                    deps.apiWithWakeRetry {
                        FetchPersonalTodosResp(
                            this@BdOperationsViewModel,
                            token = token,
                            bucketParam = bucketApi,
                            status = status,
                            category = category,
                            q = q,
                        )()
                    }
                val body = resp.body()
                // A successful response with no body counts as success and clears the list to
                // empty, since it falls through to an empty list below.
                if (resp.isSuccessful && (body == null || body.success)) {
                    val todos = body?.data?.todos ?: emptyList()
                    _personalTodos.value = todos
                    // Search results are never cached, so a filtered list cannot replace the full
                    // offline copy.
                    if (uid != null && q.isBlank()) {
                        withContext(Dispatchers.IO) {
                            saveCachedPersonalTodos(uid, todos)
                        }
                    }
                    deps.clearOfflineNoticeIfOnline()
                } else {
                    // A failure only surfaces as an error when nothing is shown; an existing list
                    // stays visible.
                    if (_personalTodos.value.isEmpty()) {
                        _personalTodosError.value =
                            body?.error?.message ?: plainHttpError("Unable to load To-Dos", resp)
                    }
                }
            } catch (e: Exception) {
                // With a list already on screen, a thrown error shows the offline notice instead
                // of replacing the list.
                if (_personalTodos.value.isEmpty()) {
                    _personalTodosError.value = e.message
                } else {
                    deps.refreshOfflineNotice(true)
                }
                Log.e(logTag, "personal todos", e)
            } finally {
                _isPersonalTodosLoading.value = false
            }
        }
    }

    // ── Personal To-Do ────────────────────────────────────────────────────────────

    fun quickAddPersonalTodo(title: String, onDone: ((Boolean) -> Unit)? = null) {
        // Whitespace-only titles are rejected before any network call, and onDone still gets false
        // so callers are not left waiting.
        val clean = title.trim()
        if (clean.isEmpty()) {
            onDone?.invoke(false)
            return
        }
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                // Without a token the request is skipped and reported as a failure, with no
                // snackbar.
                if (token == null) {
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    createQuickPersonalTodo(
                        token = token,
                        trimmed = clean
                    )
                }
                // A successful HTTP status is not enough; the body must also report success,
                // otherwise its error message or the fallback is shown.
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                    refreshReminderScheduleSource()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to add To-Do")
                }
                onDone?.invoke(ok)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to add To-Do")
                onDone?.invoke(false)
            }
        }
    }

    fun savePersonalTodo(id: Long?, request: PersonalTodoRequest, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    onDone?.invoke(false)
                    return@launch
                }
                // A null id creates a new item; any other id updates that item.
                val resp = if (id == null) {
                    deps.apiWithWakeRetry { savePersonalTodoResp(token = token, request = request) }
                } else {
                    deps.apiWithWakeRetry { updatePersonalTodoResp(token = token, id = id, request = request) }
                }
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to save To-Do")
                }
                onDone?.invoke(ok)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to save To-Do")
                onDone?.invoke(false)
            }
        }
    }

    fun markPersonalTodoDone(id: Long) {
        deps.scope.launch {
            try {
                // Unlike the save paths, a missing token ends quietly, with no message.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry { MarkPersonalTodoDoneResp(this@BdOperationsViewModel, token, id)() }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    _personalTodoUndoId.value = id
                    // Only one undo offer exists at a time. Marking A done and then B three
                    // seconds later cancels A's timer, so B stays offered for a full 7 seconds.
                    personalTodoUndoJob?.cancel()
                    // Clears the undo offer for this item after a short while
                    personalTodoUndoJob = deps.scope.launch {
                        delay(7_000)
                        // A newer done item may have taken the undo slot since this timer started;
                        // only the offer this timer belongs to is cleared.
                        if (_personalTodoUndoId.value == id) {
                            _personalTodoUndoId.value = null
                        }
                    }
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to mark done")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to mark done")
            }
        }
    }

    fun undoPersonalTodoDone(id: Long) {
        reopenPersonalTodo(id)
        // Cleared at once so the offer disappears as soon as it is used, and the timer is
        // cancelled so it cannot act later.
        _personalTodoUndoId.value = null
        personalTodoUndoJob?.cancel()
    }

    // This file shows one part of the BdOperationsViewModel class: the actions that hold, reopen,
    // snooze and delete a personal todo. The other parts of the class are not shown.
    // Members used here but declared elsewhere:
    //   fun fetchPersonalTodoSummary()
    //   fun fetchPersonalTodos(search: String? = null, status: String? = null, outlet: String? = null)
    //   fun fetchPjpWeek(weekOffset: Int = _pjpWeekOffset.value)
    fun markPersonalTodoHold(id: Long) {
        deps.scope.launch {
            try {
                // With no access token, the action quietly does nothing.
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                val resp = deps.apiWithWakeRetry { MarkPersonalTodoHoldResp(this@BdOperationsViewModel, token, id = id)() }
                // Success needs both an HTTP 2xx status and a body whose success is true; a 2xx
                // reply with no body counts as a failure and shows the snackbar.
                if (resp.isSuccessful && resp.body()?.success == true) {
                    // Refreshing the list and the summary together keeps the counts in step with
                    // the list. The list is fetched with no search, status or outlet filter.
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to hold")
                }
            } catch (e: Exception) {
                // The fallback text is used only when the exception has no message.
                deps.showSnackbar(e.message ?: "Unable to hold")
            }
        }
    }

    fun reopenPersonalTodo(id: Long) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                val resp = deps.apiWithWakeRetry { reopenPersonalTodoResponse(token, id = id) }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to reopen")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to reopen")
            }
        }
    }

    fun snoozePersonalTodo(
        id: Long,
        preset: String? = null,
        minutes: Int? = null,
        reminderDatetime: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            try {
                // With no access token, onDone still gets false so the caller is not left waiting,
                // but no snackbar is shown.
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    snoozePersonalTodoResponse(
                        this@BdOperationsViewModel,
                        token,
                        id = id,
                        preset = preset,
                        minutes = minutes,
                        reminderDatetime = reminderDatetime,
                    )
                }
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to snooze")
                }
                // onDone runs exactly once on every path: with the success flag here, and with
                // false on a missing token or an exception.
                onDone?.invoke(ok)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to snooze")
                onDone?.invoke(false)
            }
        }
    }

    fun deletePersonalTodo(id: Long) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                val resp = deps.apiWithWakeRetry { deletePersonalTodoResp(token, id = id) }
                // A successful response without a body also counts as deleted.
                if (resp.isSuccessful && resp.body()?.success != false) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to delete")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to delete")
            }
        }
    }
    /**
     * Pull the BD's recurring PJP for a week.
     *  [weekOffset] 0 = current week, +1 = next week (clamped to ±12 before the request).
     */
    fun fetchPjpWeek(weekOffset: Int = _pjpWeekOffset.value) {
        deps.scope.launch {
            _isPjpWeekLoading.value = true
            try {
                // Dual-source read:
                // 1) HYDRATE from the local cache first, so a week shows even offline;
                // 2) if online, REFRESH from the server (the response's weekOffset is
                //    authoritative) and re-store the current week.
                val uid = deps.snapshotUserId()
                // Hydrate only when nothing is shown, so the cached current week never replaces a
                // week already on screen.
                if (uid != null && _pjpWeek.value == null) {
                    withContext(Dispatchers.IO) { loadCachedPjpWeek(uid) }?.let { _pjpWeek.value = it }
                }
                if (deps.isOnline) {
                    val token = deps.tokenManager.accessToken.first()
                    if (token != null) {
                        // For example, an offset of 15 requests week 12.
                        val clamped = weekOffset.coerceIn(-12, 12)
                        // Set before the request so a quick second shift builds on the week just
                        // asked for, not the last one served.
                        _pjpWeekOffset.value = clamped
                        // One wake-retry on the week request.
                        val resp = deps.apiWithWakeRetry {
                            fetchPjpWeekResponse(token, clamped)
                        }
                        if (resp.isSuccessful && resp.body()?.success == true) {
                            val data = resp.body()?.data
                            _pjpWeek.value = data
                            // Only the current week is cached; the requested weekOffset is
                            // checked, and clamping leaves 0 unchanged.
                            if (uid != null && data != null && weekOffset == 0) {
                                withContext(Dispatchers.IO) { savePjpWeekSnapshot(uid, data) }
                            }
                            // The server's offset wins; if the body carries no data, the clamped
                            // request stands.
                            val served = data?.weekOffset ?: clamped
                            _pjpWeekOffset.value = served
                            schedulePjpWeekSnapBack(served)
                        } else {
                            schedulePjpWeekSnapBack(clamped)
                        }
                    }
                } else {
                    // Offline: the cached week (if any) stays; flag it and leave the
                    // week free to return to "this" on its own.
                    if (_pjpWeek.value != null) deps.refreshOfflineNotice(true)
                    schedulePjpWeekSnapBack(_pjpWeekOffset.value)
                }
            } catch (e: Exception) {
                // Whatever week is on screen stays; never wipe.
                schedulePjpWeekSnapBack(_pjpWeekOffset.value)
            } finally {
                // Runs on every path, including a missing token or a thrown error.
                _isPjpWeekLoading.value = false
            }
        }
    }

    /** Flip the week window by [delta] weeks. */
    fun shiftPjpWeek(delta: Int) = fetchPjpWeek(_pjpWeekOffset.value + delta)

    /**
     * After 2 min on a non-current week, snap back to the current week — and say
     * so, so the jump home is never silent. Any pending snap-back is cancelled first.
     */
    fun schedulePjpWeekSnapBack(offset: Int) {
        // At most one snap-back is pending; an offset of 0 only cancels it.
        pjpWeekSnapBackJob?.cancel()
        if (offset == 0) return
        pjpWeekSnapBackJob = deps.scope.launch {
            delay(120_000L)
            // Re-checked when the timer fires, since the user may already be back on the current
            // week.
            if (_pjpWeekOffset.value != 0) {
                fetchPjpWeek(0)
                deps.showSnackbar("PJP week reset to this week")
            }
        }
    }
    fun importPjpExcel(filePart: MultipartBody.Part) {
        deps.scope.launch {
            _isPjpImporting.value = true
            _pjpError.value = null
            // Drops any queue left from an earlier import before the new preview arrives, so old
            // conflicts cannot mix with new ones.
            clearPjpImportConflicts()
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val previewResp = deps.apiWithWakeRetry {
                    ImportPjpPreviewResp(this@BdOperationsViewModel, token, filePart)()
                }
                val preview = previewResp.body()?.data
                if (!previewResp.isSuccessful || previewResp.body()?.success != true) {
                    val msg = previewResp.body()?.error?.message ?: "Unable to read Excel"
                    _pjpError.value = msg
                    deps.showSnackbar(msg)
                    return@launch
                }
                val ym = preview?.yearMonth
                // Only a non-blank month overwrites the stored one; cancel and finish later
                // refresh whichever month is stored.
                preview?.yearMonth?.takeIf { it.isNotBlank() }?.let { pjpYearMonth = it }

                val meta = preview?.meta
                val autoDays = preview?.autoApplyDays.orEmpty()
                // Days without conflicts are saved right away for the imported month
                if (autoDays.isNotEmpty() && !ym.isNullOrBlank()) {
                    val bulkBody = PjpBulkUpsertRequest(
                        smName = meta?.smName,
                        zone = meta?.zone,
                        title = meta?.title,
                        note = meta?.note,
                        days = autoDays,
                    )
                    val bulkResp = deps.apiWithWakeRetry {
                        ImportPjpBulkResp(this@BdOperationsViewModel, token, ym, bulkBody)()
                    }
                    // If the bulk save fails, the month view is left as it was and conflict
                    // handling still goes ahead.
                    if (bulkResp.isSuccessful && bulkResp.body()?.success == true) {
                        _pjpMonth.value = bulkResp.body()?.data
                    }
                }

                val conflicts = preview?.conflicts.orEmpty()
                if (conflicts.isNotEmpty()) {
                    pjpImportConflictQueue = conflicts.toMutableList()
                    pjpImportConflictTotal = conflicts.size
                    // Progress is 1-based: with 3 conflicts the dialog starts at (1, 3).
                    _pjpImportConflictProgress.value = 1 to conflicts.size
                    _pjpImportConflict.value = conflicts.first()
                    deps.showSnackbar(
                        "${preview?.autoApplyCount ?: autoDays.size} days imported · ${conflicts.size} date(s) need your choice",
                    )
                } else {
                    // Refreshes happen here only when nothing is pending; with conflicts they wait
                    // for finish or cancel.
                    fetchPjpWeek()
                    if (!ym.isNullOrBlank()) fetchPjpMonth(ym)
                    deps.showSnackbar(
                        "PJP imported · ${preview?.autoApplyCount ?: autoDays.size} days (${ym ?: pjpYearMonth})",
                    )
                }
            } catch (e: Exception) {
                // The error state may be null when the exception has no message, while the
                // snackbar falls back to a fixed text.
                _pjpError.value = e.message
                deps.showSnackbar(e.message ?: "Unable to import Excel")
            } finally {
                // Runs on every exit, including the early "Not logged in" return, so the importing
                // flag never stays true.
                _isPjpImporting.value = false
            }
        }
    }

    fun resolvePjpImportConflict(useExcel: Boolean) {
        // Does nothing when no conflict is shown or the shown one has no plan date.
        val conflict = _pjpImportConflict.value ?: return
        val date = conflict.planDate ?: return
        deps.scope.launch {
            resolvePjpImportConflict(useExcel, conflict, date)
        }
    }

    fun cancelPjpImportConflicts() {
        // Cleared before the launch so the dialog closes at once, not after the refresh.
        clearPjpImportConflicts()
        deps.scope.launch {
            fetchPjpMonth(pjpYearMonth)
            fetchPjpWeek()
            deps.showSnackbar("Import finished — remaining dates kept as manual")
        }
    }

    internal fun finishPjpImportConflicts() {
        clearPjpImportConflicts()
        deps.scope.launch {
            fetchPjpMonth(pjpYearMonth)
            fetchPjpWeek()
            deps.showSnackbar("PJP import complete")
        }
    }

    private fun clearPjpImportConflicts() {
        pjpImportConflictQueue.clear()
        pjpImportConflictTotal = 0
        _pjpImportConflict.value = null
        _pjpImportConflictProgress.value = null
    }
    // =========================================================================
    // PJP FUNCTIONS — fetch month + save per-day
    // =========================================================================

    private suspend fun readCachedPjpMonth(userId: Long, ym: String?): PjpMonthData? {
        return loadCachedPjpMonth(userId, ym ?: return null)
    }

    private suspend fun cachePjpMonth(userId: Long, ym: String?, month: PjpMonthData?) {
        if (ym != null && month != null) savePjpMonthSnapshot(
            userId,
            ym,
            month
        )
    }

    fun fetchPjpMonth(yearMonth: String?) {
        // A blank or null month falls back to the last requested one, so a refresh without an
        // argument reloads the same month. It stays null only if no month was ever given.
        val ym = yearMonth?.takeIf { it.isNotBlank() } ?: pjpYearMonth
        pjpYearMonth = ym

        deps.scope.launch {
            _isPjpLoading.value = true
            _pjpError.value = null

            val uid = deps.snapshotUserId()
            // The disk copy is read only when memory is empty, so data already shown is never
            // replaced by an older saved copy.
            val hadMemory = _pjpMonth.value != null

            // Show the saved copy first when nothing is in memory yet.
            if (!hadMemory && uid != null) {
                val disk = withContext(Dispatchers.IO) { readCachedPjpMonth(uid, ym) }
                if (disk != null) {
                    _pjpMonth.value = disk
                    if (!deps.isOnline) {
                        deps.refreshOfflineNotice(true)
                    }
                }
            }

            if (!deps.isOnline) {
                if (_pjpMonth.value == null) {
                    _pjpError.value = "No network — open PJP once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                }
                // This early return skips the finally block below, so loading is cleared here as
                // well.
                _isPjpLoading.value = false
                return@launch
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    val resp = deps.apiWithWakeRetry { fetchPjpMonthResponse(token, ym ?: YearMonth.now().toString()) }
                    if (resp.isSuccessful && resp.body()?.success == true) {
                        val data = resp.body()?.data
                        _pjpMonth.value = data
                        // Only non-null data is written, so an empty success clears the screen but
                        // leaves the saved copy intact.
                        if (uid != null && data != null) {
                            withContext(Dispatchers.IO) { cachePjpMonth(uid, ym, data) }
                        }
                        deps.clearOfflineNoticeIfOnline()
                    } else if (_pjpMonth.value == null) {
                        // A failed response leaves any shown month untouched and reports an error
                        // only when there is nothing to show.
                        _pjpError.value = resp.body()?.error?.message ?: "Unable to load PJP ($ym)"
                    }
                } else if (_pjpMonth.value == null) {
                    _pjpError.value = "Not logged in"
                }
            } catch (e: Exception) {
                // Errors surface only when nothing is displayed. With data on screen, a failure
                // just flags the offline notice and keeps the stale month.
                if (_pjpMonth.value == null) {
                    _pjpError.value = e.message
                } else {
                    deps.refreshOfflineNotice(true)
                }
            } finally {
                _isPjpLoading.value = false
            }
        }
    }

    /**
     * Saves one PJP day, then reloads the month and week on success.
     */
    fun savePjpDay(planDate: String, body: PjpDayRequest, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { onDone?.invoke(false); return@launch }
                val resp = deps.apiWithWakeRetry { savePjpDayResp(token, planDate, body) }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    // This reloads the last fetched month, not necessarily the month containing
                    // planDate.
                    fetchPjpMonth(pjpYearMonth)
                    fetchPjpWeek()
                    deps.showSnackbar("PJP day saved")
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to save PJP day")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to save PJP day")
                onDone?.invoke(false)
            }
        }
    }
    fun clearPjpDay(planDate: String) {
        deps.scope.launch {
            try {
                // Without a token the clear is skipped with no message.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    clearPjpDayResp(token, planDate)
                }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    fetchPjpMonth(pjpYearMonth)
                    fetchPjpWeek()
                    deps.showSnackbar("Day cleared")
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to clear day")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to clear day")
            }
        }
    }

    fun openParty360(partyType: String, partyId: Long) {
        // Stored before launching so retryParty360 can repeat this request even if it fails.
        party360OpenArgs = partyType to partyId
        deps.scope.launch {
            _party360Error.value = null

            // Show the locally known party right away while the live data loads.
            val local = findLocalParty(partyType, partyId)
            // The cache flag stays false while loading, even when local data is shown; it turns
            // true only once the live fetch fails or cannot run.
            if (local != null) {
                _party360.value = local.toOfflineParty360(partyType)
                _party360FromCache.value = false
                _isParty360Loading.value = true
            } else {
                _party360.value = null
                _party360FromCache.value = false
                _isParty360Loading.value = true
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    if (local == null) {
                        _party360Error.value = "Not logged in"
                    } else {
                        _party360FromCache.value = true
                        deps.showSnackbar("Showing saved customer — not logged in for live sync")
                    }
                    return@launch
                }

                val resp = deps.apiWithWakeRetry {
                    fetchParty360(token, partyType, partyId)
                }
                // A missing success flag still counts as success; only an explicit false, an HTTP
                // failure or absent data falls through.
                if (resp.isSuccessful &&
                    (resp.body()?.success != false) &&
                    resp.body()?.data != null
                ) {
                    _party360.value = resp.body()?.data
                    _party360FromCache.value = false
                    _party360Error.value = null
                    return@launch
                }

                val code = resp.code()
                val msg = deps.friendlyHttpError(
                    "Party 360",
                    code,
                    resp.errorBody()?.string(),
                )
                // With a local party on screen, failures show it as cached with a snackbar and
                // leave the error empty; the error is set only when there is nothing to show.
                if (local != null) {
                    _party360FromCache.value = true
                    // 502 to 504 are treated as a busy server, so the message suggests a retry.
                    deps.showSnackbar(
                        if (code in 502..504) {
                            "Showing saved customer — server busy. Tap Retry for live data."
                        } else {
                            "Showing saved customer — live Party 360 unavailable."
                        },
                    )
                    _party360Error.value = null
                } else {
                    _party360Error.value = msg
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "Error opening Party 360", e)
                if (local != null) {
                    _party360FromCache.value = true
                    _party360Error.value = null
                    deps.showSnackbar(
                        "Showing saved customer — ${e.message ?: "offline"}",
                    )
                } else {
                    _party360Error.value = e.message ?: "Party 360 failed"
                }
            } finally {
                // Runs on every exit, including the not-logged-in early return and cancellation,
                // so the loading flag never stays set.
                _isParty360Loading.value = false
            }
        }
    }

    fun retryParty360() {
        val (type, id) = party360OpenArgs ?: return
        openParty360(type, id)
    }

    fun clearParty360() {
        _party360.value = null
        _party360Error.value = null
        _isParty360Loading.value = false
        _party360FromCache.value = false
        // Dropping the arguments makes a later retryParty360 do nothing.
        party360OpenArgs = null
    }

    fun findLocalParty(partyType: String, partyId: Long): DistributorParty? {
        // Case-insensitive match; any other type checks distributors first, then retailers.
        return when (partyType.lowercase()) {
            "distributor" -> _distributors.value.find { it.id == partyId }
            "retailer" -> _retailers.value.find { it.id == partyId }
            else -> _distributors.value.find { it.id == partyId }
                ?: _retailers.value.find { it.id == partyId }
        }
    }
    // Builds party-360 data from the locally cached party master, with empty history lists.
    fun DistributorParty.toOfflineParty360(partyType: String): Party360Data {
        val data = JsonObject().apply {
            putLong("id", id)
            putString("name", name)
            // The fallback applies only when firmName is null. A blank firmName is dropped by
            // putString, leaving no firm_name key at all.
            putString("firm_name", firmName ?: name)
            putString("firm_nick_name", firmNickName)
            putString("gst_number", gstNumber)
            putString("gst_no", gstNo)
            putString("territory", territory)
            putString("city", city)
            putString("location", location)
            putString("zone", zone)
            putString("state", state)
            putString("region", region)
            putString("address", address)
            putString("pincode", pincode)
            putString("contact_person", contactPerson)
            putString("contact_person_role", contactPersonRole)
            putString("owner_name", ownerName)
            putString("phone", phone)
            putString("phone_number", phoneNumber)
            putString("phone_number_2", phoneNumber2)
            putString("email", email)
            putString("retailer_code", retailerCode)
            putString("distributor_code", distributorCode)
            putLong("distributor_id", distributorId)
            putString("distributor_name", distributorName)
            putString("category", category)
            putString("status", status)
            putString("sales_executive_name", salesExecutiveName)
            putString("sales_executive_phone_number", salesExecutivePhone)
            putString("sales_executive_email", salesExecutiveEmail)
            putString("payment_terms", paymentTerms)
            putString("secondary_retailer_name", secondaryRetailerName)
            putString("secondary_retailer_phone_number", secondaryRetailerPhone)
            putString("secondary_distributor_name", secondaryDistributorName)
            putString("secondary_distributor_phone_number", secondaryDistributorPhone)
            putString("secondary_distributor_birthday", secondaryDistributorBirthday)
            putString("secondary_distributor_anniversary", secondaryDistributorAnniversary)
            putDouble("credit_limit", creditLimit)
        }
        return Party360Data(
            party = data,
            partyType = partyType.lowercase(Locale.ROOT),
            phone = displayPhone(),
            tracking = emptyList<Party360Tracking>(),
            filledOrders = emptyList<Party360FilledOrder>(),
            visits = emptyList<ExecutiveVisit>(),
            outstanding = Party360Outstanding(id, null, null, null, creditLimit, null)
        )
    }

    private fun JsonObject.putString(key: String, value: String?) {
        // Null and blank values are both left out, so a missing key and a blank field look the
        // same to readers of this object.
        if (!value.isNullOrBlank()) addProperty(key, value)
    }

    private fun JsonObject.putLong(key: String, value: Long?) {
        if (value != null) addProperty(key, value)
    }

    private fun JsonObject.putDouble(key: String, value: Double?) {
        if (value != null) addProperty(key, value)
    }

    fun logVisit(partyType: String, partyId: Long?, partyName: String, notes: String) {
        deps.scope.launch {
            _isVisitLogging.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                // With no access token, nothing is sent and no message is shown. The finally block
                // still clears the logging flag.
                if (token != null) {
                    // Locale.US keeps the digits ASCII. The date uses the device's default time
                    // zone.
                    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    val resp = deps.repository.logExecutiveVisit(
                        token, 
                        ExecutiveVisitRequest(
                            partyType = partyType, 
                            partyId = partyId, 
                            partyName = partyName, 
                            visitDate = today, 
                            notes = if (notes.isBlank()) null else notes
                        )
                    )
                    // Both checks are required. An HTTP 200 whose body has success other than true
                    // still goes to the error branch.
                    if (resp.isSuccessful && resp.body()?.success == true) {
                        deps.showSnackbar("Visit saved on server")
                        if (partyId != null) {
                            openParty360(partyType, partyId)
                        }
                    } else {
                        val error = resp.body()?.error?.message ?: "Server save failed: ${resp.code()}"
                        deps.showSnackbar(error)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must be rethrown before the general catch, or a cancelled scope
                // would show an error snackbar and the coroutine would carry on as if it had
                // finished.
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "Error logging visit", e)
                deps.showSnackbar("Error logging visit: ${e.message}")
            } finally {
                // This runs on success, failure and cancellation, so the flag never stays true.
                _isVisitLogging.value = false
            }
        }
    }

    // Party master sync check and the retry backoff that follows a failed sync.
    /** Compare server fingerprint; pull Party Master only when it differs from disk/memory. Debounced. */
    fun syncPartyMasterIfNeeded(forceCheck: Boolean = false) {
        // Only one check runs at a time, and none starts while a pull is in flight.
        if (partySyncCheckJob?.isActive == true) return
        if (partiesFetchJob?.isActive == true) {
            Log.i("AuthViewModel", "Party Master pull in flight — skip fingerprint check")
            return
        }
        partySyncCheckJob = deps.scope.launch {
            try {
                val now = System.currentTimeMillis()
                if (now < partySyncBackoffUntilMs) {
                    Log.i("AuthViewModel", "Party sync backoff active — skip")
                    return@launch
                }
                // Unforced calls within 45 s of the last check are dropped. The stamp is set
                // before any network call, so failed checks are debounced too.
                if (!forceCheck && now - lastPartySyncCheckMs < PARTY_SYNC_DEBOUNCE_MS) return@launch
                lastPartySyncCheckMs = now

                val owner = currentPartyCacheOwner() ?: return@launch
                val (uid, wsKey) = owner

                // The disk copy is shown only when memory is empty, so fresher in-memory lists are
                // never overwritten.
                if (_distributors.value.isEmpty() && _retailers.value.isEmpty()) {
                    val cached = deps.partyMasterCache.load(uid, wsKey)
                    if (cached != null && (cached.distributors.isNotEmpty() || cached.retailers.isNotEmpty())) {
                        _distributors.value = cached.distributors
                        _retailers.value = cached.retailers
                        partiesLoadedOnce = true
                        lastKnownPartyFingerprint = cached.fingerprint
                        lastPartyCacheSyncedAtMs = cached.syncedAtEpochMs
                        Log.i("AuthViewModel", "Party Master cache shown; checking server stamp…")
                    }
                }

                if (!deps.isOnline) {
                    deps.refreshOfflineNotice(_distributors.value.isNotEmpty() || _retailers.value.isNotEmpty())
                    return@launch
                }
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.getPartyMasterSync(token)
                // A non-2xx reply does not raise the backoff streak; only a thrown exception does.
                // Without parties in memory it still falls back to a full pull.
                if (!resp.isSuccessful) {
                    if (_distributors.value.isEmpty() && _retailers.value.isEmpty()) {
                        fetchDistributors(force = true)
                    }
                    Log.w("AuthViewModel", "party-sync HTTP ${resp.code()}")
                    return@launch
                }
                val syncData = resp.body()?.data
                val remoteFp = syncData?.fingerprint?.trim().orEmpty()
                if (remoteFp.isEmpty()) {
                    if (_distributors.value.isEmpty() && _retailers.value.isEmpty()) {
                        fetchDistributors(force = true)
                    }
                    return@launch
                }

                val localFp = lastKnownPartyFingerprint
                    ?: deps.partyMasterCache.savedFingerprint(uid, wsKey)
                // A fingerprint match only counts when parties are in memory. Empty lists with a
                // matching stamp still pull.
                if (localFp == remoteFp && (_distributors.value.isNotEmpty() || _retailers.value.isNotEmpty())) {
                    lastKnownPartyFingerprint = remoteFp
                    // A confirmed match clears the failure streak.
                    partySyncFailStreak = 0
                    Log.i("AuthViewModel", "Party Master in sync (fingerprint match)")
                    return@launch
                }

                Log.i(
                    "AuthViewModel",
                    "Party Master stale — pull (local=${localFp?.take(24)} remote=${remoteFp.take(24)})",
                )
                pendingPartyFingerprint = remoteFp
                pendingRemoteDistCount = syncData?.distributorCount
                pendingRemoteRetailCount = syncData?.retailerCount
                // A delta pull needs both an earlier cache sync time and parties to apply it to.
                // Otherwise the pull is full.
                val preferDelta = lastPartyCacheSyncedAtMs > 0L &&
                    (_distributors.value.isNotEmpty() || _retailers.value.isNotEmpty())
                fetchDistributors(force = true, preferDelta = preferDelta)
                // Joining keeps this job active until the pull ends, so the guard at the top
                // blocks overlapping checks meanwhile.
                partiesFetchJob?.join()
            } catch (e: Exception) {
                Log.e("BdOps", "syncPartyMasterIfNeeded", e)
                notePartySyncFailure()
                if (_distributors.value.isEmpty() && _retailers.value.isEmpty()) {
                    fetchDistributors(force = true)
                }
            }
        }
    }

    fun notePartySyncFailure() {
        partySyncFailStreak = (partySyncFailStreak + 1).coerceAtMost(6)
        // Waits double from 5 s per failure: streak 1 gives 5 s, 2 gives 10 s, 5 gives 80 s, and 6
        // gives 160 s, which is capped to 120 s. The streak cap of 6 keeps the shift small.
        val waitMs = (5_000L * (1L shl (partySyncFailStreak - 1))).coerceAtMost(PARTY_SYNC_BACKOFF_MAX_MS)
        partySyncBackoffUntilMs = System.currentTimeMillis() + waitMs
        Log.w("AuthViewModel", "Party sync backoff ${waitMs}ms (streak=$partySyncFailStreak)")
    }
    fun fetchDistributors(
        force: Boolean = false,
        /** Incremental sync after a successful full pull (or local cache). */
        preferDelta: Boolean = true,
    ) {
        // Only one pull runs at a time. Later calls return while it is active, including forced
        // ones.
        val existing = partiesFetchJob
        if (existing != null && existing.isActive) {
            Log.i("AuthViewModel", "Party Master pull already in flight — coalesce (force=$force)")
            return
        }
        if (!force && partiesLoadedOnce && (_distributors.value.isNotEmpty() || _retailers.value.isNotEmpty())) {
            syncPartyMasterIfNeeded()
            return
        }
        partiesFetchJob = deps.scope.launch {
            try {
            _distributorsError.value = null
            val cacheOwner = currentPartyCacheOwner()
            val cacheUserId = cacheOwner?.first
            val cacheWorkspaceId = cacheOwner?.second
                ?: (deps.tokenManager.userSession.first()?.workspaceId)
                ?: (deps.tokenManager.workspaceId.first() ?: "default")
            if (cacheUserId != null && !force &&
                _distributors.value.isEmpty() && _retailers.value.isEmpty()
            ) {
                val cached = deps.partyMasterCache.load(cacheUserId, cacheWorkspaceId)
                // A cache hit needs at least one non-empty list, so an empty cached result still
                // goes to the network.
                if (cached != null && (cached.distributors.isNotEmpty() || cached.retailers.isNotEmpty())) {
                    _distributors.value = cached.distributors
                    _retailers.value = cached.retailers
                    partiesLoadedOnce = true
                    lastKnownPartyFingerprint = cached.fingerprint
                    lastPartyCacheSyncedAtMs = cached.syncedAtEpochMs
                    _isDistributorsLoading.value = false
                    Log.i(
                        "AuthViewModel",
                        "Party Master from cache: ${cached.distributors.size} dist / ${cached.retailers.size} retail — scheduling sync check",
                    )
                    syncPartyMasterIfNeeded()
                    return@launch
                }
            }
            // Checked again inside the job because the lists can change between the call and the
            // coroutine starting.
            if (!force && partiesLoadedOnce &&
                (_distributors.value.isNotEmpty() || _retailers.value.isNotEmpty())
            ) {
                syncPartyMasterIfNeeded()
                return@launch
            }
            val token = deps.tokenManager.accessToken.first()
            if (token == null) {
                _distributorsError.value = "Not logged in"
                _isDistributorsLoading.value = false
                return@launch
            }
            _isDistributorsLoading.value = true

            // Delta window starts 60 s before the last recorded sync so rows changed just before
            // it are fetched again; duplicates collapse by key in the merge. Example: last sync at
            // 1,000,000 ms gives since = 940,000 ms; a value under 60,000 clamps to the epoch.
            val sinceIso = if (preferDelta && lastPartyCacheSyncedAtMs > 0L) {
                Instant.ofEpochMilli((lastPartyCacheSyncedAtMs - 60_000L).coerceAtLeast(0L)).toString()
            } else {
                null
            }
            if (sinceIso != null) {
                Log.i("AuthViewModel", "Party Master delta since=$sinceIso")
            }

            val distMerged = LinkedHashMap<String, DistributorParty>()
            val retailMerged = LinkedHashMap<String, DistributorParty>()
            // Delta pages only carry changed rows, so the maps are seeded with the current lists
            // and changed rows replace their entries by key; a full pull starts from empty maps.
            if (sinceIso != null) {
                mergeInto(distMerged, _distributors.value)
                mergeInto(retailMerged, _retailers.value)
            }

            // --- Distributors (paged, at most 40 pages; delta: updated rows only) ---
            var distOffset = 0
            for (page in 0 until PARTY_MAX_PAGES) {
                val dMasterResp = deps.repository.getMasterDistributors(token, limit = PARTY_PAGE_SIZE, offset = distOffset, since = sinceIso)
                // A 401 stops the pull and expires the session without counting a sync failure.
                if (!dMasterResp.isSuccessful && dMasterResp.code() == 401) {
                    val err = dMasterResp.errorBody()?.string()?.take(200)
                    _distributorsError.value = deps.authFailureMessage(401, err)
                    deps.markSessionExpired()
                    _isDistributorsLoading.value = false
                    return@launch
                }
                if (dMasterResp.code() == 429) {
                    error("Too many tries — wait a minute and pull to refresh.")
                }
                if (!dMasterResp.isSuccessful) error(plainHttpError("Could not load distributors", dMasterResp))
                val chunk = dMasterResp.body()?.data ?: emptyList()
                mergeInto(distMerged, chunk)
                // Only a full pull publishes page by page. A delta publishes only after the count
                // check.
                if (sinceIso == null) _distributors.value = distMerged.values.toList()
                // A page shorter than 500 is the last one. At most 40 pages are read, so each kind
                // stops at 20,000 rows.
                if (chunk.size < PARTY_PAGE_SIZE) break
                distOffset += PARTY_PAGE_SIZE
                delay(220)
                ensureActive()
            }
            var distList = distMerged.values.toList()
            // The party endpoint is a single-page fallback of 500 rows. It is used only when a
            // full pull returns no master rows.
            if (distList.isEmpty() && sinceIso == null) {
                val dPartyResp = deps.apiWithWakeRetry(false) { fetchDistributorPartiesResponse(token) }
                if (!dPartyResp.isSuccessful && dPartyResp.code() == 401) {
                    val err = dPartyResp.errorBody()?.string()?.take(200)
                    _distributorsError.value = deps.authFailureMessage(401, err)
                    deps.markSessionExpired()
                    _isDistributorsLoading.value = false
                    return@launch
                }
                distList = dPartyResp.body()?.data?.results ?: emptyList()
                _distributors.value = distList
            }

            delay(200)
            ensureActive()

            // --- Retailers (paged, at most 40 pages; delta: updated rows only) ---
            var retailOffset = 0
            for (page in 0 until PARTY_MAX_PAGES) {
                val rMasterResp = deps.repository.getMasterRetailers(token, limit = PARTY_PAGE_SIZE, offset = retailOffset, since = sinceIso)
                if (!rMasterResp.isSuccessful && rMasterResp.code() == 401) {
                    val err = rMasterResp.errorBody()?.string()?.take(200)
                    _distributorsError.value = deps.authFailureMessage(401, err)
                    deps.markSessionExpired()
                    _isDistributorsLoading.value = false
                    return@launch
                }
                if (rMasterResp.code() == 429) {
                    error("Too many tries — wait a minute and pull to refresh.")
                }
                if (!rMasterResp.isSuccessful) error(plainHttpError("Could not load retailers", rMasterResp))
                val chunk = rMasterResp.body()?.data ?: emptyList()
                mergeInto(retailMerged, chunk)
                if (sinceIso == null) _retailers.value = retailMerged.values.toList()
                if (chunk.size < PARTY_PAGE_SIZE) break
                retailOffset += PARTY_PAGE_SIZE
                delay(220)
                ensureActive()
            }
            var retailList = retailMerged.values.toList()
            if (retailList.isEmpty() && sinceIso == null) {
                val rPartyResp = deps.apiWithWakeRetry(false) { fetchRetailersResponse(token) }
                if (!rPartyResp.isSuccessful && rPartyResp.code() == 401) {
                    val err = rPartyResp.errorBody()?.string()?.take(200)
                    _distributorsError.value = deps.authFailureMessage(401, err)
                    deps.markSessionExpired()
                    _isDistributorsLoading.value = false
                    return@launch
                }
                retailList = rPartyResp.body()?.data?.results ?: emptyList()
                _retailers.value = retailList
            }

            // Delta sanity check — server count must match what we applied (catches missed rows).
            val expectD = pendingRemoteDistCount
            val expectR = pendingRemoteRetailCount
            pendingRemoteDistCount = null
            pendingRemoteRetailCount = null
            if (sinceIso != null && expectD != null && expectR != null) {
                val dGap = kotlin.math.abs(distList.size - expectD)
                val rGap = kotlin.math.abs(retailList.size - expectR)
                // Tolerance is 5 distributors and 25 retailers. Example: 1,006 merged against
                // 1,000 expected gives a gap of 6, so the delta is dropped and a full pull is
                // requested, leaving the shown lists unchanged.
                if (dGap > 5 || rGap > 25) {
                    Log.w("AuthViewModel", "Delta count mismatch dist=${distList.size}/$expectD retail=${retailList.size}/$expectR — full pull")
                    // Zeroing the sync time makes the next pull a full one even if it asks for a
                    // delta.
                    lastPartyCacheSyncedAtMs = 0L
                    deps.scope.launch {
                        fetchDistributors(force = true, preferDelta = false)
                    }
                    _isDistributorsLoading.value = false
                    return@launch
                }
            }

            _distributors.value = distList
            _retailers.value = retailList
            partiesLoadedOnce = true
            // Fingerprint: use the one stored by the sync endpoint during this pull; fall back to a fresh read.
            var fp = pendingPartyFingerprint
            pendingPartyFingerprint = null
            if (fp.isNullOrBlank()) {
                // A failed fingerprint read leaves it null and does not turn a successful pull
                // into an error.
                fp = try {
                    deps.repository.getPartyMasterSync(token).body()?.data?.fingerprint
                } catch (e: Exception) {
                    null
                }
            }
            lastKnownPartyFingerprint = fp
            // The device clock at completion becomes the base for the next delta window.
            lastPartyCacheSyncedAtMs = System.currentTimeMillis()
            // The cache is written only when the owning user is known.
            if (cacheUserId != null) {
                deps.partyMasterCache.save(cacheUserId, cacheWorkspaceId, distList, retailList, fp)
            }
            partySyncFailStreak = 0
            partySyncBackoffUntilMs = 0L

            // An empty result still counts as a successful sync, but the message is set so the
            // screen is not left blank.
            if (distList.isEmpty() && retailList.isEmpty()) {
                _distributorsError.value =
                    "No distributors or retailers for this login yet. Create parties on this account — data is not shared with other users."
                Log.e("BdOps", "No distributors or retailers for this login yet. Create parties on this account — data is not shared with other users.")
            }
            _isDistributorsLoading.value = false
            } catch (e: kotlinx.coroutines.CancellationException) {
                _isDistributorsLoading.value = false
                throw e
            } catch (e: Exception) {
                notePartySyncFailure()
                // The error is shown only when there is nothing to display. Clearing
                // partiesLoadedOnce makes the next non-forced call fetch again instead of only
                // syncing.
                if (_distributors.value.isEmpty() && _retailers.value.isEmpty()) {
                    partiesLoadedOnce = false
                    _distributorsError.value = e.message ?: "Failed to load parties"
                } else {
                    Log.w("AuthViewModel", "Party sync failed; keeping cached lists", e)
                }
                Log.e("BdOps", "Error fetching parties", e)
            } finally {
                _isDistributorsLoading.value = false
            }
        }
    }

    private fun mergeInto(target: LinkedHashMap<String, DistributorParty>, list: List<DistributorParty>?) {
        list?.forEach { p ->
            val key = p.id?.let { "id:$it" } ?: "name:${p.displayName().lowercase()}"
            target[key] = p
        }
    }
    fun loadMarketVisitTab(date: String) {
        deps.scope.launch {
            syncPartyMasterIfNeeded(forceCheck = true)
            // Wait for the party sync check and party fetch before loading DSR data.
            partySyncCheckJob?.join()
            // A null job skips its wait.
            partiesFetchJob?.join()
            delay(250)
            fetchDsrVisits(date = date)
            delay(200)
            fetchDsrCompetitorBrands()
            delay(150)
            fetchDsrMainCategories()
            delay(150)
            fetchDsrLowStockReasons()
            delay(150)
            fetchDsrVisitIssues()
            delay(150)
            fetchDsrPlacementCategories()
            delay(200)
            fetchDsrDrafts()
            delay(150)
            fetchDsrOpenDays(date)
        }
    }

    fun clearCreatePartyError() {
        _createPartyError.value = null
    }

    fun clearDsrExport() {
        _dsrExportBytes.value = null
    }

    /** Merges the profile into the current session, applies it and persists it. */
    suspend fun applyProfileToSession(profile: UserProfileData) {
        // The lock serializes the read, merge and write, so two concurrent profile applications
        // cannot merge against the same stale session and overwrite each other.
        profileSessionMutex.withLock {
            val current = deps.session!!.userSession.value
            // Id, username, role and workspace fall back to the current session when the profile
            // lacks them, while name, email and phone always follow the profile, even when null.
            // Owner status is kept from the session and is false without one.
            val merged = UserSession(
                userId = profile.id ?: current?.userId,
                username = profile.username ?: current?.username,
                fullName = profile.fullName,
                email = profile.email,
                phone = profile.phone,
                role = profile.role ?: current?.role,
                workspaceId = profile.workspaceId ?: current?.workspaceId,
                isWorkspaceOwner = current?.isWorkspaceOwner == true,
            )
            // The merged session is applied in memory before it is persisted.
            deps.session!!.applyProfileSession(merged)
            deps.tokenManager.saveUserSession(merged)
        }
    }

    /**
     * Load market visits for DSR. Pass [date] for a single day, or [from] + [to] for a date range.
     */
    fun fetchDsrVisits(from: String? = null, to: String? = null, date: String? = null) {
        deps.scope.launch {
            _isDsrLoading.value = true
            _dsrError.value = null
            // The cache key is the single date, or else "from_" plus the range start. With
            // neither, nothing is cached or restored.
            val cacheDate = date?.takeIf { it.isNotBlank() }
                ?: from?.let { "from_$it" }
            val uid = deps.snapshotUserId()
            // The cache is read only while nothing is shown, so a refresh never replaces visible
            // visits with older cached ones.
            if (uid != null && cacheDate != null && _dsrVisits.value.isEmpty()) {
                val cached = withContext(Dispatchers.IO) { LoadCachedDsrVisits(this@BdOperationsViewModel, uid, cacheDate).execute() }
                if (cached != null && cached.isNotEmpty()) {
                    _dsrVisits.value = cached
                    if (!deps.isOnline) deps.refreshOfflineNotice(true)
                }
            }
            if (!deps.isOnline) {
                if (_dsrVisits.value.isEmpty()) {
                    _dsrError.value = "No network — visits from last online session only."
                }
                // This return comes before the try, so the finally block never resets the loading
                // flag here.
                _isDsrLoading.value = false
                return@launch
            }
            try {
                // A missing token ends the load without setting an error.
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch

                if (!date.isNullOrBlank()) {
                    val openDaysRes = deps.repository.getDsrOpenDays(token, date)
                    val body = openDaysRes.body()?.data
                    if (openDaysRes.isSuccessful && openDaysRes.body()?.success == true) {
                        _dsrOpenDates.value = body?.openDates ?: emptyList()
                        // A closed day clears the list and skips the visits fetch. The finally
                        // block still clears loading.
                        if (body?.dayClosed == true) {
                            _dsrWorkingDayClosed.value = date
                            _dsrVisits.value = emptyList()
                            if (uid != null) {
                                withContext(Dispatchers.IO) { SaveEmptyDsrVisits(this@BdOperationsViewModel, uid, date).execute() }
                            }
                            deps.clearOfflineNoticeIfOnline()
                            return@launch
                        }
                        // Clears the closed marker only when it belongs to this date.
                        if (_dsrWorkingDayClosed.value == date) _dsrWorkingDayClosed.value = null
                    }
                }

                val response =
                    deps.apiWithWakeRetry {
                        FetchDsrVisitsResponse(this@BdOperationsViewModel, token, from, to, date).execute()
                    }
                if (response.isSuccessful) {
                    val list = response.body()?.data.orEmpty()
                    _dsrVisits.value = list
                    if (uid != null && cacheDate != null) {
                        withContext(Dispatchers.IO) { SaveDsrVisits(this@BdOperationsViewModel, uid, cacheDate, list).execute() }
                    }
                    deps.clearOfflineNoticeIfOnline()
                } else if (_dsrVisits.value.isEmpty()) {
                    _dsrError.value = "Load failed: ${response.code()}"
                }
            } catch (e: Exception) {
                // With visits already on screen, a failure keeps them and shows the offline notice
                // instead of an error.
                if (_dsrVisits.value.isEmpty()) {
                    _dsrError.value = e.message
                } else {
                    deps.refreshOfflineNotice(true)
                }
                Log.e("BdOps", "fetchDsrVisits", e)
            } finally {
                _isDsrLoading.value = false
            }
        }
    }

    // ── BD Report archive ─────────────────────────────────────────────────────
    fun fetchDsrReportTree() {
        deps.scope.launch {
            _isDsrArchiveLoading.value = true
            try {
                // A missing token ends the load silently with no snackbar; the finally block still
                // resets the loading flag.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getDsrReportTree(token)
                val body = response.body()
                // An HTTP success whose body reports success = false counts as a failure. A null
                // body passes this check and yields an empty year list.
                if (!response.isSuccessful || (body?.success == false)) {
                    deps.showSnackbar(
                        body?.error?.message
                            ?: plainHttpError("Could not load report folders", response)
                    )
                    // On failure the previously loaded years stay in place.
                    return@launch
                }
                _dsrReportYears.value = body?.data?.years ?: emptyList()
            } catch (e: Exception) {
                // Exceptions from the token read or the request end up here, not in the HTTP-error
                // branch.
                deps.showSnackbar(e.message ?: "Could not load report folders")
                Log.e("BdOps", "fetchDsrReportTree", e)
            } finally {
                _isDsrArchiveLoading.value = false
            }
        }
    }

    fun fetchDsrArchiveVisits(from: String, to: String) {
        deps.scope.launch {
            _isDsrArchiveLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.listDsrMarketVisits(
                    token,
                    from,
                    to,
                    null
                )
                if (!response.isSuccessful) {
                    deps.showSnackbar(plainHttpError("Could not load month visits", response))
                    // Cleared on any failure so the visits from an earlier range are not shown for
                    // the requested one.
                    _dsrArchiveVisits.value = emptyList()
                    return@launch
                }
                _dsrArchiveVisits.value = response.body()?.data ?: emptyList()
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not load month visits")
                _dsrArchiveVisits.value = emptyList()
                Log.e("BdOps", "fetchDsrArchiveVisits", e)
            } finally {
                _isDsrArchiveLoading.value = false
            }
        }
    }

    fun clearDsrArchiveVisits() {
        _dsrArchiveVisits.value = emptyList()
    }
    fun fetchDsrCompetitorBrands() {
        deps.scope.launch {
            try {
                val bdUid = deps.snapshotUserId()
                // Show locally cached brands first while nothing is loaded yet
                if (bdUid != null && _dsrCompetitorBrands.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { DsrCompetitorBrandsLoader(this@BdOperationsViewModel, bdUid).load() }
                    if (!cached.isNullOrEmpty()) _dsrCompetitorBrands.value = cached
                }
                // When offline or logged out, the cached list stays as the visible state.
                if (!deps.isOnline) return@launch
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val r = deps.repository.listDsrCompetitorBrands(token)
                if (r.isSuccessful) {
                    val body = r.body()
                    val list = body?.data ?: emptyList()
                    // Fall back to the server's default brands when none are stored
                    val resolved = if (list.isNotEmpty()) list else (body?.defaults ?: emptyList())
                    // A successful but empty result clears the shown list, while the cache keeps
                    // its last non-empty value.
                    _dsrCompetitorBrands.value = resolved
                    if (bdUid != null && resolved.isNotEmpty()) {
                        // Empty lists are never cached, so the next cold start still shows earlier
                        // brands.
                        withContext(Dispatchers.IO) { saveDsrCompetitorBrands(bdUid, resolved) }
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged, and the list keeps its previous value.
                Log.e("BdOps", "fetchDsrCompetitorBrands", e)
            }
        }
    }

    fun addDsrCompetitorBrand(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone(false)
                    return@launch
                }
                val r = deps.repository.addDsrCompetitorBrand(token, name.trim())
                val body = r.body()
                // A missing body or a missing success flag counts as success; only an explicit
                // false fails. A success with empty data still falls through to the failure
                // message.
                if (r.isSuccessful && (body == null || body.success != false)) {
                    val list = body?.data
                    if (!list.isNullOrEmpty()) {
                        _dsrCompetitorBrands.value = list
                        deps.showSnackbar("Brand saved on server")
                        onDone(true)
                        return@launch
                    }
                }
                // This is the shared failure path for a non-2xx status, success == false, or an
                // empty returned list.
                deps.showSnackbar(body?.error?.message ?: "Could not add brand on server")
                onDone(false)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add brand on server")
                Log.e("BdOps", "addDsrCompetitorBrand", e)
                onDone(false)
            }
        }
    }

    /**
     * Load cached categories first (instant), then sync from server in the background.
     */
    fun fetchDsrMainCategories() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // The cache is read only while the in-memory list is empty, so a repeat call never
                // replaces newer server data with cached data.
                if (uid != null && _dsrMainCategories.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { DsrMainCategoriesLoader(this@BdOperationsViewModel, uid).load() }
                    if (!cached.isNullOrEmpty()) {
                        _dsrMainCategories.value = cached
                    }
                }
                // When offline or without a token, the cached list stays shown and nothing is
                // reported.
                if (!deps.isOnline) return@launch
                val token =
                    deps
                        .tokenManager
                        .accessToken
                        .first() ?: return@launch
                val res = deps.repository.listDsrMainCategories(token)
                if (res.isSuccessful) {
                    val body = res.body()
                    // Server data wins; an empty or missing list falls back to defaults, and if
                    // both are empty the current list and cache stay as they are.
                    val cats = body?.data?.takeIf { it.isNotEmpty() } ?: body?.defaults ?: emptyList()
                    if (cats.isNotEmpty()) {
                        _dsrMainCategories.value = cats
                        uid?.let { u ->
                            withContext(Dispatchers.IO) {
                                DsrMainCategoriesSaver(this@BdOperationsViewModel, u, cats).save()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrMainCategories", e)
            }
        }
    }

    /**
     * Persists a new category on the server; refreshes list only after success.
     */
    fun addDsrMainCategory(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                val token =
                    deps.tokenManager.accessToken.first() ?: run {
                        deps.showSnackbar("Not logged in")
                        onDone(false)
                        return@launch
                    }
                val res =
                    deps.apiWithWakeRetry {
                        DsrMainCategoryCall(this@BdOperationsViewModel, token, name)()
                    }
                val body = res.body()
                // A missing success flag counts as success, but the reply must carry a non-empty
                // list; body is non-null past this check because data was required.
                if (res.isSuccessful && body?.success != false && body?.data?.isNotEmpty() == true) {
                    _dsrMainCategories.value = body!!.data ?: emptyList()
                    deps.showSnackbar("Category saved on server")
                    onDone(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Could not add category on server")
                    onDone(false)
                }
            } catch (e: Exception) {
                // Every path calls onDone exactly once, including on exceptions.
                deps.showSnackbar(e.message ?: "Could not add category on server")
                Log.e("BdOps", "addDsrMainCategory", e)
                onDone(false)
            }
        }
    }
    /** Loads the DSR low-stock reasons: cached list first, then the server's list (data, else defaults). */
    fun fetchDsrLowStockReasons() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // Read the cache only while the list is still empty, so a list already loaded is
                // not replaced by an older cached one.
                if (uid != null && _dsrLowStockReasons.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) {
                        DsrLowStockReasonsLoader(this@BdOperationsViewModel, uid).load()
                    }
                    if (cached != null && cached.isNotEmpty()) {
                        _dsrLowStockReasons.value = cached
                    }
                }
                // When offline, the work stops after the cache step, so the cached list is what
                // remains shown.
                if (!deps.isOnline) return@launch
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.listDsrLowStockReasons(token)
                if (response.isSuccessful) {
                    val body = response.body()
                    val reasons =
                        body?.data?.takeIf { it.isNotEmpty() }
                            ?: body?.defaults
                            ?: emptyList()
                    // If the server gives no reasons at all, the cached or current list stays as
                    // it is.
                    if (reasons.isNotEmpty()) {
                        _dsrLowStockReasons.value = reasons
                        if (uid != null) {
                            withContext(Dispatchers.IO) {
                                DsrLowStockReasonsSaver(this@BdOperationsViewModel, uid, reasons).save()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrLowStockReasons", e)
            }
        }
    }

    /** Adds a reason on the server and replaces the list with the one the server returns. */
    fun addDsrLowStockReason(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone(false)
                    return@launch
                }
                val response =
                    deps.apiWithWakeRetry {
                        DsrLowStockReasonCall(this@BdOperationsViewModel, token, name)()
                    }
                val body = response.body()
                // A body that reports success == false is treated as a failure even when the HTTP
                // status is successful.
                if (!response.isSuccessful || (body != null && body.success == false) ||
                    body?.data.isNullOrEmpty()
                ) {
                    val msg =
                        body?.error?.message
                            ?: "Could not add reason on server"
                    deps.showSnackbar(msg)
                    onDone(false)
                    return@launch
                }
                // The check above sends a null body to the error branch, because a null body gives
                // null data, so body is non-null here.
                _dsrLowStockReasons.value = body!!.data.orEmpty()
                deps.showSnackbar("Reason saved on server")
                onDone(true)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add reason on server")
                Log.e("BdOps", "addDsrLowStockReason", e)
                onDone(false)
            }
        }
    }
    fun fetchDsrVisitIssues() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // Disk is read only while memory is empty, so a list already fetched is not
                // replaced by an older cached one.
                if (uid != null && _dsrVisitIssues.value.isEmpty()) {
                    val disk = withContext(Dispatchers.IO) {
                        DsrVisitIssuesLoader(this@BdOperationsViewModel, uid).load()
                    }
                    if (!disk.isNullOrEmpty()) _dsrVisitIssues.value = disk
                }
                // When offline, whatever came from the cache stays shown.
                if (!deps.isOnline) return@launch
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                val response = deps.repository.listDsrVisitIssues(token)
                if (response.isSuccessful) {
                    // Fall back to the server defaults when no issues are returned
                    val items = response.body()?.data.orEmpty()
                        .ifEmpty { response.body()?.defaults.orEmpty() }
                    // An empty result from both data and defaults keeps the current list and
                    // leaves the cache untouched.
                    if (items.isNotEmpty()) {
                        _dsrVisitIssues.value = items
                        if (uid != null) {
                            withContext(Dispatchers.IO) {
                                DsrVisitIssuesSaver(this@BdOperationsViewModel, uid, items).save()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged; the list keeps its last value.
                android.util.Log.e("BdOps", "fetchDsrVisitIssues", e)
            }
        }
    }

    /**
     * Adds a DSR visit issue on the server. Passes true to [onDone] only when the
     * server returned the updated issue list.
     */
    fun addDsrVisitIssue(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.getAccessToken().first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone(false)
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    DsrVisitIssueCall(this@BdOperationsViewModel, token, name)()
                }
                val body = response.body()
                // A missing body or missing success flag still counts as success, so only an
                // explicit false fails the call.
                val ok = response.isSuccessful && (body?.success != false)
                // An empty list is treated as a failure, so the shown issues are never blanked by
                // this call.
                val list = body?.data?.takeIf { it.isNotEmpty() }
                if (ok && list != null) {
                    _dsrVisitIssues.value = list
                    deps.showSnackbar("Issue saved on server")
                    onDone(true)
                } else {
                    deps.showSnackbar(
                        body?.error?.message ?: "Could not add issue on server"
                    )
                    onDone(false)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add issue on server")
                android.util.Log.e("BdOps", "addDsrVisitIssue", e)
                onDone(false)
            }
        }
    }

    fun fetchDsrPlacementCategories() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // The disk cache is read only while nothing is in memory, so it never overwrites a
                // list already fetched; offline users still get the last saved list.
                if (uid != null && _dsrPlacementCategories.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { DsrPlacementCategoriesLoader(this@BdOperationsViewModel, uid).load() }
                    if (!cached.isNullOrEmpty()) _dsrPlacementCategories.value = cached
                }
                if (!deps.isOnline) return@launch
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.listDsrPlacementCategories(token)
                if (response.isSuccessful) {
                    val body = response.body()
                    var list = body?.data ?: emptyList()
                    // Server defaults are used only when the user's own list is empty. If both are
                    // empty, the current list and cache stay unchanged.
                    if (list.isEmpty()) list = body?.defaults ?: emptyList()
                    if (list.isNotEmpty()) {
                        _dsrPlacementCategories.value = list
                        if (uid != null) {
                            // Caching is keyed by user, so nothing is written when the user id is
                            // unknown.
                            withContext(Dispatchers.IO) { DsrPlacementCategoriesSaver(this@BdOperationsViewModel, uid, list).save() }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrPlacementCategories", e)
            }
        }
    }

    fun addDsrPlacementCategory(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                // Every path, including exceptions, calls onDone exactly once.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    onDone(false)
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    DsrPlacementCategoryCall(
                        this@BdOperationsViewModel,
                        token,
                        name,
                    )()
                }
                val body = response.body()
                // A missing success flag counts as success; only an explicit false fails the add.
                if (response.isSuccessful && body != null && body.success != false) {
                    val list = body.data
                    // An empty or missing list is treated as a failure, so a successful response
                    // without data still reports an error and keeps the current categories.
                    if (!list.isNullOrEmpty()) {
                        _dsrPlacementCategories.value = list
                        deps.showSnackbar("Category saved on server")
                        onDone(true)
                        return@launch
                    }
                }
                val msg = body?.error?.message ?: "Could not add category on server"
                deps.showSnackbar(msg)
                onDone(false)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add category on server")
                Log.e("BdOps", "addDsrPlacementCategory", e)
                onDone(false)
            }
        }
    }

    /** Distributor drafts, new-distributor intel, or a new AWD without a linked distributor sync an approach. */
    private fun shouldSyncApproachFromVisit(req: DsrMarketVisitRequest): Boolean =
        req.draftPartyKind.equals("distributor", ignoreCase = true) ||
            (req.visitIntelJson ?: "").contains("new_distributor_qa") ||
            (req.visitIntelJson ?: "").contains("New distributor", ignoreCase = true) ||
            (
                req.existingOrNew.equals("New", ignoreCase = true) &&
                    req.channelType.equals("AWD", ignoreCase = true) &&
                    req.linkedDistributorId == null
                )

    /** Creates a DSR visit on the server, then refreshes the DSR lists and reports the outcome. */
    fun saveDsrVisit(
        request: DsrMarketVisitRequest,
        onSuccess: () -> Unit
    ) {
        deps.scope.launch {
            _isDsrSaving.value = true
            _dsrError.value    = null
            try {
                // With no token the call is skipped and only the error is set.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _dsrError.value = "Not logged in"; return@launch
                }
                val resp = deps.repository.createDsrMarketVisit(token, request)
                // Counts as saved only when the HTTP call succeeded, the body's success flag is
                // true and data is present; anything else takes the error branch.
                if (resp.isSuccessful && resp.body()?.success == true && resp.body()?.data != null) {
                    val isNewDistProspect = shouldSyncApproachFromVisit(request)
                    deps.showSnackbar(
                        when {
                            // Draft is checked first, so a draft never gets the Approach message.
                            request.isDraft == true -> "Draft visit saved on server"
                            isNewDistProspect -> "Visit saved \u2014 also in Approach (not Active until you confirm)"
                            else -> "Visit saved on server"
                        }
                    )
                    // On failure the local form draft is kept.
                    clearMarketVisitFormDraft() // remove local draft once server save succeeds
                    fetchDsrVisits(date = request.visitDate)
                    fetchDsrDrafts()
                    fetchDsrOpenDays()
                    fetchDsrReportTree()
                    if (shouldSyncApproachFromVisit(request)) fetchApproachDistributors()
                    onSuccess()
                } else {
                    // Prefers the server's error message and falls back to the HTTP status code.
                    _dsrError.value = resp.body()?.error?.message ?: "Server save failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _dsrError.value = e.message ?: "Server save failed"
                Log.e("BdOps", "saveDsrVisit", e)
            } finally {
                // Runs on every exit, including the early return for a missing token and thrown
                // exceptions, so saving never stays true.
                _isDsrSaving.value = false
            }
        }
    }

    /**
     * Updates a DSR visit on the server and replaces it in the local visit, archive and draft lists.
     */
    fun updateDsrVisit(
        visitId: Long,
        request: DsrMarketVisitRequest,
        onSuccess: () -> Unit = {}
    ) {
        deps.scope.launch {
            _isDsrSaving.value = true
            _dsrError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _dsrError.value = "Not logged in"; return@launch
                }
                val resp = deps.repository.updateDsrMarketVisit(token, visitId, request)
                if (resp.isSuccessful && resp.body()?.success == true && resp.body()?.data != null) {
                    deps.showSnackbar("Visit updated on server")
                    // Both non-null assertions hold because the condition above already checked
                    // body and data.
                    val updated = resp.body()!!.data!!
                    // Replaces matching entries by id so lists show the server copy before the
                    // refetches finish; a visit absent from a list is not added.
                    _dsrVisits.value = _dsrVisits.value.map { if (it.id == visitId) updated else it }
                    _dsrArchiveVisits.value = _dsrArchiveVisits.value.map { if (it.id == visitId) updated else it }
                    _dsrDrafts.value = _dsrDrafts.value.map { if (it.id == visitId) updated else it }
                    fetchDsrVisits(date = request.visitDate)
                    fetchDsrDrafts()
                    fetchDsrOpenDays()
                    fetchDsrReportTree()
                    if (shouldSyncApproachFromVisit(request)) fetchApproachDistributors()
                    onSuccess()
                } else {
                    _dsrError.value = resp.body()?.error?.message ?: "Server update failed: ${resp.code()}"
                    // Unlike saveDsrVisit, failures here also surface as a snackbar.
                    deps.showSnackbar(_dsrError.value ?: "Update failed")
                }
            } catch (e: Exception) {
                _dsrError.value = e.message ?: "Server update failed"
                deps.showSnackbar(_dsrError.value ?: "Update failed")
                Log.e("BdOps", "updateDsrVisit", e)
            } finally {
                _isDsrSaving.value = false
            }
        }
    }

    fun deleteDsrVisit(visitId: Long, visitDate: String?, onSuccess: () -> Unit) {
        deps.scope.launch {
            _isDsrSaving.value = true
            _dsrError.value = null
            try {
                try {
                    // Returning here still runs the outer finally, so the saving flag is reset.
                    val token = deps.tokenManager.accessToken.first() ?: run { _dsrError.value = "Not logged in"; return@launch }
                    val response = deps.repository.deleteDsrMarketVisit(token, visitId)
                    val deleted = response.body()
                    if (response.isSuccessful && deleted?.success == true) {
                        deps.showSnackbar("Visit deleted")
                        // Drop the visit from every local list at once so it disappears before the
                        // refetches return.
                        _dsrVisits.value = _dsrVisits.value.filter { it.id != visitId }
                        _dsrArchiveVisits.value = _dsrArchiveVisits.value.filter { it.id != visitId }
                        _dsrDrafts.value = _dsrDrafts.value.filter { it.id != visitId }
                        // Only a full yyyy-MM-dd date is used to reload that day's visits.
                        visitDate?.takeIf { it.length >= 10 }?.let { fetchDsrVisits(null, null, it) }

                        fetchDsrDrafts()
                        fetchDsrOpenDays()
                        fetchDsrReportTree()
                        // fetchDsrDrafts and fetchDsrOpenDays each launch their own coroutine, so
                        // onSuccess runs before those refreshes finish.
                        onSuccess()
                    } else {
                        // The server's own message wins; otherwise the HTTP code is shown.
                        _dsrError.value = deleted?.error?.message ?: "Server delete failed: ${response.code()}"
                        deps.showSnackbar(_dsrError.value ?: "Delete failed")
                    }
                } catch (e: Exception) {
                    _dsrError.value = e.message ?: "Server delete failed"
                    deps.showSnackbar(_dsrError.value ?: "Delete failed")
                    Log.e("BdOps", "deleteDsrVisit", e)
                }
            } finally {
                _isDsrSaving.value = false
            }
        }
    }
    fun fetchDsrDrafts(date: String? = null) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.listDsrDrafts(token, date)
                // A failed response keeps the old drafts; a successful one with no data clears
                // them.
                if (response.isSuccessful) _dsrDrafts.value = response.body()?.data ?: emptyList()
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrDrafts", e)
            }
        }
    }
    fun fetchDsrOpenDays(date: String? = null) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getDsrOpenDays(token, date)
                val data = response.body()?.data
                // A failed call or success other than true leaves open dates and the closed flag
                // as they were.
                if (!response.isSuccessful || response.body()?.success != true) return@launch

                _dsrOpenDates.value = data?.openDates ?: emptyList()
                // When the server omits checkedDate, the requested date stands in; with both null
                // the closed flag stays untouched.
                val checkedDate = data?.checkedDate ?: date
                if (data?.dayClosed == true && !checkedDate.isNullOrBlank()) {
                    _dsrWorkingDayClosed.value = checkedDate
                } else if (!checkedDate.isNullOrBlank() && _dsrWorkingDayClosed.value == checkedDate) {
                    _dsrWorkingDayClosed.value = null
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrOpenDays", e)
            }
        }
    }
    fun resolveDsrDraft(
        visitId: Long,
        body: DsrDraftResolveRequest,
        onNeedConfirm: (List<DsrPartyMatchCandidate>) -> Unit,
        onSuccess: () -> Unit
    ) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in"); return@launch
                }
                val response = deps.repository.resolveDsrDraft(token, visitId, body)
                val env = response.body()
                // 409: possible duplicate party, the user has to confirm
                if (response.code() == 409) {
                    // On 409 Retrofit's body() is null, so the snackbar shows the fallback text
                    // and only the raw error body carries the server detail.
                    val errRaw = response.errorBody()?.string().orEmpty()
                    _dsrResolveCandidates.value = emptyList()
                    // The confirm callback always receives an empty list here, and the stored
                    // candidates are cleared to match.
                    onNeedConfirm(emptyList())
                    deps.showSnackbar(env?.error?.message ?: "Possible duplicate — confirm party")
                    Log.w("AuthViewModel", "resolve draft 409: $errRaw")
                    return@launch
                }
                // 409 is handled above so it doesn't end up in this generic failure branch.
                if (!response.isSuccessful || env == null || !env.success) {
                    deps.showSnackbar(env?.error?.message ?: "Resolve failed: ${response.code()}")
                    return@launch
                }
                deps.showSnackbar("Draft resolved — list updated")
                _dsrResolveCandidates.value = emptyList()
                fetchDsrDrafts()
                fetchDsrOpenDays()
                fetchDsrReportTree()
                val data = env.data as? Map<*, *>
                // party_id may arrive as a number (e.g. 12.0 becomes 12) or as a string. A
                // non-numeric string gives null and skips the local insert rather than falling
                // back to linkPartyId.
                val partyId = when (val pid = data?.get("party_id")) {
                    is Number -> pid.toLong()
                    is String -> pid.toLongOrNull()
                    else -> body.linkPartyId
                }
                // The response kind wins, then the request kind, then "retailer".
                val kind = (data?.get("party_kind") as? String) ?: body.kind ?: "retailer"
                // Add the resolved party to the local list if it isn't there yet
                if (partyId != null) {
                    // Locale.ROOT keeps lowercasing independent of the device locale.
                    val isD = kind.lowercase(Locale.ROOT) == "distributor"
                    val already = if (isD) _distributors.value.any { it.id == partyId } else _retailers.value.any { it.id == partyId }
                    if (!already) {
                        val local = DistributorParty(
                            id = partyId,
                            name = body.name,
                            firmName = body.name,
                            city = body.city ?: body.location,
                            location = body.city ?: body.location,
                            address = body.address,
                            contactPerson = body.ownerName ?: body.contactPerson,
                            phone = body.phone,
                            distributorId = body.distributorId
                        )
                        if (kind.lowercase(Locale.ROOT) == "distributor") upsertDistributorLocal(local) else upsertRetailerLocal(local)
                    }
                }
                onSuccess()
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Resolve failed")
                Log.e("BdOps", "resolveDsrDraft", e)
            }
        }
    }

    fun dayCloseDsr(date: String, onSuccess: () -> Unit) {
        deps.scope.launch {
            try {
                val t = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in"); return@launch
                }
                val resp = deps.repository.dsrDayClose(t, date)
                val body = resp.body()
                // An HTTP error, an empty body or success=false all count as failure, and the
                // server's message is shown when present.
                if (!resp.isSuccessful || body == null || !body.success) {
                    deps.showSnackbar(body?.error?.message ?: "Day close failed: ${resp.code()}")
                    return@launch
                }
                deps.showSnackbar(body.message ?: "Day closed")
                // Prefer the server's closed date; a missing or blank one falls back to the
                // requested date, trimmed.
                val closed = body.data?.closedDate?.trim()?.takeIf { it.isNotBlank() } ?: date.trim()
                // The list is replaced wholesale, so a missing list clears it.
                _dsrOpenDates.value = body.data?.openDates ?: emptyList()
                _dsrWorkingDayClosed.value = closed
                // Drop local visits belonging to the closed day (compared on the yyyy-MM-dd prefix)
                _dsrVisits.value = _dsrVisits.value.filter { (it.visitDate ?: "").take(10) != closed.take(10) }
                deps.snapshotUserId()?.let { uid ->
                    if (closed.length >= 10) {
                        // The local close runs only when a user id is known and the date is at
                        // least yyyy-MM-dd long, and it runs on the IO dispatcher.
                        withContext(Dispatchers.IO, dayCloseDsrSave(uid, closed))
                    }
                }
                // Both refreshes run only after the local state reflects the close, and before
                // onSuccess.
                fetchDsrDrafts()
                fetchDsrReportTree()
                onSuccess()
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Day close failed"); Log.e("BdOps", "dayCloseDsr", e)
            }
        }
    }

    fun exportDsrExcel(from: String, to: String, includeOwner: Boolean = false) {
        deps.scope.launch {
            // The finally block clears the exporting flag on every exit, including the silent
            // return when no token is stored.
            _isDsrExporting.value = true; _dsrError.value = null
            try {
                val t = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.exportDsrMarketExcel(t, from, to, includeOwner)
                if (!resp.isSuccessful) { _dsrError.value = "Export failed: ${resp.code()}"; return@launch }
                val bytes = resp.body()?.bytes() ?: run { _dsrError.value = "Empty export"; return@launch }
                _dsrExportBytes.value = "DSR_${from}_to_${to}.xlsx" to bytes
                deps.showSnackbar("Excel ready — saving…")
            } catch (e: Exception) { _dsrError.value = e.message; Log.e("BdOps", "exportDsrExcel", e) }
            finally { _isDsrExporting.value = false }
        }
    }

    fun importDsrExcel(filePart: MultipartBody.Part) {
        deps.scope.launch {
            _isDsrImporting.value = true
            _dsrError.value = null
            try {
                val accessToken = deps.tokenManager.accessToken.first()
                if (accessToken == null) {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val resp = deps.apiWithWakeRetry { importDsrExcelResponse(accessToken, filePart) }
                val body = resp.body()
                // A 2xx reply whose body lacks success == true is treated as a failure.
                if (resp.isSuccessful && body?.success == true) {
                    val result = body.data
                    // Missing counts show as 0 rather than failing the message.
                    val imported = result?.imported ?: 0
                    val skipped = result?.skippedDuplicates ?: 0
                    val dates = result?.dateCount ?: 0
                    deps.showSnackbar(
                        if (skipped > 0)
                            "Imported $imported visit(s) across $dates day(s) · $skipped duplicate(s) skipped"
                        else
                            "Imported $imported visit(s) across $dates day(s)"
                    )
                    // Refresh today's visits, the drafts and the report tree
                    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    fetchDsrVisits(date = date)
                    fetchDsrDrafts()
                    fetchDsrReportTree()
                } else {
                    // Error text comes first from the body, then from the parsed error body, then
                    // a fixed message.
                    val msg = body?.error?.message
                        ?: deps.parseHttpErrorMessage(resp.errorBody()?.string()).orEmpty().ifBlank { "Unable to import DSR Excel" }
                    _dsrError.value = msg
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                // This may be null when the exception carries no message.
                _dsrError.value = e.message
                deps.showSnackbar(e.message ?: "Unable to import DSR Excel")
                Log.e("BdOps", "importDsrExcel", e)
            } finally {
                // Runs on every exit, including the early "Not logged in" return, so the importing
                // flag never stays true.
                _isDsrImporting.value = false
            }
        }
    }

    /** Active workspace id string (from session or token manager fallback). */
    suspend fun currentWorkspaceId(): String {
        val session = deps.tokenManager.userSession.first()
        session?.workspaceId?.let { return it }
        return deps.tokenManager.workspaceId.first() ?: "default"
    }

    /** Pair of (userId, workspaceId) used as the party cache owner key, or null if not yet logged in. */
    suspend fun currentPartyCacheOwner(): Pair<Long, String>? {
        val session = deps.tokenManager.userSession.first() ?: return null
        // A null or non-positive userId counts as not logged in, so nothing is cached.
        val userId = session.userId?.takeIf { it > 0L } ?: return null
        // A blank session workspace falls back to the token manager's value (trimmed, empty
        // treated as absent), then to "default".
        val workspaceId = session.workspaceId?.takeIf { it.isNotBlank() }?.trim()
            ?: deps.tokenManager.workspaceId.first()?.trim()?.ifEmpty { null }
            ?: "default"
        return userId to workspaceId
    }

    /**
     * Saves the current in-memory party lists to the party master cache, then fetches
     * the server's current fingerprint and stores it.
     */
    fun persistPartyListsToDisk() {
        deps.scope.launch {
            val (userId, workspaceId) = currentPartyCacheOwner() ?: return@launch
            // Store whatever fingerprint we currently have; then fetch the server's current
            // fingerprint and store that instead.
            deps.partyMasterCache.save(
                userId,
                workspaceId,
                _distributors.value,
                _retailers.value,
                lastKnownPartyFingerprint,
            )
            // The lists are already saved above, so a failed fingerprint fetch still leaves them
            // on disk, tagged with the previous fingerprint.
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.getPartyMasterSync(token)
                // A missing or blank fingerprint keeps the previous one in memory and on disk.
                val newFingerprint = resp.body()?.data?.fingerprint?.trim()?.takeIf { it.isNotEmpty() }
                if (newFingerprint != null) {
                    lastKnownPartyFingerprint = newFingerprint
                    deps.partyMasterCache.saveFingerprint(userId, workspaceId, newFingerprint)
                }
            } catch (e: Exception) {
                Log.w("AuthViewModel", "fingerprint refresh after write failed", e)
            }
        }
    }

    // Local updates to the distributor and retailer lists, removal from those lists, creating a
    // distributor, loading one for editing, and the read-only state flows for card scanning.
    // Members used here, declared elsewhere in the class:
    //   val distributors: StateFlow<List<DistributorParty>>
    //   fun persistPartyListsToDisk()
    fun upsertDistributorLocal(party: DistributorParty) {
        val id = party.id
        val next = _distributors.value.toMutableList()
        // A party with a null id never matches an existing entry, so it is always added as a new
        // one.
        val idx = if (id != null) next.indexOfFirst { it.id == id } else -1
        if (idx >= 0) next[idx] = party else next.add(0, party)
        // Distributors are re-sorted by city, with a missing city sorting as empty, then by firm
        // name, so a new entry added at the front does not stay there. Retailers below keep
        // insertion order.
        _distributors.value = next.sortedWith(compareBy<DistributorParty> { it.city.orEmpty() }.thenBy { it.firmName })
        partiesLoadedOnce = true
        persistPartyListsToDisk()
    }

    fun upsertRetailerLocal(party: DistributorParty) {
        val id = party.id
        val next = _retailers.value.toMutableList()
        val idx = if (id != null) next.indexOfFirst { it.id == id } else -1
        if (idx >= 0) next[idx] = party else next.add(0, party)
        _retailers.value = next
        partiesLoadedOnce = true
        persistPartyListsToDisk()
    }

    fun removePartyLocal(kind: String, id: Long) {
        // Kind is matched case-insensitively. An unknown kind removes nothing but still persists.
        when (kind.lowercase()) {
            "distributor" -> _distributors.value = _distributors.value.filterNot { it.id == id }
            "retailer" -> _retailers.value = _retailers.value.filterNot { it.id == id }
        }
        persistPartyListsToDisk()
    }

    fun createDistributor(body: CreateDistributorRequest, onSuccess: () -> Unit = {}) {
        deps.scope.launch {
            _isCreatingParty.value = true
            _createPartyError.value = null
            try {
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    _createPartyError.value = "Not logged in"
                    return@launch
                }
                val firm = body.firmName?.trim() ?: ""
                val contact = body.name?.trim() ?: ""
                // Either a firm name or a contact name is enough. The request is rejected only
                // when both are blank.
                if (firm.isBlank() && contact.isBlank()) {
                    _createPartyError.value = "Firm name is required"
                    return@launch
                }
                val response = deps.repository.createMasterDistributor(token, body)
                val respBody = response.body()
                // A save counts only when HTTP succeeds, the body reports success and carries
                // data. Otherwise the server's error message is shown, or the status code.
                if (response.isSuccessful && respBody?.success == true && respBody.data != null) {
                    upsertDistributorLocal(respBody.data)
                    deps.showSnackbar("Distributor saved — list updated")
                    onSuccess()
                } else {
                    val msg = respBody?.error?.message
                        ?: "Server save failed: ${response.code()}"
                    _createPartyError.value = msg
                }
            } catch (e: Exception) {
                _createPartyError.value = e.message
                Log.e("BdOps", "createDistributor", e)
            } finally {
                // This also runs on the early returns inside try, so the creating flag is always
                // cleared.
                _isCreatingParty.value = false
            }
        }
    }

    fun loadDistributorForEdit(id: Long, onLoaded: (DistributorParty?) -> Unit) {
        deps.scope.launch {
            try {
                // Without a token, the callback gets null and the cached copy is not tried.
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    onLoaded(null)
                    return@launch
                }
                val response = deps.repository.getMasterDistributor(token, id)
                val respBody = response.body()
                if (response.isSuccessful && respBody?.success == true && respBody.data != null) {
                    // The server copy replaces the cached entry and is written to disk before the
                    // callback runs.
                    upsertDistributorLocal(respBody.data)
                    onLoaded(respBody.data)
                } else {
                    // Fall back to the locally cached copy
                    onLoaded(distributors.value.find { it.id == id })
                }
            } catch (e: Exception) {
                Log.e("BdOps", "loadDistributorForEdit", e)
                onLoaded(distributors.value.find { it.id == id })
            }
        }
    }

    // ── Visiting card scanning (AI) ─────────────────────────────────────────
    suspend fun scanVisitingCard(imageBytes: ByteArray): VisitingCardFields? {
        // Earlier results are cleared first so a previous card's fields or note never show during
        // a new scan.
        _isScanningCard.value = true
        _scanCardNote.value = null
        _scannedCardFields.value = null
        _scanCardStage.value = VisitingCardScanStage.LOCAL
        var localFields: VisitingCardFields? = null

        // The finally block also runs on the early returns inside, so the busy flag and stage are
        // always reset.
        return try {
            // Phase 1: on-device OCR + heuristics (no network).
            try {
                val (local, _) = VisitingCardLocalOcr.scan(imageBytes)
                localFields = local
                val confidence = VisitingCardLocalParser.localConfidence(local)
                if (confidence == LocalCardConfidence.HIGH) {
                    _scannedCardFields.value = local
                    _scanCardNote.value = "Read on your phone — please verify every field before saving."
                    return local
                }
            } catch (e: Exception) {
                // After a local failure localFields stays null, so later failures cannot fall back
                // to a phone read.
                Log.w("AuthViewModel", "local card OCR failed, falling back to cloud", e)
            }

            // Phase 2: cloud only when on-device read was not confident.
            _scanCardStage.value = VisitingCardScanStage.CLOUD
            val token = deps.tokenManager.accessToken.first()
                ?: return run {
                    if (localFields != null && VisitingCardLocalParser.hasCoreFields(localFields)) {
                        _scannedCardFields.value = localFields
                        _scanCardNote.value = "Not logged in for AI backup — using phone read. Verify fields."
                        return localFields
                    }
                    _scanCardNote.value = "Not logged in"
                    null
                }

            val response = withColdStartRetry(45_000L, 8_000L) {
                deps.repository.scanVisitingCard(token, imageBytes, "card.jpg")
            }
            val body = response.body()
            if (!response.isSuccessful || body?.success != true || body.data == null) {
                if (localFields != null && VisitingCardLocalParser.hasCoreFields(localFields)) {
                    _scannedCardFields.value = localFields
                    _scanCardNote.value = "AI backup failed — using phone read. Verify every field."
                    return localFields
                }
                _scanCardNote.value = body?.error?.message
                    ?: plainHttpError("Card scan failed", response)
                return null
            }

            val data = body.data
            val merged = mergeCardScanFields(localFields, data.fields)
            _scannedCardFields.value = merged
            _scanCardNote.value = when {
                // The note depends on whether the cloud fields alone have core fields, not the
                // merged result.
                data.fields != null && VisitingCardLocalParser.hasCoreFields(data.fields) ->
                    data.note ?: "AI read complete — please verify every field before saving."
                localFields != null && VisitingCardLocalParser.hasCoreFields(localFields) ->
                    "AI could not improve the read — using phone scan. Verify fields."
                else -> data.note ?: "Card scan failed — fill fields manually."
            }
            // The flow keeps the merged fields even when they lack core fields, but the caller
            // then gets null, so a partial read can still be shown for manual completion.
            merged?.takeIf { VisitingCardLocalParser.hasCoreFields(it) }
        } catch (e: Exception) {
            if (localFields != null && VisitingCardLocalParser.hasCoreFields(localFields)) {
                _scannedCardFields.value = localFields
                _scanCardNote.value = "Network error — using phone read. Verify every field."
                return localFields
            }
            _scanCardNote.value = e.message ?: "Network error. Check connection and retry."
            Log.e("BdOps", "scanVisitingCard", e)
            null
        } finally {
            _isScanningCard.value = false
            _scanCardStage.value = null
        }
    }

    /**
     * Scans a photographed card file through [scanVisitingCard]. The result carries the fields and
     * the note shown with them, and fails when no usable read came back.
     */
    suspend fun scanVisitingDocumentFile(file: java.io.File): Result<VisitingCardScanData> = runCatching {
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        val fields = scanVisitingCard(bytes) ?: error(_scanCardNote.value ?: "Card scan failed")
        VisitingCardScanData(fields = fields, engine = null, note = _scanCardNote.value, confidence = null)
    }

    /** Prefer cloud fields; fill gaps from on-device read. */
    fun mergeCardScanFields(
        local: VisitingCardFields?,
        cloud: VisitingCardFields?,
    ): VisitingCardFields? {
        // When one side is null, the other is returned as is, without trimming.
        if (local == null) return cloud
        if (cloud == null) return local
        // The cloud value wins only when it is non-blank after trimming. For example, local " Acme
        // " with cloud "  " gives "Acme", and two blanks give null.
        fun pick(a: String?, b: String?) = b?.trim()?.takeIf { it.isNotBlank() } ?: a?.trim()?.takeIf { it.isNotBlank() }
        return VisitingCardFields(
            company = pick(local.company, cloud.company),
            contactPerson = pick(local.contactPerson, cloud.contactPerson),
            designation = pick(local.designation, cloud.designation),
            mobile = pick(local.mobile, cloud.mobile),
            email = pick(local.email, cloud.email),
            website = pick(local.website, cloud.website),
            address = pick(local.address, cloud.address),
            city = pick(local.city, cloud.city),
            gstNo = pick(local.gstNo, cloud.gstNo),
            pan = pick(local.pan, cloud.pan),
            customerType = pick(local.customerType, cloud.customerType),
            remarks = listOfNotNull(local.remarks?.trim()?.takeIf { it.isNotBlank() }, cloud.remarks?.trim()?.takeIf { it.isNotBlank() })
                .joinToString(" | ").takeIf { it.isNotBlank() },
        )
    }

    /**
     * The busy flag is left alone because a running scan resets it when it finishes.
     */
    fun clearScannedCard() {
        _scannedCardFields.value = null
        _scanCardNote.value = null
        _scanCardStage.value = null
    }
    /** Creates a retailer on the server, then upserts the saved party into the local list. */
    fun createRetailer(
        name: String,
        distributorId: Long?,
        contactPerson: String?,
        phone: String?,
        phone2: String?,
        email: String?,
        address: String?,
        location: String?,
        state: String?,
        pincode: String?,
        gst: String?,
        category: String?,
        onSuccess: () -> Unit,
    ) {
        deps.scope.launch {
            _isCreatingParty.value = true
            _createPartyError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                // The login check comes before name validation, so a logged-out user sees only
                // "Not logged in".
                if (token == null) {
                    _createPartyError.value = "Not logged in"
                    return@launch
                }
                val trimmedName = name.trim()
                if (trimmedName.isBlank()) {
                    _createPartyError.value = "Retailer name is required"
                    return@launch
                }
                val body = CreateRetailerRequest(
                    name = trimmedName,
                    distributorId = distributorId,
                    contactPerson = contactPerson?.trim()?.takeIf { it.isNotBlank() },
                    phoneNumber = phone?.trim()?.takeIf { it.isNotBlank() },
                    phoneNumber2 = phone2?.trim()?.takeIf { it.isNotBlank() },
                    email = email?.trim()?.takeIf { it.isNotBlank() },
                    address = address?.trim()?.takeIf { it.isNotBlank() },
                    location = location?.trim()?.takeIf { it.isNotBlank() },
                    state = state?.trim()?.takeIf { it.isNotBlank() },
                    pincode = pincode?.trim()?.takeIf { it.isNotBlank() },
                    gstNo = gst?.trim()?.takeIf { it.isNotBlank() },
                    category = category?.trim()?.takeIf { it.isNotBlank() },
                )
                val resp = deps.repository.createMasterRetailer(token, body)
                val respBody = resp.body()
                // Success needs all three: an HTTP 2xx, the body's own success flag, and a
                // non-null data payload. Anything else falls through to the body's error message,
                // or to the HTTP code when the body has none.
                if (resp.isSuccessful && respBody?.success == true && respBody.data != null) {
                    upsertRetailerLocal(respBody.data!!)
                    deps.showSnackbar("Retailer saved — list updated")
                    onSuccess()
                } else {
                    _createPartyError.value = respBody?.error?.message
                        ?: "Server save failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _createPartyError.value = e.message
                Log.e("BdOps", "createRetailer", e)
            } finally {
                // Runs on every exit, including the early returns inside try, so the busy flag
                // never stays set after a validation failure.
                _isCreatingParty.value = false
            }
        }
    }

    /** Updates a distributor on the server, then updates the local list and clears the Party 360 data. */
    fun updateDistributor(
        id: Long,
        body: CreateDistributorRequest,
        onSuccess: () -> Unit = {},
    ) {
        deps.scope.launch {
            _isCreatingParty.value = true
            _createPartyError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _createPartyError.value = "Not logged in"
                    return@launch
                }
                // Trimming here is only for the check. The request body is sent unchanged,
                // untrimmed values included.
                val firm = body.firmName?.trim().orEmpty()
                val contact = body.name?.trim().orEmpty()
                // Either a firm name or a contact name is enough; only both blank is rejected.
                if (firm.isBlank() && contact.isBlank()) {
                    _createPartyError.value = "Firm name is required"
                    return@launch
                }
                val resp = deps.repository.updateMasterDistributor(token, id, body)
                val respBody = resp.body()
                if (resp.isSuccessful && respBody?.success == true && respBody.data != null) {
                    upsertDistributorLocal(respBody.data!!)
                    clearParty360()
                    deps.showSnackbar("Distributor updated — list updated")
                    onSuccess()
                } else {
                    _createPartyError.value = respBody?.error?.message
                        ?: "Update failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _createPartyError.value = e.message
                Log.e("BdOps", "updateDistributor", e)
            } finally {
                // Clears the busy flag on every path, early returns included.
                _isCreatingParty.value = false
            }
        }
    }


    // PARTY LIFECYCLE — mark distributor inactive or active
    // ─────────────────────────────────────────────────────────

    fun setDistributorStatus(id: Long, status: String, onDone: ((Boolean) -> Unit)?) {
        // Any status other than "inactive" (trimmed, case-insensitive) becomes "active", e.g. "
        // Inactive " gives "inactive" and "paused" gives "active".
        val normalized = when (status.trim().lowercase()) {
            "inactive" -> "inactive"
            else -> "active"
        }
        deps.scope.launch {
            try {
                // Without a token this returns with no snackbar, and onDone is never called.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.updateMasterDistributor(
                    token, id,
                    CreateDistributorRequest(status = normalized)
                )
                val body = response.body()
                // Counts as success only when the HTTP call succeeded, the body reports success
                // and it carries data.
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    upsertDistributorLocal(body.data)
                    val open = _party360.value
                    // A missing or non-numeric "id" in the party object yields null instead of
                    // throwing, so the lookup falls back to the outstanding party id.
                    val openId = runCatching { open?.party?.get("id")?.asLong }.getOrNull()
                        ?: open?.outstanding?.partyId
                    // Reload the open 360 view only when it shows this same distributor, so it
                    // reflects the new status.
                    if (open?.partyType.equals("distributor", true) && openId == id) {
                        openParty360("distributor", id)
                    }
                    deps.showSnackbar(if (normalized == "inactive") "Marked inactive" else "Marked active")
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Unable to update status")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "setDistributorStatus", e)
                deps.showSnackbar(e.message ?: "Unable to update status")
                onDone?.invoke(false)
            }
        }
    }

    fun updateRetailer(
        id: Long,
        name: String,
        distributorId: Long?,
        contactPerson: String?,
        phone: String?,
        phone2: String?,
        email: String?,
        address: String?,
        location: String?,
        state: String?,
        pincode: String?,
        gst: String?,
        category: String?,
        onSuccess: () -> Unit = {},
    ) {
        deps.scope.launch {
            _isCreatingParty.value = true
            _createPartyError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                    ?: run { _createPartyError.value = "Not logged in"; return@launch }
                val trimmed = name.trim()
                if (trimmed.isBlank()) {
                    _createPartyError.value = "Retailer name is required"
                    return@launch
                }
                // Trimmed value, or null when blank
                fun orNull(s: String?): String? = s?.trim()?.takeIf { it.isNotBlank() }
                val response = deps.repository.updateMasterRetailer(
                    token,
                    id,
                    CreateRetailerRequest(
                        name = trimmed, distributorId = distributorId,
                        contactPerson = orNull(contactPerson), phoneNumber = orNull(phone), phoneNumber2 = orNull(phone2),
                        email = orNull(email), address = orNull(address),
                        location = orNull(location), state = orNull(state),
                        pincode = orNull(pincode), gstNo = orNull(gst), category = orNull(category)
                    )
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    upsertRetailerLocal(body.data)
                    // Unlike the distributor path, this closes the open 360 view rather than
                    // reloading it.
                    clearParty360()
                    deps.showSnackbar("Retailer updated — list updated")
                    onSuccess()
                } else {
                    _createPartyError.value =
                        body?.error?.message ?: "Update failed: ${response.code()}"
                }
            } catch (e: Exception) {
                // An exception without a message leaves the error as null.
                _createPartyError.value = e.message
                Log.e("BdOps", "updateRetailer", e)
            } finally {
                // Runs on every exit, including the early returns for a missing token or blank
                // name, so the busy flag is always cleared.
                _isCreatingParty.value = false
            }
        }
    }

    /**
     * Deletes a distributor or retailer; on success removes it locally
     * and clears the party 360 view.
     */
    fun deleteParty(kind: String, id: Long, onSuccess: () -> Unit = {}) {
        deps.scope.launch {
            try {
                val appDeps = deps
                val token = appDeps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in"); return@launch
                }
                // Lowercasing lets "Retailer" and "retailer" both match. Any other kind is
                // rejected before a request is sent.
                val k = kind.lowercase()
                val resp = when (k) {
                    "distributor" -> appDeps.repository.deleteMasterDistributor(token, id)
                    "retailer" -> appDeps.repository.deleteMasterRetailer(token, id)
                    else -> { deps.showSnackbar("Unknown party type"); return@launch }
                    }
                val body = resp.body()
                // A successful HTTP status with an empty body still counts as a deletion; only an
                // explicit success=false in a returned body is treated as failure.
                if (resp.isSuccessful && (body == null || body.success)) {
                    removePartyLocal(kind, id)
                    clearParty360()
                    appDeps.showSnackbar(if (k == "retailer") "Retailer deleted" else "Distributor deleted")
                    onSuccess()
                } else {
                    appDeps.showSnackbar(body?.error?.message ?: "Delete failed: ${resp.code()}")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("BdOps", "deleteParty", e)
            }
        }
    }


    /**
     * Uploads a distributor or retailer spreadsheet and reports the inserted,
     * updated and skipped row counts.
     */
    fun bulkUploadPartyMaster(kind: String, bytes: ByteArray, filename: String) {
        deps.scope.launch {
            _isPartyMasterIoBusy.value = true
            try {
                val appDeps = deps
                val token = appDeps.tokenManager.accessToken.first()
                if (token == null) return@launch
                val fn = filename.ifBlank {
                    if (kind == "retailer") "retailers.xlsx" else "distributors.xlsx"
                }
                val req = bytes.toRequestBody(
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaTypeOrNull()
                )
                val part = MultipartBody.Part.createFormData("file", fn, req)
                // Matched case-insensitively. Any kind other than retailer or retailers, including
                // an unknown one, goes to the distributor upload.
                val resp = when (kind.lowercase()) {
                    "retailer", "retailers" -> appDeps.apiWithWakeRetry {
                        BulkUploadPartyMasterCall(this@BdOperationsViewModel, token, part)()
                    }
                    else -> appDeps.apiWithWakeRetry {
                        bulkUploadPartyMasterResp(token, part)
                    }
                }
                val body = resp.body()
                val d = body?.data
                // Unlike deleteParty, a missing body counts as failure here: success must be
                // explicitly true.
                if (resp.isSuccessful && body?.success == true) {
                    fetchDistributors(true)
                    val sb = StringBuilder("Upload done")
                    d?.inserted?.let { sb.append(" · +$it") }
                    // Inserted is always shown when present, even at zero; updated and skipped
                    // appear only when positive. For example, 5 inserted, 2 updated and 0 skipped
                    // gives "Upload done · +5 · ~2 upd".
                    d?.updated?.takeIf { it > 0 }?.let { sb.append(" · ~$it upd") }
                    d?.skipped?.takeIf { it > 0 }?.let { sb.append(" · $it skip") }
                    deps.showSnackbar(sb.toString())
                } else {
                    appDeps.showSnackbar(
                        body?.error?.message ?: "Bulk upload failed: ${resp.code()}"
                    )
                }
            } catch (e: Exception) {
                Log.e("BdOps", "bulkUploadPartyMaster", e)
                deps.showSnackbar(e.message ?: "Bulk upload failed")
            } finally {
                // Runs on every exit, including the silent return when there is no token, so the
                // busy flag cannot stay stuck at true.
                _isPartyMasterIoBusy.value = false
            }
        }
    }

    // BdOperationsViewModel: the party master export flow, which requests an Excel file
    // for distributors or retailers and publishes its bytes, plus the helpers that clear
    // the export and call-list error state.
    fun clearPartyMasterExport() { _partyMasterExportBytes.value = null }

    fun exportPartyMaster(kind: String, distributorId: Long?) {
        deps.scope.launch {
            _isPartyMasterIoBusy.value = true
            try {
                // With no access token this returns without a snackbar, and the finally block
                // still clears the busy flag.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                // Only "retailer" or "retailers", in any case, selects the retailers export; every
                // other kind falls back to distributors.
                val resp = when (kind.lowercase()) {
                    "retailer", "retailers" -> deps.apiWithWakeRetry { exportMasterRetailersResp(this@BdOperationsViewModel, token, distributorId) }
                    else -> deps.apiWithWakeRetry { exportMasterDistributorsResp(this@BdOperationsViewModel, token) }
                }
                if (resp.isSuccessful) {
                    val b = resp.body()?.bytes()
                    // A missing or zero-length body counts as failure, so nothing is published.
                    if (b == null || b.isEmpty()) { deps.showSnackbar("Empty export"); return@launch }
                    val name = if (kind.lowercase().startsWith("retail")) "retailers.xlsx" else "distributors.xlsx"
                    // The pair stays set until clearPartyMasterExport resets it.
                    _partyMasterExportBytes.value = name to b
                    deps.showSnackbar("Excel ready — saving…")
                } else { deps.showSnackbar("Export failed: ${resp.code()}") }
            } catch (e: Exception) { Log.e("BdOps", "exportPartyMaster", e); deps.showSnackbar(e.message ?: "Export failed") }
            finally { _isPartyMasterIoBusy.value = false }
        }
    }

    fun clearCallListError() { _callListError.value = null }

    /**
     * The user id is part of the key, so each account keeps its own saved copy.
     */
    private fun callListCacheKey(userId: Long) = "lists_v1_$userId"

    private suspend fun saveCallListBatches(userId: Long, batches: List<CallListBatch>) {
        // Save failures are ignored; the lists in memory are already updated.
        try {
            saveCallListBatches(this, userId, batches)
        } catch (_: Exception) { }
    }

    private suspend fun cachedCallListBatches(userId: Long): List<CallListBatch>? {
        return try {
            fetchCallListBatchesCached(this, userId)
        } catch (_: Exception) {
            null
        }
    }

    /** Shows the saved copy of the call lists first, then refreshes them from the server when online. */
    fun fetchCallListBatches() {
        deps.scope.launch {
            _isCallListLoading.value = true
            _callListError.value = null
            try {
                val uid = deps.snapshotUserId()
                // The cache is read only when nothing is shown yet, so a repeat fetch never swaps
                // newer in-memory lists for the saved copy.
                if (uid != null && _callListBatches.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { cachedCallListBatches(uid) }
                    if (!cached.isNullOrEmpty()) {
                        _callListBatches.value = cached
                        if (!deps.isOnline) deps.refreshOfflineNotice(true)
                    }
                }
                if (!deps.isOnline) {
                    if (_callListBatches.value.isEmpty()) {
                        _callListError.value = "No network — open Call List once on Wi‑Fi to save a copy."
                    }
                    return@launch
                }
                val token = deps.tokenManager.accessToken.first() ?: run {
                    if (_callListBatches.value.isEmpty()) _callListError.value = "Not logged in"
                    return@launch
                }
                val response = deps.repository.listCallListBatches(token)
                val body = response.body()
                // An HTTP success counts unless the body says success is false. A null body or
                // null data is saved as an empty list, replacing any cached copy.
                if (response.isSuccessful && !(body != null && !body.success)) {
                    val list = body?.data ?: emptyList()
                    _callListBatches.value = list
                    if (uid != null) withContext(Dispatchers.IO) { saveCallListBatches(uid, list) }
                } else {
                    if (_callListBatches.value.isEmpty()) {
                        _callListError.value =
                            body?.error?.message ?: plainHttpError("Failed to load call lists", response)
                    }
                }
            } catch (e: Exception) {
                // Errors surface only when there is nothing to show. With lists already shown, the
                // old copy stays and the offline notice is raised instead.
                if (_callListBatches.value.isEmpty()) _callListError.value = e.message
                else deps.refreshOfflineNotice(true)
            } finally {
                // This runs on the early returns too, so loading is always cleared.
                _isCallListLoading.value = false
            }
        }
    }

    /**
     * Holds call-list state for the UI. Each network operation runs in deps.scope.
     */
    /**
     * Multipart upload of a workbook as a new call list. A blank file name is sent as
     * "call_list.xlsx". On success the created list is put first and opened.
     */
    fun uploadCallList(bytes: ByteArray, filename: String, title: String?) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                // Without a token no request is sent, and the error is set instead.
                if (token != null) {
                    val mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaTypeOrNull()
                    val body = bytes.toRequestBody(mime)
                    val part = MultipartBody.Part.createFormData("file", filename.ifBlank { "call_list.xlsx" }, body)
                    val resp = deps.repository.uploadCallList(token, part, title)
                    val envelope = resp.body()
                    if (resp.isSuccessful && envelope?.success == true && envelope.data != null) {
                        val created = envelope.data!!
                        // The created list goes to the front, and any entry with the same id is
                        // dropped so it never appears twice.
                        _callListBatches.value = listOf(created) + _callListBatches.value.filter { it.id != created.id }
                        // Open the newly uploaded list.
                        created.id?.let { openCallListBatch(it) }
                    } else {
                        // The server's own error message is preferred, and the HTTP fallback text
                        // is used only when the body carries none.
                        _callListError.value = envelope?.error?.message ?: plainHttpError("Upload failed", resp)
                    }
                } else {
                    _callListError.value = "Not logged in"
                }
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                // Runs on success, failure and exception alike, so the saving flag never stays
                // stuck on.
                _isCallListSaving.value = false
            }
        }
    }

    /**
     * Open a specific list (sets [_callListActive] and resets filters), then refreshes
     * its rows.
     */
    fun openCallListBatch(batchId: Long) {
        deps.scope.launch {
            _isCallListLoading.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    val resp = deps.repository.getCallListBatch(token, batchId)
                    val envelope = resp.body()
                    if (resp.isSuccessful && envelope?.success == true && envelope.data != null) {
                        _callListActive.value = envelope.data
                        // Filters are cleared before the refresh so rows of the newly opened list
                        // are never fetched with filters left over from a previous list.
                        callListFilterState = null; callListFilterCity = null
                        callListFilterDistrict = null; callListFilterStatus = null; callListFilterQ = null
                        refreshCallListRows(batchId)
                    } else {
                        _callListError.value = envelope?.error?.message ?: plainHttpError("List not found", resp)
                    }
                } else { _callListError.value = "Not logged in" }
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                // Clears the loading flag on every path, including "Not logged in" and exceptions.
                _isCallListLoading.value = false
            }
        }
    }

    /** Close the active list and clear its rows. */
    fun closeCallListBatch() {
        _callListActive.value = null
        _callListRows.value = emptyList()
        _callListTotal.value = 0
    }

    /**
     * Apply new row filters for the active list and refresh its rows. An omitted argument
     * keeps its current value; null or blank clears it.
     */
    fun setCallListFilters(
        state: String? = callListFilterState,
        city: String? = callListFilterCity,
        district: String? = callListFilterDistrict,
        status: String? = callListFilterStatus,
        q: String? = callListFilterQ,
    ) {
        // Trimming before ifEmpty turns a blank value into null, so "  " clears the filter the
        // same way null does.
        callListFilterState = state?.trim()?.ifEmpty { null }
        callListFilterCity = city?.trim()?.ifEmpty { null }
        callListFilterDistrict = district?.trim()?.ifEmpty { null }
        callListFilterStatus = status?.trim()?.ifEmpty { null }
        callListFilterQ = q?.trim()?.ifEmpty { null }
        // Rows are refreshed only while a list is open. Filters set with no active list are kept,
        // but the next open resets them.
        _callListActive.value?.id?.let { refreshCallListRows(it) }
    }

    fun refreshCallListRows(batchId: Long) {
        deps.scope.launch {
            _isCallListLoading.value = true
            _callListError.value = null
            try {
                // The early return still runs finally, so the loading flag is reset.
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    _callListError.value = "Not logged in"
                    return@launch
                }
                // Only the first 200 rows are fetched, so total can exceed the number of rows
                // held.
                val res = deps.repository.listCallListRows(
                    token = token,
                    batchId = batchId,
                    state = callListFilterState,
                    city = callListFilterCity,
                    district = callListFilterDistrict,
                    status = callListFilterStatus,
                    q = callListFilterQ,
                    limit = 200,
                    offset = 0,
                )
                val body = res.body()
                // A successful response without a body still counts as success.
                if (res.isSuccessful && body?.success != false) {
                    _callListRows.value = body?.data?.rows ?: emptyList()
                    // If the server omits total, the count of loaded rows is used, e.g. 37 rows
                    // with no total gives 37.
                    _callListTotal.value = body?.data?.total ?: _callListRows.value.size
                    // A failed or empty batch fetch keeps the previous batch, but an exception
                    // here still sets the error after the rows above were already replaced.
                    deps.repository.getCallListBatch(token, batchId).body()?.data
                        ?.let { batch -> _callListActive.value = batch }
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Failed to load rows", res)
                }
            } catch (e: Exception) {
                // An exception without a message leaves the error null.
                _callListError.value = e.message
            } finally {
                _isCallListLoading.value = false
            }
        }
    }

    fun updateCallListRow(
        rowId: Long,
        callStatus: String? = null,
        callStatuses: List<String>? = null,
        profileNotes: String? = null,
        brandsCarried: String? = null,
        dealsIn: String? = null,
        feedbackNote: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    _callListError.value = "Not logged in"
                    // Every exit path reports to onDone, with true only after the local list is
                    // updated.
                    onDone?.invoke(false)
                    return@launch
                }
                val res = deps.repository.updateCallListRow(
                    token,
                    rowId,
                    CallListRowUpdateRequest(
                        callStatus = callStatus,
                        callStatuses = callStatuses,
                        profileNotes = profileNotes,
                        brandsCarried = brandsCarried,
                        dealsIn = dealsIn,
                        feedbackNote = feedbackNote,
                    ),
                )
                val body = res.body()
                // Saving is stricter than loading: it needs success to be true and updated row
                // data present.
                if (res.isSuccessful && body?.success == true && body.data != null) {
                    val updated = body.data!!
                    // Only a row already in the loaded list is replaced, and in place; if the
                    // filters exclude it, the list stays unchanged and onDone still gets true.
                    _callListRows.value = _callListRows.value.map { if (it.id == rowId) updated else it }
                    onDone?.invoke(true)
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Save failed", res)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                _isCallListSaving.value = false
            }
        }
    }

        /** Adds a brand to the call list and stores the returned brands in the active batch's filters. */
        fun addCallListBrand(name: String, onDone: ((Boolean, List<String>?) -> Unit)? = null) {
            deps.scope.launch {
                _isCallListSaving.value = true
                _callListError.value = null
                try {
                    val token = deps.tokenManager.getAccessToken().first()
                        ?: run {
                            _callListError.value = "Not logged in"
                            // Returning from inside try still runs finally, so the saving flag is
                            // cleared.
                            onDone?.invoke(false, null); return@launch
                        }
                    // Collapses inner whitespace runs so "  Acme   Foods " is sent as "Acme
                    // Foods".
                    val clean = name.trim().replace(Regex("\\s+"), " ")
                    // A blank name fails without setting an error; the finally block still resets
                    // the saving flag.
                    if (clean.isEmpty()) { onDone?.invoke(false, null); return@launch }
                    val resp = deps.repository.addCallListBrand(token, clean)
                    val api = resp.body()
                    val brands = api?.data
                    // Success needs an HTTP 2xx and a non-null list. A body whose success flag is
                    // absent counts as success, but a missing body still fails because the list is
                    // then null.
                    if (resp.isSuccessful && (api?.success ?: true) && brands != null) {
                        // With no active batch this stays null, so the returned brands are dropped
                        // while onDone still reports true.
                        _callListActive.value = _callListActive.value?.let { b ->
                            b.copy(filters = (b.filters ?: CallListFilters()).copy(brandOptions = brands))
                        }
                        onDone?.invoke(true, brands)
                    } else {
                        // The server's own error message is preferred over the generic HTTP text.
                        _callListError.value = api?.error?.message
                            ?: plainHttpError("Could not add brand", resp)
                        onDone?.invoke(false, null)
                    }
                } catch (e: Exception) {
                    // The message may be null, which leaves no error shown.
                    _callListError.value = e.message
                    onDone?.invoke(false, null)
                } finally {
                    _isCallListSaving.value = false
                }
            }
        }

        /** Adds a deal to the call list and stores the returned deals in the active batch's filters. */
        fun addCallListDeal(name: String, onDone: ((Boolean, List<String>?) -> Unit)? = null) {
            deps.scope.launch {
                _isCallListSaving.value = true
                _callListError.value = null
                try {
                    val token = deps.tokenManager.getAccessToken().first()
                        ?: run {
                            _callListError.value = "Not logged in"
                            onDone?.invoke(false, null); return@launch
                        }
                    val clean = name.trim().replace(Regex("\\s+"), " ")
                    if (clean.isEmpty()) { onDone?.invoke(false, null); return@launch }
                    val resp = deps.repository.addCallListDeal(token, clean)
                    val api = resp.body()
                    val deals = api?.data
                    // Same acceptance rule as for brands.
                    if (resp.isSuccessful && (api?.success ?: true) && deals != null) {
                        _callListActive.value = _callListActive.value?.let { b ->
                            b.copy(filters = (b.filters ?: CallListFilters()).copy(dealOptions = deals))
                        }
                        onDone?.invoke(true, deals)
                    } else {
                        _callListError.value = api?.error?.message
                            ?: plainHttpError("Could not add deal", resp)
                        onDone?.invoke(false, null)
                    }
                } catch (e: Exception) {
                    _callListError.value = e.message
                    onDone?.invoke(false, null)
                } finally {
                    _isCallListSaving.value = false
                }
            }
        }
    fun deleteCallListBatch(batchId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _callListError.value = "Not logged in"
                    onDone?.invoke(false)
                    return@launch
                }
                val response = deps.repository.deleteCallListBatch(token, batchId)
                if (response.isSuccessful) {
                    // The local list changes only after the server confirms the delete.
                    _callListBatches.value =
                        _callListBatches.value.filter { it.id != batchId }
                    // The deleted batch may be the open one, so it is closed to keep the active
                    // batch in step with the list.
                    if (_callListActive.value?.id == batchId) {
                        closeCallListBatch()
                    }
                    onDone?.invoke(true)
                } else {
                    _callListError.value = plainHttpError("Delete failed", response)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                // Runs on every path, including the early returns, so the saving flag never stays
                // set after a failed or skipped delete.
                _isCallListSaving.value = false
            }
        }
    }

    fun exportCallList(context: Context) {
        // Export needs an active batch that has a server id. Without one it returns before the
        // saving flag is touched.
        val batch = _callListActive.value ?: return
        val id = batch.id ?: return
        val base = _callListActive.value?.title ?: "call_list"
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _callListError.value = "Not logged in"
                    return@launch
                }
                val response = deps.repository.exportCallList(token, id)
                if (!response.isSuccessful) {
                    _callListError.value = plainHttpError("Export failed", response)
                    return@launch
                }
                val bytes = response.body()?.bytes()
                if (bytes == null || bytes.isEmpty()) {
                    _callListError.value = "Empty export"
                    return@launch
                }
                // Keep only filename-safe characters, at most 48 of them
                val safe = base.replace(Regex("[^A-Za-z0-9_\\- ]"), "_").take(48)
                // For example, the title "Q3 leads/North" gives "Q3 leads_North_feedback.xlsx".
                val fileName = "${safe}_feedback.xlsx"
                DownloadNotifier.saveToDownloads(
                    context,
                    fileName,
                    bytes,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                )
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                // Also runs after the early returns, so a missing token, HTTP error or empty body
                // still clears the saving flag.
                _isCallListSaving.value = false
            }
        }
    }

    /**
     * Loading and saving have separate flags, so a status update never marks the list as loading.
     */
    fun fetchDailyRetailerQueue() {
        deps.scope.launch {
            _isCallListLoading.value = true
            _callListError.value = null
            try {
                val token =
                    deps.tokenManager.accessToken.first() ?: run {
                        _callListError.value = "Not logged in"
                        // Returning from inside try still runs finally, so the loading flag is
                        // reset even when no token exists.
                        return@launch
                    }
                val response = deps.repository.getDailyRetailerQueue(token)
                val body = response.body()
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    val d = body.data!!
                    _dailyRetailerQueue.value = d.queue ?: emptyList()
                    _dailyCallQuestions.value = d.questions ?: emptyList()
                    _dailyQuestionRefs.value = d.questionRefs ?: emptyList()
                } else {
                    // The server's own error message wins over the generic HTTP text.
                    _callListError.value =
                        body?.error?.message ?: plainHttpError("Failed to load daily retailers", response)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                _isCallListLoading.value = false
            }
        }
    }

    fun setDailyRetailerStatus(
        queueId: Long,
        status: String,
        qa: List<DailyRetailerQa>? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token =
                    deps.tokenManager.accessToken.first() ?: run {
                        _callListError.value = "Not logged in"
                        onDone?.invoke(false)
                        // The caller hears false before the coroutine exits, and finally still
                        // clears the saving flag.
                        return@launch
                    }
                val response = deps.repository.setDailyRetailerStatus(token, queueId, DailyRetailerStatusRequest(status, qa))
                val body = response.body()
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    val d = body.data!!
                    // A null queue empties the list rather than keeping the old entries.
                    _dailyRetailerQueue.value = d.queue ?: emptyList()
                    // Refs and questions are replaced only when the response carries them, so a
                    // null keeps the current lists. The queue, by contrast, is always replaced.
                    d.questionRefs?.let { _dailyQuestionRefs.value = it }
                    d.questions?.let { _dailyCallQuestions.value = it }
                    deps.showSnackbar(
                        when (status) {
                            "call_done" -> "Call done — removed from today's list"
                            "not_connected" -> "Not connected — new retailer added"
                            "wrong_number" -> "Wrong number — new retailer added"
                            else -> "Updated"
                        },
                    )
                    // True is reported only here. Every other exit reports false.
                    onDone?.invoke(true)
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Status update failed", response)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                // An exception without a message leaves the error null.
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                _isCallListSaving.value = false
            }
        }
    }

    /**
     * Persists daily retailer suggestion answers. [queueId] is the id of the queue item
     * they belong to.
     * On success: merges updated [DailyRetailerCallItem] into [_dailyRetailerQueue] and calls [onDone]`(true)`.
     * On failure: sets [_callListError] and calls [onDone]`(false)`.
     */
    fun saveDailyRetailerAnswers(
        queueId: Long,
        qa: List<DailyRetailerQa>,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                // Reads the current token once. A null token means no request is made.
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    val res = deps.repository.saveDailyRetailerAnswers(
                        token, queueId, DailyRetailerAnswersRequest(qa)
                    )
                    val body = res.body()
                    val updated = body?.data
                    // A 2xx reply alone is not enough; the body must report success and carry the
                    // updated item, or it counts as a failure.
                    if (res.isSuccessful && body?.success == true && updated != null) {
                        _dailyRetailerQueue.value =
                            _dailyRetailerQueue.value.map { if (it.id == queueId) updated else it }
                        onDone?.invoke(true)
                    } else {
                        // The server's own error message is preferred over the generic HTTP text.
                        _callListError.value =
                            body?.error?.message ?: plainHttpError("Could not save answers", res)
                        onDone?.invoke(false)
                    }
                } else {
                    _callListError.value = "Not logged in"
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                // Runs on every path, including exceptions, so the saving flag is always cleared.
                _isCallListSaving.value = false
            }
        }
    }

    /**
     * Adds a daily call question, then refreshes the queue and shows a snackbar.
     */
    fun addDailyCallQuestion(question: String, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    // Only surrounding whitespace is removed, so a blank question is still sent.
                    val res = deps.repository.addDailyCallQuestion(token, question.trim())
                    val body = res.body()
                    // Unlike the answers save, an empty body on a 2xx reply counts as success
                    // here.
                    if (res.isSuccessful && (body == null || body.success)) {
                        fetchDailyRetailerQueue()
                        deps.showSnackbar("Question added to all suggestions")
                        onDone?.invoke(true)
                    } else {
                        _callListError.value =
                            body?.error?.message ?: plainHttpError("Could not add question", res)
                        onDone?.invoke(false)
                    }
                } else {
                    _callListError.value = "Not logged in"
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                _isCallListSaving.value = false
            }
        }
    }

    fun deleteDailyCallQuestion(questionId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isCallListSaving.value = true
            // An earlier error is cleared so a stale message is not shown for this attempt.
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _callListError.value = "Not logged in"
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.repository.deleteDailyCallQuestion(token, questionId)
                val body = resp.body()
                // A 2xx response with no body also counts as success; a body with success false
                // falls through to the error branch.
                if (resp.isSuccessful && (body?.success == true || body == null)) {
                    // The queue is reloaded so it no longer shows the deleted question, and this
                    // happens before the caller hears success.
                    fetchDailyRetailerQueue()
                    onDone?.invoke(true)
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Could not delete question", resp)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                // The exception message can be null, which leaves no error text for the UI.
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                // This also runs on the early return for a missing token, so the saving flag never
                // stays set.
                _isCallListSaving.value = false
            }
        }
    }

    fun fetchDailyCallArchive() {
        deps.scope.launch {
            try {
                // Without a token this returns silently and leaves the error unset, unlike the
                // other loaders.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.getDailyCallArchive(token)
                val body = resp.body()
                if (resp.isSuccessful && (body?.success == true || body == null)) {
                    // A successful response with no body sets the archive to null, dropping any
                    // earlier tree.
                    _dailyCallArchive.value = body?.data
                }
            } catch (e: Exception) {
                // Failures are only logged, so the previous archive value stays as it was.
                Log.e("BdOps", "fetchDailyCallArchive", e)
            }
        }
    }

    /** Loads the archived daily call data for the given [date]. */
    fun fetchDailyCallArchiveDay(date: String) {
        deps.scope.launch {
            _isCallListLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _callListError.value = "Not logged in"
                    return@launch
                }
                val resp = deps.repository.getDailyCallArchiveDay(token, date)
                val body = resp.body()
                if (resp.isSuccessful && (body?.success == true || body == null)) {
                    _dailyCallArchiveDay.value = body?.data
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Archive load failed", resp)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                _isCallListLoading.value = false
            }
        }
    }

    fun clearDailyCallArchiveDay() {
        _dailyCallArchiveDay.value = null
    }

    /**
     * Loads approach distributors; a query shorter than two characters after
     * trimming is sent as null.
     */
    fun fetchApproachDistributors(query: String? = null) {
        // Each call launches its own coroutine, so when calls overlap, the one that finishes last
        // sets the list.
        deps.scope.launch {
            _isApproachLoading.value = true
            _approachError.value = null
            try {
                // Takes only the current token; later token changes do not affect this request.
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    val response = deps.repository.listApproachDistributors(token, query?.trim()?.takeIf { it.length >= 2 })
                    val body = response.body()
                    // A missing body or a missing success flag counts as success here, and absent
                    // data then empties the list rather than keeping the old rows.
                    if (response.isSuccessful && body?.success != false) {
                        _approachDistributors.value = body?.data ?: emptyList()
                    } else {
                        _approachError.value = body?.error?.message
                            ?: plainHttpError("Failed to load approach list", response)
                    }
                } else {
                    _approachError.value = "Not logged in"
                }
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "fetchApproachDistributors", e)
            } finally {
                _isApproachLoading.value = false
            }
        }
    }

    /**
     * Save a new distributor into the Approach list. On success refreshes the
     * Approach list so the new row shows up immediately.
     */
    fun createApproachDistributor(
        firmName: String,
        ownerName: String?,
        contactNos: String?,
        cityArea: String?,
        location: String?,
        address: String?,
        monthlyHt: String?,
        mainCategories: List<String>,
        customerType: String?,
        onSuccess: () -> Unit = {}
    ) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _approachError.value = "Not logged in"
                    // Returning from launch still runs the finally block, so the saving flag is
                    // always reset.
                    return@launch
                }
                val cleanName = firmName.trim()
                if (cleanName.isBlank()) {
                    _approachError.value = "Firm / Distributor name is required"
                    return@launch
                }
                // Optional text is trimmed, and blank values are sent as null. An empty category
                // list is also sent as null. New rows always start as status "AWD" at stage "New".
                val request = ApproachDistributorRequest(
                    firmName = cleanName,
                    ownerName = ownerName?.trim().takeIf { !it.isNullOrBlank() },
                    contactNos = contactNos?.trim().takeIf { !it.isNullOrBlank() },
                    cityArea = cityArea?.trim().takeIf { !it.isNullOrBlank() },
                    location = location?.trim().takeIf { !it.isNullOrBlank() },
                    address = address?.trim().takeIf { !it.isNullOrBlank() },
                    monthlyHt = monthlyHt?.trim().takeIf { !it.isNullOrBlank() },
                    mainCategories = mainCategories.takeIf { it.isNotEmpty() },
                    channelType = "AWD",
                    existingOrNew = "New",
                    customerType = customerType?.trim().takeIf { !it.isNullOrBlank() }
                )
                val response = deps.repository.createApproachDistributor(token, request)
                val body = response.body()
                // Saving is stricter than loading: it needs an explicit success flag and returned
                // data, so an empty 2xx response is reported as a failure.
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    deps.showSnackbar("Approach distributor saved")
                    // This starts a separate coroutine and returns at once, so onSuccess runs
                    // before the refreshed list arrives, and the refresh clears the error state.
                    fetchApproachDistributors()
                    onSuccess()
                } else {
                    // Surface the server's error message, or the HTTP status code.
                    val serverMsg = body?.error?.message
                        ?: "Server save failed: ${response.code()}"
                    _approachError.value = serverMsg
                }
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "createApproachDistributor", e)
            } finally {
                _isApproachSaving.value = false
            }
        }
    }

    /** Adds a note to an approach distributor and replaces that entry in the list with the returned one. */
    fun addApproachDistributorNote(approachId: Long, text: String, onSuccess: () -> Unit) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _approachError.value = "Not logged in"
                    return@launch
                }
                // The trimmed text is sent, and blank input is rejected before any network call.
                val body = text.trim()
                if (body.isBlank()) {
                    _approachError.value = "Note cannot be empty"
                    return@launch
                }
                val res = deps.repository.addApproachDistributorNote(token, approachId, body)
                val resp = res.body()
                // A 2xx reply still fails when the body is missing, reports success false, or
                // carries no data.
                if (!res.isSuccessful || resp == null || !resp.success || resp.data == null) {
                    _approachError.value = resp?.error?.message ?: plainHttpError("Could not add note", res)
                    return@launch
                }
                val updated = resp.data
                // Only entries whose id matches are swapped for the returned copy; if none
                // matches, the list is unchanged.
                _approachDistributors.value = _approachDistributors.value.map { a ->
                    if (a.id == approachId) updated else a
                }
                deps.showSnackbar("Note added")
                onSuccess()
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "addApproachDistributorNote", e)
            } finally {
                // Runs on every exit, including the early return@launch paths, so the saving flag
                // never stays true.
                _isApproachSaving.value = false
            }
        }
    }

    /**
     * Holds the in-memory approach distributor list plus one saving flag and one error slot, which
     * both update and delete write to.
     */

    // ── Channel-partner Approach Distributors ─────────────────────────────────
    /** Updates an approach distributor's fields. Only the firm name is
     *  required; blank optional fields and an empty category list are sent
     *  as null. On success the matching row in the in-memory list is
     *  replaced with the server's copy. */
    fun updateApproachDistributor(
        approachId: Long,
        firmName: String,
        ownerName: String?,
        contactNos: String?,
        cityArea: String?,
        location: String?,
        address: String?,
        monthlyHt: String?,
        mainCategories: List<String>,
        customerType: String?,
        onSuccess: () -> Unit
    ) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                // Returning from inside try still runs the finally block, so the saving flag is
                // reset on this early exit too.
                if (token == null) { _approachError.value = "Not logged in"; return@launch }
                val trimmedName = firmName.trim()
                // A whitespace-only name is rejected here, before any request is sent.
                if (trimmedName.isBlank()) {
                    _approachError.value = "Firm / Distributor name is required"
                    return@launch
                }
                // Each update always sends channelType "AWD" and existingOrNew "New", whatever the row
                // held before.
                val body = ApproachDistributorRequest(
                    firmName = trimmedName,
                    ownerName = ownerName?.trim()?.takeIf { it.isNotBlank() },
                    contactNos = contactNos?.trim()?.takeIf { it.isNotBlank() },
                    cityArea = cityArea?.trim()?.takeIf { it.isNotBlank() },
                    location = location?.trim()?.takeIf { it.isNotBlank() },
                    address = address?.trim()?.takeIf { it.isNotBlank() },
                    monthlyHt = monthlyHt?.trim()?.takeIf { it.isNotBlank() },
                    mainCategories = mainCategories.ifEmpty { null },
                    channelType = "AWD",
                    existingOrNew = "New",
                    customerType = customerType?.trim()?.takeIf { it.isNotBlank() }
                )
                val resp = deps.repository.updateApproachDistributor(token, approachId, body)
                val data = resp.body()
                // Success needs all three: an HTTP success code, success == true and a non-null
                // data payload. Anything else goes to the error branch.
                if (resp.isSuccessful && data?.success == true && data.data != null) {
                    // Only rows whose id matches are replaced. If none match, the list stays
                    // unchanged and no row is added.
                    _approachDistributors.value = _approachDistributors.value.map {
                        if (it.id == approachId) data.data else it
                    }
                    deps.showSnackbar("Approach distributor updated")
                    onSuccess()
                } else {
                    // The server's own error message is preferred, otherwise the HTTP code is
                    // shown, e.g. "Server update failed: 500".
                    _approachError.value = data?.error?.message ?: "Server update failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "updateApproachDistributor", e)
            } finally { _isApproachSaving.value = false }
        }
    }

    /** Deletes an approach distributor and, on success, removes it from the
     *  in-memory list. */
    fun deleteApproachDistributor(approachId: Long, onSuccess: () -> Unit = {}) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { _approachError.value = "Not logged in"; return@launch }
                val resp = deps.repository.deleteApproachDistributor(token, approachId)
                val data = resp.body()
                if (resp.isSuccessful && data?.success == true) {
                    // If no row has this id, the list stays unchanged.
                    _approachDistributors.value = _approachDistributors.value.filter { it.id != approachId }
                    deps.showSnackbar("Approach distributor deleted")
                    onSuccess()
                } else {
                    _approachError.value = data?.error?.message ?: "Server delete failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "deleteApproachDistributor", e)
            } finally { _isApproachSaving.value = false }
        }
    }
    val myDayState: StateFlow<BdMyDayState> = _myDay.asStateFlow()

    /** Confirms an approached distributor as active: drops it from the approach list
     *  and adds the returned party to the local distributor list if it is missing. */
    fun confirmApproachDistributor(approachId: Long, onSuccess: () -> Unit) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                // A missing access token sets "Not logged in" and returns early. The finally block
                // still clears the saving flag, and onSuccess is never called.
                val token = deps.tokenManager.accessToken.first() ?: return@launch _approachError.let { _approachError.value = "Not logged in" }
                // The entry is read before the list is filtered below. That way its city, owner
                // and contact fields are still there to fill in the new distributor once the
                // approach row has been removed.
                val approach = _approachDistributors.value.firstOrNull { it.id == approachId }
                val resp = deps.repository.confirmApproachDistributor(token, approachId)
                val body = resp.body()
                // Success needs both an HTTP success code and a body whose success flag is true. A
                // null body counts as failure, and the error falls back to the status code, e.g.
                // "Confirm failed: 500".
                if (!resp.isSuccessful || body?.success != true) {
                    _approachError.value = body?.error?.message ?: "Confirm failed: ${resp.code()}"
                    return@launch
                }
                // The approach row is removed only after the server confirms. On any failure or
                // exception it stays in the list.
                _approachDistributors.value = _approachDistributors.value.filter { it.id != approachId }
                // Add the newly active distributor to the local distributor list.
                val data = body.data as Map<*, *>?
                val rawId = data?.get("party_id")
                // party_id is accepted as a JSON number or a numeric string, so both 42 and "42"
                // give 42L. Any other value gives null, and no local distributor is added.
                val partyId = (rawId as? Number)?.toLong() ?: (rawId as? String)?.toLongOrNull()
                // The firm name comes from the response if it has one, then from the approach
                // entry, and finally falls back to "Distributor".
                val firm = (data?.get("firm_name") as? String) ?: (approach?.firmName ?: "Distributor")
                // The insert is skipped if a distributor with this id is already loaded, so a
                // repeated confirm does not produce a duplicate.
                if (partyId != null && _distributors.value.none { it.id == partyId }) {
                    upsertDistributorLocal(
                        DistributorParty(
                            id = partyId,
                            name = firm,
                            firmName = firm,
                            location = approach?.cityArea ?: approach?.location,
                            city = approach?.cityArea ?: approach?.location,
                            address = approach?.address,
                            ownerName = approach?.ownerName,
                            phone = approach?.contactNos,
                            status = "active",
                        )
                    )
                }
                deps.showSnackbar("${firm} confirmed as Active distributor")
                // The callback runs only after the list updates and the snackbar, and only on the
                // success path.
                onSuccess()
            } catch (e: Exception) {
                // The exception message may be null, and then the error state is left cleared
                // rather than set.
                _approachError.value = e.message
                Log.e("BdOps", "confirmApproachDistributor", e)
            } finally {
                // This runs on every exit path, including both early returns, so the saving flag
                // cannot stay stuck on.
                _isApproachSaving.value = false
            }
        }
    }

    fun clearApproachError() { _approachError.value = null }

    /**
     * Resets every state flow to its initial value, so data from one account is not shown to the
     * next login.
     */
    fun clearOnLogout() {
        _isMyDayLoading.value = false
        _isDsrLoading.value = false
        _isDsrSaving.value = false
        _isDsrExporting.value = false
        _isDsrImporting.value = false
        _isParty360Loading.value = false
        // The background party jobs are cancelled before their target lists are emptied further
        // down.
        partiesFetchJob?.cancel(); partiesFetchJob = null
        partySyncCheckJob?.cancel(); partySyncCheckJob = null
        _myDay.value = BdMyDayState()
        _myDayError.value = null
        _personalTodos.value = emptyList()
        _pjpMonth.value = null
        _pjpWeek.value = null
        // The week offset goes back to 0, and the pending snap-back job is cancelled so it cannot
        // change the offset after logout.
        _pjpWeekOffset.value = 0
        pjpWeekSnapBackJob?.cancel()
        pjpWeekSnapBackJob = null
        _pjpError.value = null
        _personalTodosForReminders.value = emptyList()
        _personalTodoSummary.value = null
        _personalTodosError.value = null
        _personalTodoUndoId.value = null
        _dsrVisits.value = emptyList()
        _dsrWorkingDayClosed.value = null
        _dsrError.value = null
        _dsrDrafts.value = emptyList()
        _dsrOpenDates.value = emptyList()
        _dsrArchiveVisits.value = emptyList()
        _marketVisitFormDraft.value = null
        clearParty360()
        _distributors.value = emptyList()
        _retailers.value = emptyList()
        _distributorsError.value = null
        _callListBatches.value = emptyList()
        _callListActive.value = null
        _callListRows.value = emptyList()
        _callListTotal.value = 0
        _callListError.value = null
        // Clearing the loaded-once flag, both fingerprints and the last check time means no party
        // sync state carries over into the next session.
        partiesLoadedOnce = false
        lastKnownPartyFingerprint = null
        pendingPartyFingerprint = null
        lastPartySyncCheckMs = 0L
        lastPartyCacheSyncedAtMs = 0L
    }

}
