package com.talterel.nexora20.util

import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.NewDistributorCustomQa
import com.talterel.nexora20.data.model.SecondarySalesMonthEntry
import org.json.JSONArray
import org.json.JSONObject

fun DsrMarketVisit.toMarketVisitFormDraft(): MarketVisitFormDraft {
    // Blank or malformed visitIntelJson gives a null intel. Every helper below returns "" or empty
    // for a null receiver, so bad JSON never makes the mapping throw.
    val intel = visitIntelJson?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it) }.getOrNull() }
    // Each field takes a stored column or intel key first and falls back to the other. For
    // example, with no order_potential_rs, orderLacs 2.5 becomes "250000" rupees, while a zero or
    // negative orderLacs leaves it blank.
    return MarketVisitFormDraft(
        visitDate = visitDate.orEmpty(),
        visitFocus = inferVisitFocus(this, intel),
        selectedArea = intel.str("selected_area").ifBlank { areaText.orEmpty() }.ifBlank { cityArea.orEmpty() },
        selectedDistributorId = linkedDistributorId ?: intel?.optLong("distributor_id")?.takeIf { it > 0L },
        selectedRetailerId = linkedRetailerId ?: intel?.optLong("retailer_id")?.takeIf { it > 0L },
        retailerQuery = customerName.orEmpty(),
        addNewRetailerMode = intel?.optBoolean("add_new_retailer", false) == true || isDraft == true,
        areaMarketNotes = intel.str("area_market_notes"),
        shopName = customerName.orEmpty(),
        ownerName = ownerName.orEmpty(),
        mobile = contactNos.orEmpty(),
        cityMarket = cityArea.orEmpty().ifBlank { intel.str("selected_area") },
        distributor = intel.str("distributor"),
        location = location.orEmpty().ifBlank { intel.str("selected_area") },
        addressLine = address.orEmpty().ifBlank { intel.str("address_line") },
        outletType = intel.str("outlet_type"),
        mainCategories = intel.strList("main_categories"),
        existingOrNew = existingOrNew.orEmpty().ifBlank { "Existing" },
        channelType = channelType.orEmpty().ifBlank { "MBO" },
        brandsOnShelf = intel.strList("brands_on_shelf"),
        topSelling = intel.strList("top_selling_brands"),
        whyBdWins = (intel.strList("why_bd_wins") + intel.strList("why_other_brands_win"))
            .ifEmpty { intel.strList("why_brands_win") },
        whyWin = intel.strList("why_bd_wins").ifEmpty {
            // When why_bd_wins is empty or absent, the combined why_brands_win list is used, as
            // for whyBdWins above.
            intel.strList("why_brands_win")
        },
        whyOtherBrandsWin = intel.strList("why_other_brands_win"),
        bdAvailable = intel.str("bd_availability"),
        lowStockReason = intel.strList("low_stock_reasons"),
        lowStockOther = intel.str("low_stock_other"),
        sellsWell = intel.str("bd_sells_well"),
        notMoving = intel.str("bd_not_moving"),
        pricePoints = intel.str("fast_price_points"),
        competitorPricePoints = intel.str("competitor_fast_price_points"),
        ratings = intel.ratingsMap(),
        issues = intel.strList("issues"),
        issueDetail = intel.str("issue_detail"),
        issueOther = intel.str("issue_other"),
        pendingSince = intel.str("pending_since"),
        expectsFromBd = intel.str("expects_from_bd"),
        placeCategories = intel.strList("placement_categories").ifEmpty {
            // Used only when placement_categories is empty. Each category flag must equal "Y",
            // ignoring case, and the output order is fixed.
            buildList {
                if (bed.equals("Y", true)) add("Bedsheets")
                if (bath.equals("Y", true)) add("Towels")
                if (tob.equals("Y", true)) add("Comforters")
                if (others.equals("Y", true)) add("Other")
            }
        },
        placementOther = intel.str("placement_other"),
        orderPotentialRs = intel.str("order_potential_rs").ifBlank {
            // Order value is stored in lakhs; convert to rupees
            orderLacs?.takeIf { it > 0 }?.let { (it * 100000.0).toLong() }?.takeIf { it > 0 }?.toString().orEmpty()
        },
        unlockers = intel.strList("unlockers"),
        response = intel.str("retailer_response"),
        nextAction = intel.str("next_action"),
        responsible = intel.str("responsible"),
        followUpDate = intel.str("follow_up_date"),
        opportunityScore = customerType?.takeIf { it in setOf("A", "B", "C", "D") }
            ?: intel.str("opportunity_score"),
        customerTypeAbc = customerType?.takeIf { it in setOf("A", "B", "C") }
            ?: intel.str("customer_type"),
        smRemarks = smRemarks.orEmpty().ifBlank { intel.str("sm_remarks") },
        monthlyHt = intel.str("monthly_ht_business").ifBlank { intel.str("annual_ht_business") },
        orderPlacedYn = intel.str("order_placed_yn")
            .ifBlank {
                // A bed or bath value of exactly "Y" leaves the answer blank, so this check must
                // stay above the next one. Any other non-blank category value, including a "Y" in
                // tob or others alone, gives "Yes".
                when {
                    (orderLacs ?: 0.0) > 0.0 -> "Yes"
                    bed.equals("Y", true) || bath.equals("Y", true) -> ""
                    listOf(bed, bath, tob, others).any { !it.isNullOrBlank() } -> "Yes"
                    else -> ""
                }
            },
        bedLacs = intel.str("bed_lacs").ifBlank { bed?.takeIf { it.equals("Y", true).not() }.orEmpty() },
        bathLacs = intel.str("bath_lacs").ifBlank { bath?.takeIf { it.equals("Y", true).not() }.orEmpty() },
        tobLacs = intel.str("tob_lacs").ifBlank { tob?.takeIf { it.equals("Y", true).not() }.orEmpty() },
        othersLacs = intel.str("others_lacs").ifBlank { others?.takeIf { it.equals("Y", true).not() }.orEmpty() },
        secondarySalesEntries = intel.parseSecondarySalesEntries(),
        secondarySalesMonth = intel.str("secondary_sales_month"),
        secondarySalesYear = intel.str("secondary_sales_year"),
        ndLastFyTurnover = intel.qaStr("last_fy_turnover"),
        ndCurrentBrands = intel.qaStr("current_brands"),
        ndTopBrandsMonthlySales = intel.qaStr("top_brands_monthly_sales"),
        ndCategoryMonthlySales = intel.qaStr("category_monthly_sales"),
        ndSalesTeamSize = intel.qaStr("sales_team_size"),
        ndFieldSalesCount = intel.qaStr("field_sales_count"),
        ndActiveRetailersCount = intel.qaStr("active_retailers_count"),
        ndMonthlyBillingOutlets = intel.qaStr("monthly_billing_outlets"),
        ndStrongestMarket = intel.qaStr("strongest_market"),
        ndCoverageAreas = intel.qaStr("coverage_areas"),
        ndCompetingBrandsYn = intel.qaStr("competing_brands_yn"),
        ndCompetingBrandsList = intel.qaStr("competing_brands_list"),
        ndCreditPeriod = intel.qaStr("credit_period"),
        ndInitialInvestment = intel.qaStr("initial_investment"),
        ndMonthlyTargetCommit = intel.qaStr("monthly_target_commit"),
        ndOutletsActivate3To6Months = intel.qaStr("outlets_activate_3_6_months"),
        ndCustomQa = intel.parseNewDistributorCustomQa()
    )
}

