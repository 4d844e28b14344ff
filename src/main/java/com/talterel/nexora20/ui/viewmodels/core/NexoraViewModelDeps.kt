package com.talterel.nexora20.ui.viewmodels.core

import com.google.gson.JsonParser
import retrofit2.Response
import android.content.Context
import com.google.gson.Gson
import com.talterel.nexora20.data.local.GDriveFileCache
import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.local.PartyMasterCache
import com.talterel.nexora20.data.local.TokenManager
import com.talterel.nexora20.data.model.ApiError
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.viewmodels.AuthSessionViewModel
import com.talterel.nexora20.ui.viewmodels.BdOperationsViewModel
import com.talterel.nexora20.ui.viewmodels.CloudSettingsViewModel
import com.talterel.nexora20.ui.viewmodels.HopViewModel
import com.talterel.nexora20.ui.viewmodels.OrderDeskViewModel
import com.talterel.nexora20.util.DeviceNetwork
import com.talterel.nexora20.util.withColdStartRetry
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Shared dependencies, flags and API helpers for the feature ViewModels.
 */
class NexoraViewModelDeps(
    val repository: AuthRepository,
    val tokenManager: TokenManager,
    val partyMasterCache: PartyMasterCache,
    val gdriveFileCache: GDriveFileCache,
    val offlineCache: OfflineSnapshotCache,
    val appContext: Context,
    val scope: CoroutineScope,
) {
    // ── Auth / logout ──
    var coordinator: NexoraAuthCoordinator? = null
    var session: AuthSessionViewModel? = null
    val authEpoch = AtomicInteger(0)
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired

    // Feature ViewModel references (assigned after construction)
    var orderDesk: OrderDeskViewModel? = null
    var hop: HopViewModel? = null
    var bd: BdOperationsViewModel? = null
    var cloud: CloudSettingsViewModel? = null

    /** Yields once before running [block] on [scope]. */
    fun launchAfterReady(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = {
            yield()
            block()
        })

    fun markSessionExpired(detail: String? = null) {
        // Fires once until consumeSessionExpired resets it, so parallel failures give one snackbar
        // and one logout request.
        if (_sessionExpired.value) return
        _sessionExpired.value = true
        showSnackbar(detail?.takeIf { it.isNotBlank() } ?: "Session expired — please sign in again")
        coordinator?.requestLogout()
    }

    fun consumeSessionExpired() {
        _sessionExpired.value = false
    }

    /**
     * Only 401 can mean a dead session, and a 401 with an empty body counts as dead. Any body
     * containing "expired" also matches.
     */
    fun isSessionDead(code: Int, errorBody: String?): Boolean = when (code) {
        401 -> {
            val body = errorBody.orEmpty()
            body.contains("SESSION_REVOKED", ignoreCase = true)
                || body.contains("INVALID_TOKEN", ignoreCase = true)
                || body.contains("Session timeout", ignoreCase = true)
                || body.contains("expired", ignoreCase = true)
                || body.isBlank()
        }
        else -> false
    }

    fun authFailureMessage(code: Int, errorBody: String?): String = when {
        // Checked before isSessionDead, because SESSION_REVOKED also satisfies it and needs its
        // own message.
        code == 401 && errorBody.orEmpty().contains("SESSION_REVOKED", ignoreCase = true) ->
            "Signed out — this account was opened on another device"
        isSessionDead(code, errorBody) -> "Session expired — please sign in again"
        else -> plainHttpError(null, code, errorBody)
    }

    fun parseHttpErrorMessage(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return null
        return try {
            // A non-object JSON root throws here and falls back to the raw-text branch, while JSON
            // lacking "error" returns null.
            val root = JsonParser.parseString(text).asJsonObject
            val errEl = root.get("error") ?: return null
            when {
                errEl.isJsonPrimitive -> errEl.asString.takeIf { it.isNotBlank() }
                errEl.isJsonObject -> errEl.asJsonObject.get("message")
                    ?.asString?.takeIf { it.isNotBlank() }
                else -> null
            }
        } catch (_: Exception) {
            // Non-JSON bodies are shown as their first 180 characters unless they look like an
            // HTML page.
            text.take(180).takeUnless { it.contains("<html", ignoreCase = true) }
        }
    }

    fun parseApiError(raw: String?): ApiError? {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return null
        return try {
            val root = JsonParser.parseString(text).asJsonObject
            val errEl = root.get("error") ?: return null
            // Only the object form of "error" maps to ApiError; a plain string gives null.
            if (!errEl.isJsonObject) return null
            Gson().fromJson(errEl, ApiError::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun friendlyHttpError(label: String, code: Int, errorBody: String?): String =
        if (isSessionDead(code, errorBody)) authFailureMessage(code, errorBody)
        else plainHttpError("$label failed", code, errorBody)

    // ── Cold-start wake overlay (depth-counted so parallel loads never stick) ──
    private val wakeDepth = AtomicInteger(0)
    private val wakeGeneration = AtomicInteger(0)
    private val _serverWaking = MutableStateFlow(false)
    val serverWaking: StateFlow<Boolean> = _serverWaking

    private val _serverWakeHint = MutableStateFlow<String?>(null)
    val serverWakeHint: StateFlow<String?> = _serverWakeHint

    /** Counts seconds since this wake session began (not server's cold-start timer). */
    private val _serverWakeElapsedSec = MutableStateFlow(0L)
    val serverWakeElapsedSec: StateFlow<Long> = _serverWakeElapsedSec

    private var wakeEndJob: Job? = null
    private var wakeTickerJob: Job? = null
    private var wakeSessionStartedAtMs: Long = 0L

    private val _offlineNotice = MutableStateFlow<String?>(null)
    val offlineNotice: StateFlow<String?> = _offlineNotice

    // ── Global Snackbar ──
    private val _snackbarMessage = MutableStateFlow<String?>(null)
    val snackbarMessage: StateFlow<String?> = _snackbarMessage

    fun showSnackbar(message: String) { _snackbarMessage.value = message }
    fun clearSnackbar() { _snackbarMessage.value = null }

    private fun syncWakeElapsedFromSession() {
        val started = wakeSessionStartedAtMs
        // Zero means no wake session, so the displayed value is left as is.
        if (started <= 0L) return
        _serverWakeElapsedSec.value =
            ((System.currentTimeMillis() - started) / 1000L).coerceAtLeast(0L)
    }

    /** Ticks elapsed-from-session on the UI clock so "Connecting… 5s → 6s" updates every second. */
    private fun startWakeTicker() {
        // A running ticker is kept; a finished or cancelled one is replaced.
        if (wakeTickerJob?.isActive == true) return
        wakeTickerJob?.cancel()
        wakeTickerJob = scope.launch {
            while (true) {
                syncWakeElapsedFromSession()
                delay(1_000)
            }
        }
    }

    private fun stopWakeTicker() {
        wakeTickerJob?.cancel()
        wakeTickerJob = null
    }

    fun clearWakeUi() {
        wakeEndJob?.cancel()
        wakeEndJob = null
        stopWakeTicker()
        wakeSessionStartedAtMs = 0L
        wakeGeneration.incrementAndGet()
        wakeDepth.set(0)
        _serverWaking.value = false
        _serverWakeHint.value = null
        _serverWakeElapsedSec.value = 0L
    }

    /** Individual API call waking the server → show overlay. */
    private fun enterServerWake(elapsedSec: Long, attempt: Int) {
        wakeEndJob?.cancel()
        wakeEndJob = null
        // Read before incrementing, so a second parallel call keeps the first session's start time
        // and elapsed counter.
        val alreadyShowing = _serverWaking.value && wakeSessionStartedAtMs > 0L
        wakeDepth.incrementAndGet()
        if (!alreadyShowing) {
            // Backdates the start so the counter opens at the retry's elapsed time, e.g.
            // elapsedSec 8 sets start to now − 8000 ms and shows 8s at once.
            wakeSessionStartedAtMs = System.currentTimeMillis() - elapsedSec.coerceAtLeast(0L) * 1_000L
            _serverWaking.value = true
            startWakeTicker()
        }
        syncWakeElapsedFromSession()
        _serverWakeHint.value = wakeHintText(attempt)
    }

    private fun leaveServerWake() {
        // Other calls are still waking, so the overlay stays up.
        if (wakeDepth.decrementAndGet() > 0) return
        // Clamps any negative count back to zero.
        wakeDepth.set(0)
        wakeEndJob?.cancel()
        // A 700 ms grace period keeps the overlay from flickering when a following call starts
        // waking; enterServerWake cancels this job.
        wakeEndJob = scope.launch {
            delay(700)
            if (wakeDepth.get() == 0) clearWakeUi()
        }
    }

    private fun refreshWakeHint(elapsedSec: Long, attempt: Int) {
        // Only updates an overlay that is already showing; it never opens one.
        if (_serverWaking.value) {
            if (wakeSessionStartedAtMs <= 0L) {
                wakeSessionStartedAtMs =
                    System.currentTimeMillis() - elapsedSec.coerceAtLeast(0L) * 1_000L
            }
            syncWakeElapsedFromSession()
            _serverWakeHint.value = wakeHintText(attempt)
        }
    }

    private fun wakeHintText(attempt: Int): String =
        if (attempt <= 1) "Connecting — usually under 45 seconds"
        else "Still connecting (try $attempt)…"

    val isOnline: Boolean get() = DeviceNetwork.isOnline(appContext)

    /** User id from the live session, else from the stored session; null when unknown. */
    suspend fun snapshotUserId(): Long? =
        session?.userSession?.value?.userId?.takeIf { it > 0L }
            ?: tokenManager.userSession.first()?.userId?.takeIf { it > 0L }

    fun refreshOfflineNotice(hasCachedData: Boolean = true) {
        _offlineNotice.value = when {
            // Assumes cached data by default; callers pass false when the screen has no saved
            // copy.
            !isOnline && hasCachedData ->
                "No network — showing last saved data. New saves need internet."
            !isOnline ->
                "No network — this screen has no saved copy yet. Open it once on Wi‑Fi."
            else -> null
        }
    }

    fun clearOfflineNoticeIfOnline() {
        if (isOnline) _offlineNotice.value = null
    }

    // ── API with 45s cold-start retry ──
    suspend fun <T> apiWithWakeRetry(
        showOverlay: Boolean = true,
        block: suspend () -> Response<T>,
    ): Response<T> {
        // Offline, block runs once with no cold-start retry, and any IOException becomes
        // UnknownHostException carrying the offline message.
        if (!isOnline) {
            refreshOfflineNotice(hasCachedData = true)
            return try {
                block()
            } catch (e: IOException) {
                throw UnknownHostException(
                    "No network — this screen has no saved copy yet. Open it once with internet."
                )
            }
        }
        val epoch = authEpoch.get()
        // Makes each call enter the wake depth at most once and leave only if it entered, so
        // wakeDepth stays balanced across retries.
        val entered = AtomicBoolean(false)
        val enteredGen = AtomicInteger(0)
        // Captured so that a logout bumping authEpoch mid-retry stops this call from touching the
        // overlay and aborts later attempts with CancellationException.
        return withColdStartRetry(
            maxMs = 45_000,
            overlayDelayMs = if (showOverlay) 8_000 else null,
            onWake = { elapsedSec, attempt ->
                if (authEpoch.get() != epoch) return@withColdStartRetry
                if (showOverlay) {
                    if (entered.compareAndSet(false, true)) {
                        enteredGen.set(wakeGeneration.get())
                        enterServerWake(elapsedSec, attempt)
                    } else {
                        refreshWakeHint(elapsedSec, attempt)
                    }
                }
            },
            onWakeEnd = {
                if (entered.getAndSet(false) && enteredGen.get() == wakeGeneration.get()) leaveServerWake()
            },
            block = {
                if (authEpoch.get() != epoch) throw CancellationException("logout")
                block()
            },
        )
    }

    fun dismissServerWake() = clearWakeUi()
}

internal fun serverErrorMessage(raw: String?): String? {
    val text = raw?.trim().orEmpty()
    // Only JSON objects are parsed. Blank, HTML or array bodies give null so the caller falls
    // back.
    if (text.isBlank() || !text.startsWith("{")) return null
    return try {
        val obj = JsonParser.parseString(text).asJsonObject
        val error = obj.get("error") ?: return null
        // Accepts {"error":"Bad qty"} or {"error":{"message":"Bad qty"}}, both giving "Bad qty".
        val message = when {
            error.isJsonPrimitive -> error.asString
            error.isJsonObject -> error.asJsonObject.get("message")?.takeIf { it.isJsonPrimitive }?.asString
            else -> null
        }?.trim()
        // Blank or HTML-bearing messages are dropped rather than shown to the user.
        message?.takeIf { it.isNotBlank() && !it.contains("<html", ignoreCase = true) }
    } catch (_: Exception) {
        null
    }
}

internal fun plainHttpReason(code: Int): String =
    when (code) {
        // 0 stands for no HTTP reply at all.
        0 -> "No answer from NEXORA — check the internet and try again."
        400, 422 -> "Please check the fields and try again."
        401 -> "You are signed out — sign in again."
        403 -> "This login is not allowed to do this."
        404 -> "This is not there any more — refresh and try again."
        409 -> "This was changed by someone else — reload and try again."
        413 -> "The file is too big — pick a smaller one."
        429 -> "Too many tries — wait a minute and try again."
        in 500..599 -> "NEXORA could not finish this. Try again in a minute."
        else -> "Something went wrong. Try again in a minute."
    }

internal fun plainHttpError(label: String?, code: Int, errorBody: String? = null): String {
    // A readable server message wins over both the label and the code text.
    serverErrorMessage(errorBody)?.let { return it }
    val fallback = plainHttpReason(code)
    // Trailing dots and colons are trimmed so "Save order:" with 409 gives "Save order. This was
    // changed by someone else — reload and try again."
    val heading = label?.trim()?.trimEnd('.', ':').orEmpty()
    return if (heading.isBlank()) fallback else "$heading. $fallback"
}

internal fun plainHttpError(label: String?, response: Response<*>): String {
    val body =
        if (!response.isSuccessful) {
            // The body is read only on failure. A read that throws gives null, not a crash.
            runCatching { response.errorBody()?.string() }.getOrNull()
        } else {
            null
        }
    return plainHttpError(label, response.code(), body)
}
