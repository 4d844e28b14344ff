package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.StorageIndexedFile

/**
 * Data-class equality compares all four fields; file stays null unless supplied.
 */
private data class GdriveBrowseRow(
    val fileId: String?,
    val name: String,
    val isFolder: Boolean,
    val file: StorageIndexedFile? = null
)
