package com.talterel.nexora20.ui.i18n

import androidx.compose.runtime.Composable

/**
 * Reading LocalAppLanguage here makes callers recompose when the app language changes.
 */
@Composable
fun uiL7(l7: UiL7): String = l7.pick(LocalAppLanguage.current)
