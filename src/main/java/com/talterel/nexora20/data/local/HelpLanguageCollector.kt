package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import com.talterel.nexora20.data.model.HelpLanguages

internal class HelpLanguageCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    /**
     * A missing help language still reaches normalize as null instead of being skipped.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(HelpLanguages.normalize(value[TokenManager.HELP_LANGUAGE_KEY]))
}
