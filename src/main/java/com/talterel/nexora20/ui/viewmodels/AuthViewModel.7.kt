package com.talterel.nexora20.ui.viewmodels

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.talterel.nexora20.data.model.BillingConfigStatus
import com.talterel.nexora20.data.model.BillingProduct
import com.talterel.nexora20.data.model.DailyRetailerQa
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.StorageIndexedFile
import com.talterel.nexora20.data.model.TeamDutyLocationRequest
import com.talterel.nexora20.data.model.TeamDutyStatus
import com.talterel.nexora20.data.model.TeamLiveMember
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.ui.viewmodels.core.NexoraAuthCoordinator
import kotlinx.coroutines.flow.StateFlow

// Facade that delegates party, call list, approach distributor, mail sync,
// Google Drive, team duty and billing, and Hop document operations to feature view models.
class AuthViewModel(
    private val app: Application,
    private val container: AppContainer
) : ViewModel(), NexoraAuthCoordinator {
    /**
     * Each delegate is created together with this view model, so every AuthViewModel has its own
     * separate set and feature state is not shared between instances. Only cloud and team receive
     * the Application.
     */
    private val session = AuthSessionViewModel(container)
    private val cloud = CloudSettingsViewModel(app, container)
    private val team = TeamViewModel(app, container)
    private val bdOperations = BdOperationsViewModel(container)
    private val hop = HopViewModel(container)
    /**
     * Named arguments matter here because most parameters are nullable strings, and a positional
     * mix-up would still compile.
     */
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
        onSuccess: () -> Unit,
    ) = bdOperations.updateRetailer(
        id = id,
        name = name,
        distributorId = distributorId,
        contactPerson = contactPerson,
        phone = phone,
        phone2 = phone2,
        email = email,
        address = address,
        location = location,
        state = state,
        pincode = pincode,
        gst = gst,
        category = category,
        onSuccess = onSuccess,
    )

    /**
     * kind goes through as given, and no value for it is checked here. onSuccess defaults to a
     * no-op, so callers may leave it out.
     */
    fun deleteParty(kind: String, id: Long, onSuccess: () -> Unit = {}) =
        bdOperations.deleteParty(kind, id, onSuccess)

    /**
     * The raw file bytes and filename go to the delegate unchanged, and kind is not checked here.
     */
    fun bulkUploadPartyMaster(kind: String, bytes: ByteArray, filename: String) =
        bdOperations.bulkUploadPartyMaster(kind, bytes, filename)

    /**
     * distributorId defaults to null, and null is passed straight to the delegate.
     */
    fun exportPartyMaster(kind: String, distributorId: Long? = null) =
        bdOperations.exportPartyMaster(kind, distributorId)

    fun clearPartyMasterExport() = bdOperations.clearPartyMasterExport()

    fun clearCallListError() = bdOperations.clearCallListError()

    fun fetchCallListBatches() = bdOperations.fetchCallListBatches()

    fun uploadCallList(bytes: ByteArray, filename: String, title: String? = null) =
        bdOperations.uploadCallList(bytes, filename, title)

    fun openCallListBatch(batchId: Long) = bdOperations.openCallListBatch(batchId)

    fun closeCallListBatch() = bdOperations.closeCallListBatch()

    /**
     * Named arguments keep these five String? filters tied to the right delegate parameter even if
     * either parameter list is reordered.
     */
    fun setCallListFilters(state: String? = null, city: String? = null, district: String? = null, status: String? = null, q: String? = null) =
        bdOperations.setCallListFilters(state = state, city = city, district = district, status = status, q = q)

    fun updateCallListRow(
        rowId: Long,
        callStatus: String? = null,
        callStatuses: List<String>? = null,
        profileNotes: String? = null,
        brandsCarried: String? = null,
        dealsIn: String? = null,
        feedbackNote: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.updateCallListRow(
        rowId = rowId,
        callStatus = callStatus,
        callStatuses = callStatuses,
        profileNotes = profileNotes,
        brandsCarried = brandsCarried,
        dealsIn = dealsIn,
        feedbackNote = feedbackNote,
        onDone = onDone,
    )

    fun addCallListBrand(
        name: String,
        onDone: ((Boolean, List<String>) -> Unit)? = null,
    ) = bdOperations.addCallListBrand(name, onDone)

    fun addCallListDeal(
        name: String,
        onDone: ((Boolean, List<String>) -> Unit)? = null,
    ) = bdOperations.addCallListDeal(name, onDone)

    fun exportCallList(context: Context) = bdOperations.exportCallList(context)

    fun deleteCallListBatch(batchId: Long, onDone: ((Boolean) -> Unit)? = null) =
        bdOperations.deleteCallListBatch(batchId, onDone)

    fun fetchDailyRetailerQueue() = bdOperations.fetchDailyRetailerQueue()

    fun setDailyRetailerStatus(
        queueId: Long,
        status: String,
        qa: List<DailyRetailerQa>? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.setDailyRetailerStatus(
        queueId = queueId,
        status = status,
        qa = qa,
        onDone = onDone,
    )

    fun saveDailyRetailerAnswers(
        queueId: Long,
        qa: List<DailyRetailerQa>,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveDailyRetailerAnswers(queueId, qa, onDone)

    fun addDailyCallQuestion(question: String, onDone: ((Boolean) -> Unit)? = null) =
        bdOperations.addDailyCallQuestion(question, onDone)

    fun deleteDailyCallQuestion(questionId: Long, onDone: ((Boolean) -> Unit)? = null) =
        bdOperations.deleteDailyCallQuestion(questionId, onDone)

    fun fetchDailyCallArchive() = bdOperations.fetchDailyCallArchive()

    fun fetchDailyCallArchiveDay(date: String) = bdOperations.fetchDailyCallArchiveDay(date)

    fun clearDailyCallArchiveDay() = bdOperations.clearDailyCallArchiveDay()

    fun fetchApproachDistributors(query: String? = null) = bdOperations.fetchApproachDistributors(query)

    /**
     * Arguments go to the delegate by position, so this list must keep the delegate's parameter
     * order. Most of them are String?, so swapping two would still compile.
     */
    fun createApproachDistributor(
        firmName: String, ownerName: String?, contactNos: String?, cityArea: String?,
        location: String?, address: String?, monthlyHt: String?,
        mainCategories: List<String>, customerType: String?, onSuccess: () -> Unit = {},
    ) = bdOperations.createApproachDistributor(
        firmName, ownerName, contactNos, cityArea, location, address, monthlyHt,
        mainCategories, customerType, onSuccess,
    )

    /**
     * Positional forwarding here too: approachId comes first, then the same order as in
     * createApproachDistributor. The order must match the delegate's parameters.
     */
    fun updateApproachDistributor(
        approachId: Long, firmName: String, ownerName: String?, contactNos: String?,
        cityArea: String?, location: String?, address: String?, monthlyHt: String?,
        mainCategories: List<String>, customerType: String?, onSuccess: () -> Unit = {},
    ) = bdOperations.updateApproachDistributor(
        approachId, firmName, ownerName, contactNos, cityArea, location, address,
        monthlyHt, mainCategories, customerType, onSuccess,
    )

    fun deleteApproachDistributor(approachId: Long, onSuccess: () -> Unit = {}) =
        bdOperations.deleteApproachDistributor(approachId, onSuccess)

    fun confirmApproachDistributor(approachId: Long, onSuccess: () -> Unit = {}) =
        bdOperations.confirmApproachDistributor(approachId, onSuccess)

    fun addApproachDistributorNote(approachId: Long, text: String, onSuccess: () -> Unit = {}) =
        bdOperations.addApproachDistributorNote(approachId, text, onSuccess)

    fun clearApproachError() = bdOperations.clearApproachError()

    /**
     * These properties are getters with no backing field. Each read returns the flow team exposes
     * at that moment, and nothing is cached here.
     */
    val dutyStatus: StateFlow<TeamDutyStatus?>
        get() = team.dutyStatus

    val isDutyLoading: StateFlow<Boolean>
        get() = team.isDutyLoading

    val isDutyActionLoading: StateFlow<Boolean>
        get() = team.isDutyActionLoading

    val dutyError: StateFlow<String?>
        get() = team.dutyError

    val teamLiveMembers: StateFlow<List<TeamLiveMember>>
        get() = team.liveMembers

    val isTeamLiveLoading: StateFlow<Boolean>
        get() = team.isLiveLoading

    val teamLiveError: StateFlow<String?>
        get() = team.liveError

    val teamLiveAvailable: StateFlow<Boolean>
        get() = team.liveAvailable

    val billingProducts: StateFlow<List<BillingProduct>>
        get() = team.billingProducts

    val billingEnabled: StateFlow<Boolean>
        get() = team.billingEnabled

    val billingMode: StateFlow<String>
        get() = team.billingMode

    val billingConfig: StateFlow<BillingConfigStatus?>
        get() = team.billingConfig

    val isBillingLoading: StateFlow<Boolean>
        get() = team.isBillingLoading

    val billingError: StateFlow<String?>
        get() = team.billingError

    fun fetchTeamDutyStatus() = team.fetchDutyStatus()

    /**
     * Kotlin evaluates a default argument on each call, so every call without a body gets a new
     * TeamDutyLocationRequest().
     */
    fun startTeamDuty(body: TeamDutyLocationRequest = TeamDutyLocationRequest()) =
        team.startDuty(body)

    fun endTeamDuty(body: TeamDutyLocationRequest = TeamDutyLocationRequest()) =
        team.endDuty(body)

    fun fetchTeamLive() = team.fetchTeamLive()

    fun fetchBilling() = team.fetchBilling()

    fun fetchAskNexoraTroubleshoot() = cloud.fetchAskNexoraTroubleshoot()

    fun deleteAskNexoraTroubleshoot(id: Long) = cloud.deleteAskNexoraTroubleshoot(id)

    fun exportAskNexoraTroubleshoot() = cloud.exportAskNexoraTroubleshoot()

    fun clearAskNexoraTroubleshootExport() = cloud.clearAskNexoraTroubleshootExport()

    fun clearMailSyncOauthUrl() = cloud.clearMailSyncOauthUrl()

    fun fetchMailSyncStatus() = cloud.fetchMailSyncStatus()

    fun connectMailSync() = cloud.connectMailSync()

    fun disconnectMailSync() = cloud.disconnectMailSync()

    /**
     * resetHistory is false unless the caller asks for it.
     */
    fun pollMailSyncNow(resetHistory: Boolean = false) = cloud.pollMailSyncNow(resetHistory)

    fun fetchMailSyncLog() = cloud.fetchMailSyncLog()

    fun fetchMailSyncPending() = cloud.fetchMailSyncPending()

    fun fetchMailSyncPickerDistributors() = cloud.fetchMailSyncPickerDistributors()

    fun confirmMailSyncPending(id: Long, distributorId: Long) =
        cloud.confirmMailSyncPending(id, distributorId)

    fun rejectMailSyncPending(id: Long) = cloud.rejectMailSyncPending(id)

    fun clearGdriveOauthUrl() = cloud.clearGdriveOauthUrl()

    fun fetchGoogleDriveStatus() = cloud.fetchGoogleDriveStatus()

    fun onReturnedFromGoogleDrive() = cloud.onReturnedFromGoogleDrive()

    fun connectGoogleDrive() = cloud.connectGoogleDrive()

    fun disconnectGoogleDrive() = cloud.disconnectGoogleDrive()

    /**
     * showOverlay defaults to false, so a plain refresh passes false to the delegate.
     */
    fun fetchGdriveFiles(showOverlay: Boolean = false) = cloud.fetchGdriveFiles(showOverlay)

    fun ensureGdriveFilesLoaded() = cloud.ensureGdriveFilesLoaded()

    fun syncGdriveFiles() = cloud.syncGdriveFiles()

    fun previewGdriveFile(context: Context, file: StorageIndexedFile) = cloud.previewGdriveFile(context, file)

    /**
     * The preview's PDF file is deleted only when deletePdfFile is true. By default it is left in
     * place.
     */
    fun clearGdrivePreview(deletePdfFile: Boolean = false) = cloud.clearGdrivePreview(deletePdfFile)

    fun downloadGdriveFile(context: Context, file: StorageIndexedFile) = cloud.downloadGdriveFile(context, file)

    fun openGdriveFileExternally(context: Context, file: StorageIndexedFile) = cloud.openGdriveFileExternally(context, file)

    fun uploadGdriveCatalogue(context: Context, uri: Uri) = cloud.uploadGdriveCatalogue(context, uri)

    /**
     * The suspend wrappers from here down must be called from a coroutine. They finish only when
     * the delegate's call finishes.
     */
    suspend fun resolvedBootVolumePercent(): Int = session.resolvedBootVolumePercent()

    suspend fun scanVisitingCard(bytes: ByteArray): VisitingCardFields? =
        bdOperations.scanVisitingCard(bytes)

    suspend fun fetchHopPartyDocument(partyTxnId: Long) = hop.fetchHopPartyDocument(partyTxnId)
    suspend fun createHopDocument(request: HopCreateDocumentRequest) =
        hop.createHopDocument(request)
    suspend fun updateHopDocument(partyTxnId: Long, request: HopCreateDocumentRequest) =
        hop.updateHopDocument(partyTxnId, request)
    /**
     * This uses a block body, so it returns Unit and drops whatever hop.deleteHopPartyDocument
     * yields. The other Hop wrappers use expression bodies and pass the delegate's result through.
     * revision stays null unless the caller supplies one.
     */
    suspend fun deleteHopPartyDocument(partyTxnId: Long, revision: Long? = null) {
        hop.deleteHopPartyDocument(partyTxnId, revision)
    }
    /**
     * Either id may be null. Both are passed through unchanged, so hop decides which one is used.
     */
    suspend fun downloadHopDocPdfBytes(partyTxnId: Long?, sourceTxnId: Long?) =
        hop.downloadHopDocPdfBytes(partyTxnId, sourceTxnId)
    suspend fun fetchHopNextDocNumber(txnType: Int, txnDate: String) =
        hop.fetchHopNextDocNumber(txnType, txnDate)
    suspend fun saveHopFirmProfile(profile: HopFirmProfile) = hop.saveHopFirmProfile(profile)

    /**
     * The NexoraAuthCoordinator members all forward to session, so this class keeps no token or
     * auth state of its own.
     */
    override fun storeAuthTokens(accessToken: String, refreshToken: String) =
        session.storeAuthTokens(accessToken, refreshToken)

    override fun getValidAccessToken(): String? = session.getValidAccessToken()

    override fun clearAuthState(clearStoredTokens: Boolean) = session.clearAuthState(clearStoredTokens)

    /**
     * The Boolean is passed back exactly as session returns it. This class adds no fallback when
     * the restore is reported as failed.
     */
    override fun restoreBackupAuthForAutoDownload(context: Context): Boolean =
        session.restoreBackupAuthForAutoDownload(context)

    override fun clearAutoDownloadBackupAuth(context: Context) =
        session.clearAutoDownloadBackupAuth(context)
}
