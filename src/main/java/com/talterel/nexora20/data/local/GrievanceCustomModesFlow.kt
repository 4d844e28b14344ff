package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads [TokenManager.GRIEVANCE_CUSTOM_MODES_KEY] as a trimmed, non-empty, de-duplicated list. */
class GrievanceCustomModesFlow(
  private val upstream: Flow<Preferences>,
) : Flow<List<String>> {
  override suspend fun collect(collector: FlowCollector<List<String>>) {
    upstream.collect { prefs ->
      val raw = prefs[TokenManager.GRIEVANCE_CUSTOM_MODES_KEY].orEmpty()
      // Entries are separated by the ASCII record separator.
      val list = raw
        .split("\u001e")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
      // An absent key emits an empty list; entries " a", "", "b", "a" emit [a, b], keeping
      // first-seen order.
      collector.emit(list)
    }
  }
}
