package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

/**
 * One shared float state starting at 0; Compose readers recompose when dy changes.
 */
object HelpTab { val dy: MutableFloatState = mutableFloatStateOf(0f) }
