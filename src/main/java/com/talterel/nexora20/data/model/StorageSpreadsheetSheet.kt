package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson fills only the keys present in the JSON; snake_case keys
 * are mapped through SerializedName.
 */
data class StorageSpreadsheetSheet(
    val name: String? = null,
    val rows: List<List<String>>? = null,
    @SerializedName("row_count") val rowCount: Int? = null,
    @SerializedName("col_count") val colCount: Int? = null,
    @SerializedName("truncated_rows") val truncatedRows: Boolean? = null,
    @SerializedName("truncated_cols") val truncatedCols: Boolean? = null,
)
