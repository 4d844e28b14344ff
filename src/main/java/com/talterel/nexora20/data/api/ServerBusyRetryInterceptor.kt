package com.talterel.nexora20.data.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries GET requests while the server answers 502/503/504, waiting between attempts.
 * Other methods are not retried.
 */
class ServerBusyRetryInterceptor(
    private val waitsMs: List<Long> = listOf(1500L, 3000L)
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        // Non-GET requests return after the first attempt, since repeating them may not be safe.
        if (request.method != "GET") return response

        for (waitMs in waitsMs) {
            if (response.code !in BUSY_CODES) break
            // OkHttp requires the previous response to be closed before the chain can proceed
            // again.
            response.close()
            try {
                Thread.sleep(waitMs)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                // Restores the interrupt flag, then makes one immediate last attempt instead of
                // waiting.
                return chain.proceed(request)
            }
            response = chain.proceed(request)
        }

        return response
    }

    private companion object {
        private val BUSY_CODES = setOf(502, 503, 504)
    }
}
