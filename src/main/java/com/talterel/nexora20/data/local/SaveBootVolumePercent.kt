package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveBootVolumePercent(percent: Int) {
    // Out-of-range input is clamped: 150 stores 100, -5 stores 0.
    this[TokenManager.BOOT_VOLUME_PERCENT_KEY] = percent.coerceIn(0, 100)
}
