package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field may be null, including sheets, when the response omits it.
 */
data class StorageSpreadsheetPreview(
    val kind: String? = null,
    @SerializedName("file_name") val fileName: String? = null,
    val sheets: List<StorageSpreadsheetSheet>? = null,
)
