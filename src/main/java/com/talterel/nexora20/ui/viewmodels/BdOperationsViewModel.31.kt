package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Party master sync check and the retry backoff that follows a failed sync.
class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    private val _retailers = MutableStateFlow<List<DistributorParty>>(emptyList())
    private var lastPartySyncCheckMs: Long = 0L
    private var partySyncCheckJob: Job? = null
    private var lastKnownPartyFingerprint: String? = null
    private var pendingPartyFingerprint: String? = null
    private var pendingRemoteDistCount: Int? = null
    private var pendingRemoteRetailCount: Int? = null
    private var partySyncFailStreak: Int = 0
    private var partySyncBackoffUntilMs: Long = 0L

    private var partiesLoadedOnce: Boolean = false
    private var partiesFetchJob: Job? = null
    private var lastPartyCacheSyncedAtMs: Long = 0L

    /** Compare server fingerprint; pull Party Master only when it differs from disk/memory. Debounced. */
    fun syncPartyMasterIfNeeded(forceCheck: Boolean) {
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
                if (!forceCheck && now - lastPartySyncCheckMs < 45_000L) return@launch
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

                if (!deps.isOnline()) {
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
        val waitMs = (5_000L * (1L shl (partySyncFailStreak - 1))).coerceAtMost(120_000L)
        partySyncBackoffUntilMs = System.currentTimeMillis() + waitMs
        Log.w("AuthViewModel", "Party sync backoff ${waitMs}ms (streak=$partySyncFailStreak)")
    }
}
