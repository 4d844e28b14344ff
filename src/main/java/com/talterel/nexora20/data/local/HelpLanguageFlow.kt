package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class HelpLanguageFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Nothing is read until a collector subscribes, and each subscriber starts a separate
        // source collection.
        source.collect(HelpLanguageCollector(collector))
    }
}
