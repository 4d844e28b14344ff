package com.talterel.nexora20.data.model

/**
 * files is null when the key is absent, unlike an empty list.
 */
data class StorageFilesList(
    val files: List<StorageIndexedFile>? = null,
)
