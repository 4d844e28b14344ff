package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * What a Vyapar backup would import, as summary lines; null when the server omits them.
 */
data class VyaparImportPreviewData(
    @SerializedName("summary_lines") val summaryLines: List<String>? = null,
)
