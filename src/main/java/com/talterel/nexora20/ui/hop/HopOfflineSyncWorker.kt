package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.talterel.nexora20.data.api.HopFirm
import java.io.IOException

/**
 * Pushes queued offline HOP captures up. Network failures make the work
 * retry.
 */
class HopOfflineSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        return try {
            // Load the active firm before flushing the offline queue.
            HopFirm.load(applicationContext)
            HopOffline.flush(applicationContext)
            Result.success()
        } catch (_: IOException) {
            Result.retry()
        }
    }
}
