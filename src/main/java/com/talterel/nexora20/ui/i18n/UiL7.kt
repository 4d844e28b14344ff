package com.talterel.nexora20.ui.i18n

import com.talterel.nexora20.data.model.HelpLanguages
import androidx.compose.runtime.Composable

/** Per-language strings for one label (English for unrecognised languages). */
data class UiL7(
    val en: String,
    val hi: String,
    val bn: String,
    val ta: String,
    val te: String,
    val kn: String,
    val ml: String,
) {
    /**
     * The code is passed through HelpLanguages.normalize first. Any result other than the six
     * listed codes returns en.
     */
    fun pick(lang: String): String =
        when (HelpLanguages.normalize(lang)) {
            "hi" -> hi
            "bn" -> bn
            "ta" -> ta
            "te" -> te
            "kn" -> kn
            "ml" -> ml
            else -> en
        }
}

/**
 * Reading LocalAppLanguage here makes callers recompose when the app language changes.
 */
@Composable
fun uiL7(l7: UiL7): String = l7.pick(LocalAppLanguage.current)
