package com.talterel.nexora20

import android.content.Context

import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.local.GDriveFileCache
import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.local.PartyMasterCache
import com.talterel.nexora20.data.local.TokenManager

/** Lazily created, process-wide singletons for the app's persistence helpers. */
object NexoraAppGraph {
    /**
     * Volatile lets the unlocked fast path see an instance published inside the lock.
     */
    @Volatile
    private var tokenManager: TokenManager? = null

    @Volatile
    private var partyMasterCache: PartyMasterCache? = null

    @Volatile
    private var gdriveFileCache: GDriveFileCache? = null

    @Volatile
    private var offlineSnapshotCache: OfflineSnapshotCache? = null

    fun tokenManager(context: Context): TokenManager {
        tokenManager?.let { return it }
        // All four getters share this one lock. The re-check inside it stops racing callers from
        // creating two instances.
        return synchronized(this) {
            tokenManager ?: TokenManager(context.applicationContext).also {
                // Warm the in-memory token cache synchronously so the very first
                // access-token read after process start returns the stored value.
                it.warmTokenCacheBlocking()
                // The field is assigned last, so other threads never get a manager before the
                // cache is warmed and Retrofit is configured.
                RetrofitClient.configure(it)
                tokenManager = it
            }
        }
    }

    fun partyMasterCache(context: Context): PartyMasterCache {
        partyMasterCache?.let { return it }
        return synchronized(this) {
            // The application context is stored so no activity is retained by the singleton.
            partyMasterCache ?: PartyMasterCache(context.applicationContext).also {
                partyMasterCache = it
            }
        }
    }

    fun gdriveFileCache(context: Context): GDriveFileCache {
        gdriveFileCache?.let { return it }
        return synchronized(this) {
            gdriveFileCache ?: GDriveFileCache(context.applicationContext).also {
                gdriveFileCache = it
            }
        }
    }

    fun offlineSnapshotCache(context: Context): OfflineSnapshotCache {
        offlineSnapshotCache?.let { return it }
        return synchronized(this) {
            offlineSnapshotCache ?: OfflineSnapshotCache(context.applicationContext).also {
                offlineSnapshotCache = it
            }
        }
    }
}
