package com.talterel.nexora20.ui.hop

import android.content.Context
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.prefetchBrochures(all: List<JsonObject>, ctx: Context, token: String) {
    // Every cover is fetched before any view, and a cover only where has_cover is set.
    for (brochure in all) if (b(brochure, "has_cover")) BrochureCache.fetch(ctx, token, brochure, "cover")
    for (brochure in all) BrochureCache.fetch(ctx, token, brochure, "view")
}
