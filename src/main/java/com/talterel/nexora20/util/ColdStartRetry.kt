package com.talterel.nexora20.util

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Retries cold-start failures while the server wakes up.
 * Only HTTP 0 / 502–504 responses and I/O errors other than unknown hosts are retried.
 */
private const val DEFAULT_BUDGET_MS = 45_000L
private const val DEFAULT_SLOW_THRESHOLD_MS = 8_000L

fun isServerWakeHttpCode(code: Int): Boolean =
    code == 0 || code == 502 || code == 503 || code == 504

suspend fun <T> withColdStartRetry(
    maxMs: Long = DEFAULT_BUDGET_MS,
    overlayDelayMs: Long? = DEFAULT_SLOW_THRESHOLD_MS,
    onWake: (elapsedSec: Long, attempt: Int) -> Unit = { _, _ -> },
    onWakeEnd: () -> Unit = {},
    block: suspend () -> Response<T>,
): Response<T> = coroutineScope {
    val start = System.currentTimeMillis()
    var lastResponse: Response<T>? = null
    var lastError: IOException? = null
    var attempt = 0
    // Set by both the watcher and the retry loop.
    val notified = AtomicBoolean(false)
    var slowWatch: Job? = null

    fun notifyWaking(attemptNo: Int) {
        notified.set(true)
        val elapsed = (System.currentTimeMillis() - start).coerceAtLeast(0) / 1000L
        onWake(elapsed, attemptNo.coerceAtLeast(1))
    }

    if (overlayDelayMs != null && overlayDelayMs > 0) {
        // Reports "waking" once per second after the threshold until cancelled
        slowWatch = launch {
            delay(overlayDelayMs)
            notifyWaking(1)
            delay(1_000L)
            // notifyWaking has just set the flag, so this repeats until the watcher is cancelled.
            while (notified.get()) {
                notifyWaking(1)
                delay(1_000L)
            }
        }
    }

    try {
        while (true) {
            coroutineContext.ensureActive()
            attempt++
            try {
                val response = block()
                lastResponse = response
                lastError = null
                if (response.isSuccessful) {
                    return@coroutineScope response
                }
                if (!isServerWakeHttpCode(response.code())) {
                    return@coroutineScope response
                }
                val elapsed = System.currentTimeMillis() - start
                // The budget is checked only after an attempt, so the total can exceed it by one
                // call plus one backoff.
                if (elapsed >= maxMs) return@coroutineScope response
                notifyWaking(attempt)
                delay(wakeBackoffMs(attempt))
            } catch (e: SocketTimeoutException) {
                lastError = e
                val elapsed = System.currentTimeMillis() - start
                if (elapsed >= maxMs) throw e
                notifyWaking(attempt)
                delay(wakeBackoffMs(attempt))
            } catch (e: UnknownHostException) {
                throw e
            } catch (e: IOException) {
                lastError = e
                val elapsed = System.currentTimeMillis() - start
                if (elapsed >= maxMs) throw e
                notifyWaking(attempt)
                delay(wakeBackoffMs(attempt))
            }
        }
        // The loop only ends by returning or throwing; this gives the block its Response type.
        @Suppress("UNREACHABLE_CODE")
        lastResponse ?: throw (lastError ?: IOException("Server did not answer"))
    } finally {
        // Without this cancel, coroutineScope would never return, because it waits for the
        // watcher's endless loop.
        slowWatch?.cancel()
        // onWakeEnd fires only if some waking notice was sent.
        if (notified.get()) onWakeEnd()
    }
}

/**
 * Waits are 1.5 s, 2.5 s, 4 s, then 6 s, so the first three retries add up to 8 s.
 */
private fun wakeBackoffMs(attempt: Int): Long = when {
    attempt <= 1 -> 1_500L
    attempt == 2 -> 2_500L
    attempt == 3 -> 4_000L
    else -> 6_000L
}
