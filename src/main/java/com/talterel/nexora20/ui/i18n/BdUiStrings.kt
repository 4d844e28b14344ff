package com.talterel.nexora20.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * The default "en" applies wherever no provider sets a language.
 */
val LocalAppLanguage: ProvidableCompositionLocal<String> = compositionLocalOf { "en" }

/**
 * Reading .current makes callers recompose when the language changes.
 */
@Composable
fun ui(key: BdUiKey): String = BdUiStrings.text(key, LocalAppLanguage.current)
