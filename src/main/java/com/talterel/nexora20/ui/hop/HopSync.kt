package com.talterel.nexora20.ui.hop

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.talterel.nexora20.data.api.HopFirm
import com.talterel.nexora20.ui.update.ActiveUi

/**
 * Watches the server's change feed. A sweep that finds changes made elsewhere
 * only bumps [tick] and raises [pending]; data is never pulled here.
 */
object HopSync {

    /** Bumped when a sweep finds a change made elsewhere; screens may fetch again. */
    val tick: MutableIntState = mutableIntStateOf(0)

    /** Something new waits on the server; nothing was pulled yet. */
    val pending: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Bumped on every push. A counter, so a second push while one is still
     * pending changes it again.
     */
    val wake: MutableIntState = mutableIntStateOf(0)

    // Newest version known for the current scope; null = no reading taken yet,
    // so the first sweep in a scope only records the version and never raises pending.
    @Volatile private var version: Int? = null
    // The scope (area|firm) that version belongs to.
    @Volatile private var versionOf = ""
    // When our own last write started or finished; the change feed also carries
    // our own writes, so changes seen shortly after count as our own echo.
    @Volatile private var ownAt = 0L
    /**
     * State writes are posted here so Compose state only changes on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Changes seen within this many ms of our own write start or end count as our own echo.
     */
    private const val OWN_GAP_MS = 4_000L

    /** The current scope: active UI area (default "business") and the current firm. */
    private val here get() = "${ActiveUi.current.ifBlank { "business" }}|${HopFirm.current}"

    /** A push arrived; only bumps [wake] on the main thread. */
    fun onPush(v: String) {
        // The payload is ignored.
        main.post { wake.intValue += 1 }
    }

    /** Marks the start of one of our own writes. Paired with [ownWriteDone]. */
    fun ownWriteStart() {
        // Set at the start too, so a sweep running during a slow write is also muted.
        ownAt = SystemClock.elapsedRealtime()
    }

    /**
     * Marks the end of one of our own writes and adopts the version it returned,
     * so our own change is not reported as a change from elsewhere.
     */
    fun ownWriteDone(v: Int?) {
        ownAt = SystemClock.elapsedRealtime()
        // Only adopt the version if it belongs to the scope we are still in.
        if (v != null && versionOf == here) version = v
    }

    /**
     * One sweep of the change feed. Switching scope resets the known version and
     * clears [pending], so the first sweep of a scope only records its version.
     */
    suspend fun check(token: String) {
        // Failures are swallowed; the version stays, so the next sweep retries from the same
        // point.
        runCatching {
            val harbor = here
            if (harbor != versionOf) {
                version = null
                versionOf = harbor
                main.post { pending.value = false }
            }
            val since = version
            val q = if (since != null) "?since=$since" else ""
            val body = HopJsonApi.get(token, "/api/v1/hop/sync/changes$q").asJsonObject
            if (here != harbor) return // the scope changed mid-sweep: this reading belongs to the old one
            val nextVersion = body.get("version")?.takeUnless { it.isJsonNull }?.asInt
            val areas = body.getAsJsonArray("areas")?.size() ?: 0
            // E.g. write done at 10_000 ms, sweep at 13_500 ms: 3_500 < 4_000, so muted.
            val ownRecent = SystemClock.elapsedRealtime() - ownAt < OWN_GAP_MS
            // Adopted even when muted, so our own change is not reported by the next sweep.
            if (nextVersion != null) version = nextVersion
            // A missing areas array counts as no change.
            if (since != null && areas > 0 && !ownRecent) changed()
        }
    }

    private fun changed() {
        main.post {
            tick.intValue += 1
            pending.value = true
        }
    }
}
