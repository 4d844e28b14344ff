package com.talterel.nexora20

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Observable debug preview text shared across the app; null when unset. */
object NxDebugPreview {
    /**
     * Compose readers recompose whenever any code assigns a new value.
     */
    val state: MutableState<String?> = mutableStateOf<String?>(null)
}
