package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import com.talterel.nexora20.data.model.HelpLanguages

/**
 * Both the stored interface value and the help-language fallback go through the same normalize
 * call, once per preferences snapshot.
 */
internal class InterfaceLanguageCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    // Falls back to the help language when no interface language is stored
    override suspend fun emit(value: Preferences) =
        collector.emit(
            HelpLanguages.normalize(value[TokenManager.INTERFACE_LANGUAGE_KEY] ?: value[TokenManager.HELP_LANGUAGE_KEY])
        )
}
