package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.UserProfileData
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BdOperationsViewModel(
    private val deps: NexoraViewModelDeps,
) {
    private var partiesFetchJob: Job? = null

    private var partySyncCheckJob: Job? = null

    private val _createPartyError = MutableStateFlow<String?>(null)

    private val _dsrExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)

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

    private val profileSessionMutex = Mutex()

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

}
