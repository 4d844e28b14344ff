package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SpecialFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every preferences snapshot becomes one emission, even when the token value is unchanged.
        source.collect(SpecialCollector(collector))
    }
}
