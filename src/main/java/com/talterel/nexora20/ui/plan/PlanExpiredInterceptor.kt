package com.talterel.nexora20.ui.plan

import com.talterel.nexora20.data.api.HopOfflineCache
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Watches every API response. On HTTP 402 it flips [PlanUi] into the expired state
 * (and the company-ended state when the body says so). On HTTP 403 it reads the body
 * for a blocked account or a login-approval state and reports that to [PlanUi].
 * The response itself is always passed on unchanged.
 */
class PlanExpiredInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val resp = chain.proceed(chain.request())
        when (resp.code) {
            402 -> {
                // peekBody copies at most 4096 bytes without consuming the body, so callers can
                // still read it. A failed read becomes an empty string, which matches nothing.
                val peek = runCatching { resp.peekBody(4096).string() }.getOrNull().orEmpty()
                // A company-member whose company subscription ended; otherwise plain subs-ended.
                if (peek.contains("\"via_company\": true") || peek.contains("\"via_company\":true")) {
                    PlanUi.markCompanyEnded()
                }
                // Expired is marked on every 402, including the company case.
                PlanUi.markExpired()
            }
            403 -> {
                // A blocked account also wipes the local offline cache.
                val peek = runCatching { resp.peekBody(4096).string() }.getOrNull().orEmpty()
                // Only the first matching marker applies, so a blocked account outranks any
                // approval state.
                when {
                    peek.contains("ACCOUNT_BLOCKED") -> { PlanUi.markBlocked(); HopOfflineCache.clearAll() }
                    // Login approval lifecycle states.
                    peek.contains("LOGIN_PENDING") -> PlanUi.setApproval("pending")
                    peek.contains("LOGIN_DENIED") -> PlanUi.setApproval("denied")
                    peek.contains("SESSION_REVOKED") -> PlanUi.setApproval("ended")
                }
            }
        }
        return resp
    }
}
