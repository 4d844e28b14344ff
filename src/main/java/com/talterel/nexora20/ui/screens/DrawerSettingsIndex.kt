package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.mutableStateOf

/** Cached settings index entries for the drawer, with the time they were loaded. */
object DrawerSettingsIndex {
    /**
     * Shared process-wide; assigning a new list recomposes every reader.
     */
    val list = mutableStateOf<List<Triple<String, String, String>>>(emptyList())
    var loadedAt = 0L
}
