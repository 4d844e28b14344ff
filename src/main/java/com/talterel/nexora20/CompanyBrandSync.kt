package com.talterel.nexora20

import android.content.Context

import com.talterel.nexora20.data.api.CompanyBrand
import com.talterel.nexora20.ui.hop.HopJsonApi

/**
 * Caches the logged-in user's own company brand and company name from
 * /api/v1/me/brand. Does nothing without an access token; a failed request
 * or a blank brand is ignored.
 */
suspend fun syncCompanyBrand(appCtx: Context) {
    val tok = NexoraAppGraph.tokenManager(appCtx).peekAccessToken() ?: return
    // Any failure, including a non-object response, ends the sync and leaves the cache untouched.
    val banner = runCatching { HopJsonApi.get(tok, "/api/v1/me/brand").asJsonObject }.getOrNull() ?: return
    val brand = banner.get("brand")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    if (brand.isNotBlank()) {
        // A missing company name is saved as an empty string.
        val companyName = banner.get("company_name")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        CompanyBrand.save(appCtx, brand, companyName)
    }
}
