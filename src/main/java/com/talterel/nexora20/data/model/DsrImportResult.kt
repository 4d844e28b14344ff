package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every count is nullable, so a field missing from the response reads as null, not zero.
 */
data class DsrImportResult(
    val filename: String? = null,
    val sheet: String? = null,
    @SerializedName("parsed_rows") val parsedRows: Int? = null,
    @SerializedName("skipped_invalid") val skippedInvalid: Int? = null,
    val imported: Int? = null,
    @SerializedName("skipped_duplicates") val skippedDuplicates: Int? = null,
    @SerializedName("date_count") val dateCount: Int? = null,
)
