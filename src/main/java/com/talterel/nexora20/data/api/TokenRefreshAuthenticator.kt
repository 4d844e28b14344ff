package com.talterel.nexora20.data.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.data.local.TokenManager
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * On 401, refresh access token and retry once.
 * Forces re-login when the session is revoked, no refresh token is stored, or the refresh token is rejected.
 * Transient refresh failures (5xx, network errors, bad JSON) keep the session.
 */
class TokenRefreshAuthenticator(
    private val tokenManager: TokenManager,
    private val baseUrl: String
) : Authenticator {

    companion object {
        private const val TAG = "TokenRefresh"
        const val SESSION_REVOKED_MESSAGE =
            "Signed out — this account was opened on another device"
        const val SESSION_REVOKED_CODE = "SESSION_REVOKED"
        private const val PEEK_BYTES = 2048L
    }

    private val lock = Any()
    private val gson = Gson()
    /**
     * This client has no authenticator, so a 401 from the refresh call itself cannot re-enter
     * authenticate.
     */
    private val refreshClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun authenticate(route: Route?, response: Response): Request? {
        val path = response.request.url.encodedPath
        // Returning null for these endpoints stops a failed login or refresh from triggering
        // another refresh.
        if (path.contains("auth/login") || path.contains("auth/refresh")) return null
        // A count of 2 means this request was already retried once after a 401, so give up.
        if (responseCount(response) >= 2) return null

        // A revoked session is final, so it skips the lock and the refresh attempt entirely.
        if (isSessionRevoked(response)) {
            Log.w(TAG, "Session revoked by server — forcing re-login")
            tokenManager.invalidateAfterRefreshRejected(SESSION_REVOKED_MESSAGE)
            return null
        }

        // Concurrent 401s queue here, so one refresh runs and later callers see the new token
        // through the check below.
        return synchronized(lock) {
            val failedAuth = response.request.header("Authorization")
                ?.removePrefix("Bearer")
                ?.trim()
                .orEmpty()
            val current = tokenManager.peekAccessToken()
            // The token changed since this request was sent; retry with the newer one.
            if (!current.isNullOrBlank() && failedAuth.isNotBlank() && current != failedAuth) {
                return@synchronized response.request.newBuilder()
                    .header("Authorization", "Bearer $current")
                    .build()
            }

            val refreshToken = tokenManager.peekRefreshToken()
            if (refreshToken.isNullOrBlank()) {
                Log.w(TAG, "No refresh token — cannot recover session")
                tokenManager.invalidateAfterRefreshRejected(
                    "Not signed in — please sign in again"
                )
                return@synchronized null
            }

            when (val outcome = refreshAccessToken(refreshToken)) {
                is RefreshOutcome.Ok -> {
                    tokenManager.applyRefreshedAccessToken(outcome.access, outcome.refresh)
                    response.request.newBuilder()
                        .header("Authorization", "Bearer ${outcome.access}")
                        .build()
                }
                RefreshOutcome.Invalid -> {
                    Log.w(TAG, "Refresh token rejected — forcing re-login")
                    tokenManager.invalidateAfterRefreshRejected()
                    null
                }
                RefreshOutcome.Transient -> {
                    Log.w(TAG, "Refresh transient failure — keeping session")
                    // Returning null hands the 401 back to the caller but keeps the stored tokens.
                    null
                }
            }
        }
    }

    private sealed class RefreshOutcome {
        data class Ok(val access: String, val refresh: String? = null) : RefreshOutcome()
        data object Invalid : RefreshOutcome()
        data object Transient : RefreshOutcome()
    }

    private fun refreshAccessToken(refreshToken: String): RefreshOutcome {
        return try {
            val url = baseUrl.trimEnd('/') + "/api/v1/auth/refresh"
            val body = gson.toJson(mapOf("refresh_token" to refreshToken))
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            refreshClient.newCall(request).execute().use { resp ->
                val bodyStr = resp.body?.string().orEmpty()
                when {
                    // Only 401 and 403 discard the session; every other failure keeps it and just
                    // fails this request.
                    resp.code == 401 || resp.code == 403 -> {
                        Log.w(TAG, "Refresh HTTP ${resp.code}: ${bodyStr.take(200)}")
                        RefreshOutcome.Invalid
                    }
                    resp.code in 500..599 -> {
                        Log.w(TAG, "Refresh HTTP ${resp.code}: ${bodyStr.take(200)}")
                        RefreshOutcome.Transient
                    }
                    !resp.isSuccessful -> {
                        Log.w(TAG, "Refresh failed HTTP ${resp.code}: ${bodyStr.take(200)}")
                        RefreshOutcome.Transient
                    }
                    else -> {
                        val json = try {
                            gson.fromJson(bodyStr, JsonObject::class.java)
                        } catch (e: Exception) {
                            Log.w(TAG, "Refresh JSON parse failed: ${bodyStr.take(200)}", e)
                            null
                        }
                        if (json == null) {
                            return@use RefreshOutcome.Transient
                        }
                        // An explicit success=false is treated as a rejected token; a missing flag
                        // is not.
                        if (json.has("success") && !json.get("success").asBoolean) {
                            Log.w(TAG, "Refresh success=false: ${bodyStr.take(200)}")
                            return@use RefreshOutcome.Invalid
                        }
                        // A success body without data or access_token counts as transient, so the
                        // session is kept.
                        val data = json.getAsJsonObject("data") ?: return@use RefreshOutcome.Transient
                        val newAccess = data.get("access_token")?.asString
                        if (newAccess.isNullOrBlank()) {
                            Log.w(TAG, "Refresh response missing access_token")
                            return@use RefreshOutcome.Transient
                        }
                        Log.i(TAG, "Access token refreshed")
                        RefreshOutcome.Ok(
                            access = newAccess,
                            refresh = data.get("refresh_token")?.takeIf { !it.isJsonNull }?.asString
                        )
                    }
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Refresh network error", e)
            RefreshOutcome.Transient
        } catch (e: Exception) {
            Log.e(TAG, "Refresh exception", e)
            RefreshOutcome.Transient
        }
    }

    private fun isSessionRevoked(response: Response): Boolean {
        return try {
            // Peeks at most 2048 bytes without consuming the body, so the caller can still read
            // the 401 response.
            val body = response.peekBody(PEEK_BYTES).string()
            body.contains(SESSION_REVOKED_CODE, ignoreCase = true)
        } catch (e: Exception) {
            Log.w(TAG, "Could not peek 401 body", e)
            false
        }
    }

    /**
     * The first 401 counts as 1; each earlier response in the priorResponse chain adds one more.
     */
    private fun responseCount(response: Response): Int {
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }
}
