package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Boot volume percent, defaulting to 35 and clamped to 0–100. */
class BootVolumePercentFlow(
  private val upstream: Flow<Preferences>,
) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    upstream.collect { prefs ->
      val p = (prefs[TokenManager.BOOT_VOLUME_PERCENT_KEY] ?: 35).coerceIn(0, 100)
      // Out-of-range stored values are clamped, not rejected: 150 emits 100, -5 emits 0, and an
      // absent key emits 35.
      collector.emit(p)
    }
  }
}
