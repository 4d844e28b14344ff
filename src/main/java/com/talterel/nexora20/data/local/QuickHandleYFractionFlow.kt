package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Vertical fraction for the quick handle, defaulting to 0.5 and clamped to 0.08–0.92. */
class QuickHandleYFractionFlow(
  private val upstream: Flow<Preferences>,
) : Flow<Float> {
  override suspend fun collect(collector: FlowCollector<Float>) {
    upstream.collect { prefs ->
      val f = prefs[TokenManager.QUICK_HANDLE_Y_FRACTION_KEY] ?: 0.5f
      // Stored values are clamped too, so a saved 0.99 emits 0.92 and 0.01 emits 0.08.
      collector.emit(f.coerceIn(0.08f, 0.92f))
    }
  }
}
