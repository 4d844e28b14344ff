package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.mutableStateOf

object HopCombine {
    /**
     * Starts null; Compose readers recompose whenever a new pair is assigned.
     */
    val request = mutableStateOf<Pair<List<Long>, Int>?>(null)
}
