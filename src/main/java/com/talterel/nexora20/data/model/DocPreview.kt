package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson skips this constructor because not every parameter has a default, so a missing key leaves
 * null, not the declared default. This means linesMissing can be null as well as false.
 */
data class DocPreview(
    val header: DocPreviewHeader?,
    val firm: DocPreviewFirm?,
    val party: DocPreviewParty?,
    val lines: List<DocPreviewLine>?,
    val totals: DocPreviewTotals?,
    val terms: String?,
    @SerializedName("delivery_terms") val deliveryTerms: String? = null,
    @SerializedName("lines_missing") val linesMissing: Boolean? = false,
    @SerializedName("lines_missing_hint") val linesMissingHint: String? = null,
    val upi: DocPreviewUpi? = null,
    val footer: String? = null,
    val print: DocPreviewPrint? = null,
    @SerializedName("gst_split") val gstSplit: List<DocGstRow>? = null,
    @SerializedName("hsn_summary") val hsnSummary: List<DocHsnRow>? = null,
    val interstate: Boolean? = null,
    @SerializedName("loyalty_note") val loyaltyNote: String? = null,
    val accent: String? = null,
    @SerializedName("converted_to") val convertedTo: DocConvertedTo? = null
)
