package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyQuickHandleYFraction(fraction: Float) {
    // Out-of-range input is clamped, not rejected: 0.99 is stored as 0.92.
    val clamped = fraction.coerceIn(
        0.08f,
        0.92f,
    )
    set(TokenManager.QUICK_HANDLE_Y_FRACTION_KEY, clamped)
}
