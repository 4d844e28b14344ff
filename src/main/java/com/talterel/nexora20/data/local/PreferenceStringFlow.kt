package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferenceStringFlow(private val upstream: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Cold: each collect call starts a fresh collection of the upstream preferences.
    upstream.collect(InterfaceLanguageCollector(collector))
  }
}
