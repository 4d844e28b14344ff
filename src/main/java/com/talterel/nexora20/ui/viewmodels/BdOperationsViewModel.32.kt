package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    // === Party master pull ===
    private var lastKnownPartyFingerprint: String? = null
    private var lastPartyCacheSyncedAtMs = 0L
    /** Party Master pull already running — further pulls must not start another. */
    private var partiesFetchJob: Job? = null
    private var partiesLoadedOnce = false
    private var partySyncBackoffUntilMs = 0L
    private var partySyncFailStreak = 0
    private var pendingPartyFingerprint: String? = null
    private var pendingRemoteDistCount: Int? = null
    private var pendingRemoteRetailCount: Int? = null

    private val _isDistributorsLoading = MutableStateFlow(false)

    /** Distributors (main parties). */
    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    /** Retailers (sub parties). */
    private val _retailers = MutableStateFlow<List<DistributorParty>>(emptyList())

    /** Last error from fetching distributors; null means success or not loaded yet. */
    private val _distributorsError = MutableStateFlow<String?>(null)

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
            for (page in 0 until 40) {
                val dMasterResp = deps.repository.getMasterDistributors(token, limit = 500, offset = distOffset, updatedAfter = sinceIso)
                // A 401 stops the pull and expires the session without counting a sync failure.
                if (!dMasterResp.isSuccessful && dMasterResp.code() == 401) {
                    val err = dMasterResp.errorBody()?.string()?.take(200)
                    _distributorsError.value = deps.authFailureMessage(401, err)
                    deps.markSessionExpired()
                    _isDistributorsLoading.value = false
                    return@launch
                }
                if (dMasterResp.code() == 429) {
                    notePartySyncFailure()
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
                if (chunk.size < 500) break
                distOffset += 500
                delay(220)
                ensureActive()
            }
            var distList = distMerged.values.toList()
            // The party endpoint is a single-page fallback of 500 rows. It is used only when a
            // full pull returns no master rows.
            if (distList.isEmpty() && sinceIso == null) {
                val dPartyResp = deps.apiWithWakeRetry(false) { deps.repository.getDistributorParties(token, limit = 500) }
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
            for (page in 0 until 40) {
                val rMasterResp = deps.repository.getMasterRetailers(token, limit = 500, offset = retailOffset, updatedAfter = sinceIso)
                if (!rMasterResp.isSuccessful && rMasterResp.code() == 401) {
                    val err = rMasterResp.errorBody()?.string()?.take(200)
                    _distributorsError.value = deps.authFailureMessage(401, err)
                    deps.markSessionExpired()
                    _isDistributorsLoading.value = false
                    return@launch
                }
                if (rMasterResp.code() == 429) {
                    notePartySyncFailure()
                    error("Too many tries — wait a minute and pull to refresh.")
                }
                if (!rMasterResp.isSuccessful) error(plainHttpError("Could not load retailers", rMasterResp))
                val chunk = rMasterResp.body()?.data ?: emptyList()
                mergeInto(retailMerged, chunk)
                if (sinceIso == null) _retailers.value = retailMerged.values.toList()
                if (chunk.size < 500) break
                retailOffset += 500
                delay(220)
                ensureActive()
            }
            var retailList = retailMerged.values.toList()
            if (retailList.isEmpty() && sinceIso == null) {
                val rPartyResp = deps.apiWithWakeRetry(false) { deps.repository.getRetailerParties(token, limit = 500) }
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
}
