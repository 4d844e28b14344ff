package com.talterel.nexora20.ui.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopGstinLookup
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.data.model.HopPartyDupMatch
import com.talterel.nexora20.data.model.HopPartySaveRequest
import com.talterel.nexora20.data.model.HopPartySaveResult
import com.talterel.nexora20.ui.hop.ClaudeNotes
import com.talterel.nexora20.ui.viewmodels.core.NexoraAuthCoordinator
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps

// Facade that forwards Google Drive, mail sync, session, Hop and customer state
// and commands to the owning view models.
class AuthViewModel(
    application: Application
) : ViewModel(), NexoraAuthCoordinator {

    /**
     * Declared first because Kotlin runs property initializers in declaration order. The child
     * view models below read it while they are being built, so moving it lower would hand them an
     * uninitialized value.
     */
    internal val deps = NexoraViewModelDeps(application)

    /**
     * Each child receives this object as its NexoraAuthCoordinator before construction finishes.
     * While session is built, hop and cloud are still unset, so a child constructor must not reach
     * them through the coordinator.
     */
    private val session = AuthSessionViewModel(deps, this)
    private val hop = HopViewModel(deps, this)
    private val cloud = CloudSettingsViewModel(deps, this)

    /**
     * Custom getters with no backing field, so every read goes to cloud's current value instead of
     * one captured at construction.
     */
    val gdriveBackupError get() = cloud.gdriveBackupError
    val gdriveFolderUrl get() = cloud.gdriveFolderUrl
    val gdriveAccountEmail get() = cloud.gdriveAccountEmail
    val isGdriveLoading get() = cloud.isGdriveLoading
    val gdriveFiles get() = cloud.gdriveFiles
    val isGdriveFilesLoading get() = cloud.isGdriveFilesLoading
    val isGdriveSyncing get() = cloud.isGdriveSyncing
    val gdriveFilesError get() = cloud.gdriveFilesError
    val gdriveDownloadingFileId get() = cloud.gdriveDownloadingFileId
    val gdrivePreviewingFileId get() = cloud.gdrivePreviewingFileId
    val isGdriveUploading get() = cloud.isGdriveUploading
    val gdriveOpeningFileId get() = cloud.gdriveOpeningFileId
    val gdrivePreviewPdfFile get() = cloud.gdrivePreviewPdfFile
    val gdrivePreviewPdfTitle get() = cloud.gdrivePreviewPdfTitle
    val gdriveSpreadsheetPreview get() = cloud.gdriveSpreadsheetPreview
    val gdriveSpreadsheetPreviewError get() = cloud.gdriveSpreadsheetPreviewError
    val gdriveSpreadsheetPreviewLoading get() = cloud.gdriveSpreadsheetPreviewLoading
    val gdriveOauthUrl get() = cloud.gdriveOauthUrl
    val mailSyncConnected get() = cloud.mailSyncConnected
    val mailSyncStatusText get() = cloud.mailSyncStatusText
    val isMailSyncLoading get() = cloud.isMailSyncLoading
    val mailSyncOauthUrl get() = cloud.mailSyncOauthUrl
    val mailSyncLastResult get() = cloud.mailSyncLastResult
    val mailSyncImportedItems get() = cloud.mailSyncImportedItems
    val mailSyncDebugItems get() = cloud.mailSyncDebugItems
    val mailSyncLogItems get() = cloud.mailSyncLogItems
    val mailSyncPendingItems get() = cloud.mailSyncPendingItems
    val mailSyncPickerDistributors get() = cloud.mailSyncPickerDistributors

    /**
     * These come from the shared deps rather than one child, so session, hop and cloud all see the
     * same expiry, wake and snackbar state.
     */
    val sessionExpired get() = deps.sessionExpired
    val serverWaking get() = deps.serverWaking
    val serverWakeHint get() = deps.serverWakeHint
    val serverWakeElapsedSec get() = deps.serverWakeElapsedSec
    val snackbarMessage get() = deps.snackbarMessage
    val offlineNotice get() = deps.offlineNotice

    fun consumeSessionExpired() = deps.consumeSessionExpired()
    fun dismissServerWake() = deps.dismissServerWake()
    fun showSnackbar(message: String) = deps.showSnackbar(message)
    fun clearSnackbar() = deps.clearSnackbar()

    /**
     * No backing field here. Both get and set go to session, which holds the only copy of this
     * navigation state.
     */
    var bdCurrentView: String
        get() = session.bdCurrentView
        set(v) { session.bdCurrentView = v }

    var bdDistributorZoneSection: String?
        get() = session.bdDistributorZoneSection
        set(v) { session.bdDistributorZoneSection = v }

    var bdSettingsSection: String?
        get() = session.bdSettingsSection
        set(v) { session.bdSettingsSection = v }

    var bdOrderDeskTab: Int
        get() = session.bdOrderDeskTab
        set(v) { session.bdOrderDeskTab = v }

    var bdTodoReturnView: String?
        get() = session.bdTodoReturnView
        set(v) { session.bdTodoReturnView = v }

    var hopCurrentView: String
        get() = session.hopCurrentView
        set(v) { session.hopCurrentView = v }

    var founderActiveShell: com.talterel.nexora20.data.model.NexoraShell?
        get() = session.founderActiveShell
        set(v) { session.founderActiveShell = v }

    fun markReminderSetupDone() = session.markReminderSetupDone()

    fun saveBdDrawerOrder(order: List<String>) = session.saveBdDrawerOrder(order)

    fun resetBdDrawerOrder() = session.resetBdDrawerOrder()

    fun saveQuickHandleYFraction(fraction: Float) = session.saveQuickHandleYFraction(fraction)

    fun shellThemeFlow(shell: com.talterel.nexora20.data.model.NexoraShell) =
        session.shellThemeFlow(shell)

    fun updateShellTheme(
        shell: com.talterel.nexora20.data.model.NexoraShell,
        theme: String
    ) = session.updateShellTheme(shell, theme)

    fun shellCompanyNameFlow(shell: com.talterel.nexora20.data.model.NexoraShell) =
        session.shellCompanyNameFlow(shell)

    fun shellCompanyGstFlow(shell: com.talterel.nexora20.data.model.NexoraShell) =
        session.shellCompanyGstFlow(shell)

    fun updateShellCompany(
        shell: com.talterel.nexora20.data.model.NexoraShell,
        companyName: String,
        gstNumber: String?
    ) = session.updateShellCompany(shell, companyName, gstNumber)

    fun saveLastActiveShell(shell: com.talterel.nexora20.data.model.NexoraShell?) =
        session.saveLastActiveShell(shell)

    fun setBootVolumePercent(percent: Int) = session.setBootVolumePercent(percent)
    fun setInterfaceLanguage(code: String) = session.setInterfaceLanguage(code)
    fun setHelpLanguage(code: String) = session.setHelpLanguage(code)

    fun warmBootPreload() = session.warmBootPreload()

    fun login(username: String, password: String) = session.login(username, password)

    /**
     * Arguments are passed by position. session.signUp must keep this exact order, because
     * swapping two String parameters there would still compile and silently mix up the fields.
     */
    fun signUp(
        companyName: String,
        fullName: String,
        phone: String,
        username: String,
        password: String,
        email: String?,
        category: String,
        secretQuestion: String? = null,
        secretAnswer: String? = null,
        inviteCode: String? = null,
        emailCode: String? = null
    ) = session.signUp(
        companyName,
        fullName,
        phone,
        username,
        password,
        email,
        category,
        secretQuestion,
        secretAnswer,
        inviteCode,
        emailCode
    )

    fun setWorkspaceUsersSearch(query: String) = session.setWorkspaceUsersSearch(query)
    fun setWorkspaceUsersRoleFilter(role: String?) = session.setWorkspaceUsersRoleFilter(role)
    /**
     * reset defaults to true, so a bare call starts over rather than appending.
     * loadMoreWorkspaceUsers covers the appending case.
     */
    fun fetchWorkspaceUsers(reset: Boolean = true) = session.fetchWorkspaceUsers(reset)
    fun loadMoreWorkspaceUsers() = session.loadMoreWorkspaceUsers()
    fun updateWorkspaceUserRole(userId: Long, role: String) =
        session.updateWorkspaceUserRole(userId, role)

    fun resetForgotPasswordState() = session.resetForgotPasswordState()
    fun forgotPassword(username: String, secretAnswer: String, newPassword: String) =
        session.forgotPassword(username, secretAnswer, newPassword)

    fun requestPasswordResetEmail(username: String, onDone: (Boolean, String) -> Unit) =
        session.requestPasswordResetEmail(username, onDone)

    fun resetPasswordWithEmailCode(username: String, code: String, newPassword: String) =
        session.resetPasswordWithEmailCode(username, code, newPassword)

    fun loadSecretQuestionHint(username: String, onResult: (String?) -> Unit) =
        session.loadSecretQuestionHint(username, onResult)

    fun refreshRecoveryPinStatus() = session.refreshRecoveryPinStatus()

    fun loadSecretQuestions() = session.loadSecretQuestions()

    fun setSecretQuestion(question: String, answer: String) =
        session.setSecretQuestion(question, answer)

    fun setRecoveryPin(pin: String) = session.setRecoveryPin(pin)

    fun resetDeleteAccountState() = session.resetDeleteAccountState()
    fun deleteMyAccount(password: String, onSuccess: () -> Unit) =
        session.deleteMyAccount(password, onSuccess)

    /**
     * The founder flag is cleared before the session logout runs. Observers of ClaudeNotes see
     * false even if session.logout fails or triggers navigation first.
     */
    fun logout() {
        ClaudeNotes.founder.value = false
        session.logout()
    }
    /**
     * Reads straight from the token manager in deps, bypassing session.
     */
    fun peekAccessToken(): String? = deps.tokenManager.peekAccessToken()
    fun bypassLogin() = session.bypassLogin()
    fun updateTheme(theme: String) = session.updateTheme(theme)

    /**
     * showWakeUi defaults to true, so callers get the server-wake UI unless they pass false for
     * background loads.
     */
    fun fetchHoPSnapshot(providedToken: String? = null, showWakeUi: Boolean = true) =
        hop.fetchHoPSnapshot(providedToken, showWakeUi)

    fun preloadHopDashboard(showWakeUi: Boolean = true) =
        hop.preloadHopDashboard(showWakeUi)

    fun clearVyaparImportApplyResult() = hop.clearVyaparImportApplyResult()
    fun clearVyaparImportState() = hop.clearVyaparImportState()
    fun setVyaparImportFile(bytes: ByteArray, filename: String) =
        hop.setVyaparImportFile(bytes, filename)
    fun previewVyaparImport() = hop.previewVyaparImport()
    fun applyVyaparImport() = hop.applyVyaparImport()

    fun setGlobalSearchQuery(query: String) = hop.setGlobalSearchQuery(query)
    fun clearGlobalSearch() = hop.clearGlobalSearch()
    fun clearAskNexora() = hop.clearAskNexora()
    fun askNexora(rawQuery: String, viaVoice: Boolean = false) =
        hop.askNexora(rawQuery, viaVoice)
    fun clearSelectedArticle() = hop.clearSelectedArticle()
    fun openArticleById(articleId: Long) = hop.openArticleById(articleId)
    fun openOrderDetail(trackingId: Long) = hop.openOrderDetail(trackingId)
    fun clearOrderDetail() = hop.clearOrderDetail()
    /**
     * Forwarded by position. Four of these parameters are nullable Strings, so the order in
     * hop.openCiDistributorOverview must stay matched.
     */
    fun openCiDistributorOverview(
        distributorName: String,
        trackingIds: List<Long>,
        focusInvoiceNo: String? = null,
        seasonLabel: String? = null,
        categoryLabel: String? = null
    ) = hop.openCiDistributorOverview(
        distributorName,
        trackingIds,
        focusInvoiceNo,
        seasonLabel,
        categoryLabel
    )
    fun clearCiDistributorOverview() = hop.clearCiDistributorOverview()
    fun uploadCommercialInvoices(files: List<Pair<ByteArray, String>>) =
        hop.uploadCommercialInvoices(files)

    fun fetchCustomers(showWakeUi: Boolean = true) = hop.fetchCustomers(showWakeUi)
    fun selectCustomer(customer: Customer) = hop.selectCustomer(customer)
    fun clearSelectedCustomer() = hop.clearSelectedCustomer()
    fun openDocPreview(partyTxnId: Long? = null, sourceTxnId: Long? = null) =
        hop.openDocPreview(partyTxnId, sourceTxnId)
    fun clearDocPreview() = hop.clearDocPreview()
    /**
     * forceSave defaults to false. onResult stays last so callers can pass it as a trailing
     * lambda.
     */
    fun saveHopParty(
        kind: String,
        partyId: Long?,
        body: HopPartySaveRequest,
        forceSave: Boolean = false,
        onResult: (HopPartySaveResult) -> Unit
    ) = hop.saveHopParty(kind, partyId, body, forceSave, onResult)
    fun deleteHopParty(kind: String, partyId: Long, onDone: (Boolean, String?) -> Unit) =
        hop.deleteHopParty(kind, partyId, onDone)
    fun lookupHopGstin(gstin: String, onResult: (HopGstinLookup?, String?) -> Unit) =
        hop.lookupHopGstin(gstin, onResult)
    fun lookupMastersGstin(gstin: String, onResult: (HopGstinLookup?, String?) -> Unit) =
        hop.lookupMastersGstin(gstin, onResult)
    /**
     * Forwarded by position, with two nullable Strings and a nullable Long in a row. Reordering
     * the target's parameters would swap values without a compile error.
     */
    fun checkHopPartyDuplicates(
        company: String,
        mobile: String?,
        gstNo: String?,
        excludeId: Long?,
        excludeKind: String?,
        onMatches: (List<HopPartyDupMatch>) -> Unit
    ) = hop.checkHopPartyDuplicates(company, mobile, gstNo, excludeId, excludeKind, onMatches)

    fun fetchInvoices(showWakeUi: Boolean = true) = hop.fetchInvoices(showWakeUi)
    fun fetchOrders(showWakeUi: Boolean = true) = hop.fetchOrders(showWakeUi)
    fun fetchHopLedger(kind: HopLedgerKind, showWakeUi: Boolean = true) =
        hop.fetchHopLedger(kind, showWakeUi)
    /**
     * Unlike the other fetches, this one defaults showWakeUi to false, so it runs without the
     * server-wake UI unless a caller asks for it.
     */
    fun fetchHopFirmProfile(showWakeUi: Boolean = false) = hop.fetchHopFirmProfile(showWakeUi)

}
