package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class OrderMatchRunSummary(
    val id: Long? = null,
    @SerializedName("filled_order_id") val filledOrderId: Long? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    val category: String? = null,
    val season: String? = null,
    @SerializedName("fo_source_filename") val foSourceFilename: String? = null,
    @SerializedName("so_buyer_label") val soBuyerLabel: String? = null,
    @SerializedName("so_source_filename") val soSourceFilename: String? = null,
    @SerializedName("fo_qty") val foQty: Double? = null,
    @SerializedName("so_qty") val soQty: Double? = null,
    @SerializedName("delta_qty") val deltaQty: Double? = null,
    @SerializedName("fo_exmill_value") val foExmillValue: Double? = null,
    @SerializedName("so_net_amount") val soNetAmount: Double? = null,
    @SerializedName("delta_value") val deltaValue: Double? = null,
    @SerializedName("match_count") val matchCount: Int? = null,
    @SerializedName("fuzzy_count") val fuzzyCount: Int? = null,
    @SerializedName("mismatch_count") val mismatchCount: Int? = null,
    @SerializedName("missing_count") val missingCount: Int? = null,
    @SerializedName("extra_count") val extraCount: Int? = null,
    @SerializedName("match_mode") val matchMode: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("so_count") val soCount: Int? = null,
    val rfa: String? = null,
    @SerializedName("rfa_name") val rfaName: String? = null,
    @SerializedName("rfa_season") val rfaSeason: String? = null,
    val folder: String? = null,
) {
    // A null matchMode gives false.
    val isArticleMasterOnly: Boolean
        get() = matchMode.equals("article_master_only", ignoreCase = true)

    fun title(): String =
        distributorName?.takeIf { it.isNotBlank() }
            ?: soBuyerLabel?.takeIf { it.isNotBlank() }
            ?: "Match #${id ?: ""}"

    fun subtitle(): String =
        listOfNotNull(
            season,
            category,
            "M ${matchCount ?: 0}",
            "Δ ${mismatchCount ?: 0}",
            "Miss ${missingCount ?: 0}",
        ).joinToString(" · ")

    /** One row per underlying match run / filled order. */
    fun dedupeKey(): String {
        // A filled order id wins over every other key, so runs sharing one collapse to a single
        // row.
        filledOrderId?.let { return "fo:$it" }
        if (isArticleMasterOnly) {
            // Article-master-only runs with an id are never merged with each other.
            id?.let { return "run:$it" }
        }
        val dist = distributorId?.let { "id:$it" }
            ?: distributorName?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            ?: soBuyerLabel?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            ?: "run"
        val s = season ?: ""
        val c = category ?: ""
        return "party:$dist|$s|$c"
    }

    /** True when SO order / billed party differs from FO sheet distributor. */
    fun soBuyerDistinctFromFoDistributor(): Boolean {
        val buyer = soBuyerLabel?.trim().orEmpty()
        if (buyer.isEmpty()) return false
        val dist = distributorName?.trim().orEmpty()
        // A buyer label with no distributor name to compare against always counts as distinct.
        if (dist.isEmpty()) return true
        val a = soListSoftKey(buyer)
        val b = soListSoftKey(dist)
        // Equal soft keys, or one containing the other, count as the same party.
        if (a == b || a.contains(b) || b.contains(a)) return false
        // Words of two characters or fewer are ignored. Similarity is shared words divided by the
        // larger word count. For example, 3 and 4 words with 2 in common give 2/4 = 0.5, which
        // counts as the same party.
        val setA = a.split(" ").filter { it.length > 2 }.toSet()
        val setB = b.split(" ").filter { it.length > 2 }.toSet()
        // If either name has no word longer than two characters, overlap cannot be measured, so
        // the names are treated as distinct.
        if (setA.isEmpty() || setB.isEmpty()) return true
        val common = setA.count { it in setB }
        val sim = common.toDouble() / maxOf(setA.size, setB.size)
        return sim < 0.5
    }

    /** Label shown on SO list cards — SO order party when it differs from FO distributor. */
    fun soListDisplayName(): String =
        if (soBuyerDistinctFromFoDistributor()) {
            // Non-null here because soBuyerDistinctFromFoDistributor() returns true only when the
            // trimmed buyer label is non-empty.
            soBuyerLabel!!.trim()
        } else {
            title()
        }

    /** Soft group key for bucketing SO list cards. */
    fun soListBucketKey(): String {
        val raw = when {
            // Same guarantee as in soListDisplayName(): this branch is reached only with a
            // non-blank buyer label.
            soBuyerDistinctFromFoDistributor() -> soBuyerLabel!!.trim()
            !distributorName.isNullOrBlank() -> distributorName!!.trim()
            !soBuyerLabel.isNullOrBlank() -> soBuyerLabel!!.trim()
            else -> "run"
        }
        return "party:${soListSoftKey(raw)}"
    }

    /** Card title — uses the part before the first comma when it has the same soft key as the whole name. */
    fun soListCardName(): String {
        val display = soListDisplayName()
        val soft = soListSoftKey(display)
        val head = display.substringBefore(",").trim()
        // The head is used only when it keeps the same soft key as the full name; otherwise the
        // full name is kept.
        if (head.isNotEmpty() && soListSoftKey(head) == soft) return head
        return display
    }

    fun toDetailPlaceholder(): OrderMatchRunDetail = OrderMatchRunDetail(
        id = id,
        filledOrderId = filledOrderId,
        distributorId = distributorId,
        distributorName = distributorName,
        category = category,
        season = season,
        foSourceFilename = foSourceFilename,
        soBuyerLabel = soBuyerLabel,
        soSourceFilename = soSourceFilename,
        foQty = foQty,
        soQty = soQty,
        deltaQty = deltaQty,
        foExmillValue = foExmillValue,
        soNetAmount = soNetAmount,
        deltaValue = deltaValue,
        matchCount = matchCount,
        fuzzyCount = fuzzyCount,
        mismatchCount = mismatchCount,
        missingCount = missingCount,
        extraCount = extraCount,
        matchMode = matchMode,
        createdAt = createdAt,
    )
}
