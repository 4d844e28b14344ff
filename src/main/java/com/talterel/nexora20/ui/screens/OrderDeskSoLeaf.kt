package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.OrderLifecycleListItem
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.data.model.soListSoftKey

/**
 * One leaf of the SO tree. Tracking leaves always sit under "Others", with zero quantity and
 * value.
 */
sealed class OrderDeskSoLeaf {
    data class Match(val run: OrderMatchRunSummary) : OrderDeskSoLeaf()
    data class Tracking(val order: OrderLifecycleListItem) : OrderDeskSoLeaf()

    fun distributorKey(): String = when (this) {
        is Match -> run.soListBucketKey()
        is Tracking -> {
            // A blank distributor name falls back to the order ref, then to "unknown", so the key
            // is never just "party:".
            val n = order.distributorName?.takeIf { it.isNotBlank() } ?: order.orderRefNo ?: "unknown"
            "party:${soListSoftKey(n)}"
        }
    }

    /** Card-style label: drops the part after the first comma when the soft key stays the same. */
    fun distributorName(): String = when (this) {
        is Match -> run.soListCardName()
        is Tracking -> {
            val raw = order.distributorName?.takeIf { it.isNotBlank() } ?: order.orderRefNo ?: "Distributor"
            val sk = soListSoftKey(raw)
            val first = raw.substringBefore(",").trim()
            // For example, "North Depot, Unit 2" shows as "North Depot" only if both soft keys
            // match.
            if (first.isNotEmpty() && soListSoftKey(first) == sk) first else raw
        }
    }

    fun seasonLabel(): String = when (this) {
        is Match -> orderDeskSeasonLabel(run.folder ?: run.season)
        is Tracking -> "Others"
    }

    fun createdAt(): String? = when (this) {
        is Match -> run.createdAt
        is Tracking -> order.createdAt
    }

    /**
     * Top tree folder: the SO season when the run has a filled order, else the RFA season, else the SO season;
     * without any season, the category (or "Others"). The flag tells whether the top is a season.
     */
    fun treeTop(): Pair<String, Boolean> = when (this) {
        is Match -> {
            val soSeason = run.season?.trim()?.takeIf { it.isNotEmpty() }
            val rfaSeason = run.rfaSeason?.trim()?.takeIf { it.isNotEmpty() }
            when {
                // A filled order keeps its own SO season. Without one, the RFA season beats the SO
                // season.
                soSeason != null && run.filledOrderId != null -> soSeason to true
                rfaSeason != null -> rfaSeason to true
                soSeason != null -> soSeason to true
                else -> {
                    // "—" counts as no category, so the top falls back to "Others".
                    val c = orderDeskCategoryOnly(run.category).takeIf { it != "—" }
                    if (c != null) c to false else "Others" to false
                }
            }
        }
        is Tracking -> "Others" to false
    }

    /**
     * Pass the flag from treeTop. Season tops split by category, and category tops split by RFA
     * name or "RFA <rfa>".
     */
    fun treeSub(topIsSeason: Boolean): String? = when (this) {
        is Match -> {
            if (topIsSeason) {
                val c = orderDeskCategoryOnly(run.category).takeIf { it != "—" }
                c
            } else {
                run.rfaName?.takeIf { it.isNotBlank() } ?: run.rfa?.let { "RFA $it" }
            }
        }
        is Tracking -> null
    }

    /**
     * The SO figure wins over the FO figure, and a missing pair counts as zero.
     */
    fun qty(): Double = when (this) {
        is Match -> run.soQty ?: run.foQty ?: 0.0
        is Tracking -> 0.0
    }

    fun value(): Double = when (this) {
        is Match -> run.soNetAmount ?: run.foExmillValue ?: 0.0
        is Tracking -> 0.0
    }

    fun leafId(): Long? = when (this) {
        is Match -> run.id
        is Tracking -> order.trackingId
    }
}

/** A run's season folder as the SO tree shows it; a run without one goes under "Others". */
private fun orderDeskSeasonLabel(raw: String?): String =
    canonicalSeason(raw) ?: "Others"
