package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BdDrawerOrderFlow(
  private val upstream: Flow<Preferences>,
  private val manager: TokenManager,
) : Flow<List<String>> {
  override suspend fun collect(collector: FlowCollector<List<String>>) {
    // An absent key passes null straight to normalizeBdDrawerOrder, and every preferences change
    // emits again.
    upstream.collect { prefs ->
      collector.emit(manager.normalizeBdDrawerOrder(prefs[TokenManager.BD_DRAWER_ORDER_KEY]))
    }
  }
}