/**
 * An absent key or JSON null gives "". The literal text "null" is also treated as absent, and
 * numbers come back as their text.
 */
private fun JSONObject?.str(key: String): String {
    if (this == null || !has(key) || isNull(key)) return ""
    return optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }.orEmpty()
}

/**
 * Accepts a JSON array or a delimited string. For example, "Bedsheets, Towels|Comforters" gives
 * three items. Any other value type yields an empty list.
 */
private fun JSONObject?.strList(key: String): List<String> {
    if (this == null || !has(key) || isNull(key)) return emptyList()
    val value = opt(key) ?: return emptyList()
    return when (value) {
        is JSONArray -> (0 until value.length())
            .mapNotNull { index -> value.optString(index).trim().takeIf { it.isNotEmpty() && it != "null" } }
        is String -> value
            .split("|", ",", ";")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        else -> emptyList()
    }
}

private fun JSONObject?.ratingsMap(): Map<String, Double> {
    if (this == null || !has("ratings") || isNull("ratings")) return emptyMap()
    val ratings = optJSONObject("ratings") ?: return emptyMap()
    return buildMap {
        val keys = ratings.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // NaN serves as the "not a number" signal, so non-numeric ratings are dropped. For
            // example, {"fit":4,"price":"x"} gives {fit=4.0}.
            val value = ratings.optDouble(key, Double.NaN)
            if (!value.isNaN()) put(key, value)
        }
    }
}

