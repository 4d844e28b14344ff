package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.HelpLanguages

/** Help text per language; unknown languages fall back to English. */
data class BdHelpContent(private val locales: Map<String, BdHelpLocale>) {
    /**
     * Unknown codes fall back to English; getValue throws if the map has no "en" entry, so every
     * content needs one.
     */
    private fun locale(lang: String): BdHelpLocale =
        locales[HelpLanguages.normalize(lang)] ?: locales.getValue("en")
    fun title(lang: String): String = locale(lang).title
    fun intro(lang: String): String = locale(lang).intro
    fun steps(lang: String): List<String> = locale(lang).steps
    fun tips(lang: String): List<String> = locale(lang).tips
}
