package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.OrderLifecycleListItem
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.PendingSoApiItem
import com.talterel.nexora20.data.model.SoPackConsolidatedRow
import com.talterel.nexora20.data.model.SoPackLineDetail
import com.talterel.nexora20.data.model.SoPackSoSummary

// Order-desk category and pending-SO rollup helpers shared by OrderDeskViewModel and the SO tree.

private val SEASON_TOKEN = Regex("^(SS|AW|FW|PS|SPRING|SUMMER|AUTUMN|WINTER)\\s*'?\\d{2,4}$", RegexOption.IGNORE_CASE)

/**
 * The category part of a label that may also carry a season ("Bed · AW25", "SS25 / Sofa").
 * A blank or season-only label gives "—".
 */
fun orderDeskCategoryOnly(raw: String?): String {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return "—"
    val parts = text.split(" · ", "|", " / ", " - ").map { it.trim() }.filter { it.isNotEmpty() }
    return parts.firstOrNull { !SEASON_TOKEN.matches(it) } ?: "—"
}

/**
 * The SO pack's category: the analysis' dominant category when it names one, else null. The line
 * lists carry no category of their own.
 */
fun resolveSoPackCategoryHint(
    lineDetail: List<SoPackLineDetail>?,
    consolidated: List<SoPackConsolidatedRow>?,
    soSummary: List<SoPackSoSummary>?,
    dominantCategory: String?,
): String? {
    return orderDeskCategoryOnly(dominantCategory).takeIf { it != "—" }
}

/** Distributor → season → category rollup of SO lines; totals are summed from the lines. */
internal fun rollupPendingSoLines(lines: List<PendingSoLine>): List<PendingSoDistributorBucket> =
    lines.groupBy { it.distributorName }.map { (distributor, dLines) ->
        val seasons = dLines.groupBy { it.season }.map { (season, sLines) ->
            val categories = sLines.groupBy { it.category }.map { (category, cLines) ->
                PendingSoCategoryBucket(category, cLines, cLines.sumOf { it.pendingQty }, cLines.sumOf { it.pendingValue })
            }.sortedByDescending { it.pendingValue }
            PendingSoSeasonBucket(
                season, categories, sLines.sumOf { it.pendingQty }, sLines.sumOf { it.pendingValue },
                sLines.map { it.soNumber }.distinct().size,
            )
        }.sortedByDescending { it.pendingValue }
        PendingSoDistributorBucket(
            key = distributor.lowercase(),
            name = distributor,
            seasons = seasons,
            pendingQty = dLines.sumOf { it.pendingQty },
            pendingValue = dLines.sumOf { it.pendingValue },
            soCount = dLines.map { it.soNumber }.distinct().size,
        )
    }.sortedByDescending { it.pendingValue }

/** The server's pending-SO rows, rolled up; rows with nothing pending are left out. */
internal fun buildPendingSoBucketsFromServer(items: List<PendingSoApiItem>): List<PendingSoDistributorBucket> =
    rollupPendingSoLines(
        items.filter { (it.pendingQty ?: 0.0) > 0.0 || (it.pendingNet ?: 0.0) > 0.0 }.map { item ->
            PendingSoLine(
                soNumber = item.soNumber.orEmpty(),
                distributorName = item.distributorName?.takeIf { it.isNotBlank() } ?: "Distributor",
                season = (item.treeSeason ?: item.season)?.takeIf { it.isNotBlank() } ?: "—",
                category = orderDeskCategoryOnly(item.category),
                articles = item.articles.orEmpty().map {
                    PendingSoArticle(it.name.orEmpty(), it.pendingQty ?: 0.0, it.pendingNet ?: 0.0)
                },
                pendingQty = item.pendingQty ?: 0.0,
                pendingValue = item.pendingNet ?: 0.0,
                matchRunId = item.matchRunId,
            )
        },
    )

/**
 * Pending SOs worked out on the device: every SO of a match run that no lifecycle record has
 * invoiced yet (a commercial invoice against the same order reference).
 */
internal fun buildPendingSoDistributorBuckets(
    details: List<OrderMatchRunDetail>,
    lifecycleItems: List<OrderLifecycleListItem>,
): List<PendingSoDistributorBucket> {
    val invoiced = lifecycleItems
        .filter { it.hasCommercialInvoice == true }
        .mapNotNull { it.orderRefNo?.trim()?.takeIf { so -> so.isNotEmpty() } }
        .toSet()
    val lines = details.flatMap { run ->
        run.allSoNumbers().filter { it !in invoiced }.map { so ->
            val total = run.soTotals?.get(so)
            val soLines = run.soLineDetail.orEmpty().filter { it.soNumber?.trim() == so }
            PendingSoLine(
                soNumber = so,
                distributorName = run.title(),
                season = run.season?.takeIf { it.isNotBlank() } ?: "—",
                category = orderDeskCategoryOnly(run.category),
                articles = soLines.map {
                    PendingSoArticle(it.productName ?: it.materialCode.orEmpty(), it.qty ?: 0.0, it.netAmount ?: 0.0)
                },
                pendingQty = total?.qty ?: soLines.sumOf { it.qty ?: 0.0 },
                pendingValue = total?.net ?: soLines.sumOf { it.netAmount ?: 0.0 },
                matchRunId = run.id,
            )
        }
    }
    return rollupPendingSoLines(lines)
}