/**
 * Values come from the nested new_distributor_qa object rather than the top level. A missing
 * nested object gives "".
 */
private fun JSONObject?.qaStr(key: String): String {
    if (this == null) return ""
    val qa = optJSONObject("new_distributor_qa") ?: return ""
    if (!qa.has(key) || qa.isNull(key)) return ""
    return qa.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }.orEmpty()
}

private fun JSONObject?.parseNewDistributorCustomQa(): List<NewDistributorCustomQa> {
    if (this == null) return emptyList()
    val qaRoot = optJSONObject("new_distributor_qa") ?: return emptyList()
    if (!qaRoot.has("custom_qa") || qaRoot.isNull("custom_qa")) return emptyList()
    val array = qaRoot.optJSONArray("custom_qa") ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            // Array entries that are not objects are skipped.
            val item = array.optJSONObject(index) ?: continue
            val question = item.optString("question").trim().takeIf { it.isNotEmpty() && it != "null" }.orEmpty()
            val answer = item.optString("answer").trim().takeIf { it.isNotEmpty() && it != "null" }.orEmpty()
            // An entry is kept if either side has text, so one side may be empty.
            if (question.isNotBlank() || answer.isNotBlank()) {
                add(NewDistributorCustomQa(question = question, answer = answer))
            }
        }
    }
}

/**
 * Precedence runs from a stored visit_focus, to a Leave or Holiday customer name, then
 * draftPartyKind, then channel, then linked IDs, and defaults to "Retailer visit".
 */
private fun inferVisitFocus(visit: DsrMarketVisit, intel: JSONObject?): String {
    intel?.optString("visit_focus")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }?.let { return it }
    val customer = visit.customerName?.trim().orEmpty()
    if (customer.equals("Leave", ignoreCase = true)) return "Leave"
    if (customer.equals("Holiday", ignoreCase = true)) return "Holiday"
    val draftKind = visit.draftPartyKind?.trim()?.lowercase()
    // Only a distributor that is still a draft becomes "New distributor".
    if (draftKind == "distributor") return if (visit.isDraft == true) "New distributor" else "Distributor visit"
    if (draftKind == "retailer") return "Retailer visit"
    val channel = visit.channelType?.trim()?.uppercase().orEmpty()
    return when {
        // Matching happens after uppercasing, so any channel containing "dist" in any case counts
        // as a distributor.
        channel == "AWD" || channel.contains("DIST") -> "Distributor visit"
        // Linked IDs are consulted only when the channel matches neither rule. A retailer link is
        // checked before a distributor link.
        channel == "MBO" || channel == "ARS" -> "Retailer visit"
        visit.linkedRetailerId != null -> "Retailer visit"
        visit.linkedDistributorId != null -> "Distributor visit"
        else -> "Retailer visit"
    }
}

/**
 * The result is ordered by year and then month, whatever order the stored entries were in.
 */
private fun JSONObject?.parseSecondarySalesEntries(): List<SecondarySalesMonthEntry> {
    if (this == null || !has("secondary_sales_entries") || isNull("secondary_sales_entries")) return emptyList()
    val array = optJSONArray("secondary_sales_entries") ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val year = item.optInt("year", 0)
            val month = item.optInt("month", 0)
            // A missing year or month defaults to 0 and fails this check. Any year before 2000 is
            // also dropped.
            if (year < 2000 || month !in 1..12) continue
            add(
                SecondarySalesMonthEntry(
                    year = year,
                    month = month,
                    amountLacs = item.optString("amount_lacs").trim().takeIf { it != "null" }.orEmpty(),
                    notes = item.optString("notes").trim().takeIf { it != "null" }.orEmpty()
                )
            )
        }
    }.sortedWith(compareBy({ it.year }, { it.month }))
}
