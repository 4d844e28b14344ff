package com.talterel.nexora20.data.model

/** Local draft for Market Visit / New Distributor flows. */
data class MarketVisitFormDraft(
    val step: Int = 0,
    val visitDate: String = "",
    val visitFocus: String = "",
    val selectedArea: String = "",
    val selectedDistributorId: Long? = null,
    val selectedRetailerId: Long? = null,
    val retailerQuery: String = "",
    val addNewRetailerMode: Boolean = false,
    val areaMarketNotes: String = "",
    val shopName: String = "",
    val ownerName: String = "",
    val mobile: String = "",
    val cityMarket: String = "",
    val distributor: String = "",
    val location: String = "",
    val addressLine: String = "",
    val outletType: String = "",
    val monthlyHt: String = "",
    val mainCategories: List<String> = emptyList(),
    val existingOrNew: String = "Existing",
    val channelType: String = "MBO",
    val brandsOnShelf: List<String> = emptyList(),
    val topSelling: List<String> = emptyList(),
    val whyWin: List<String> = emptyList(),
    val whyBdWins: List<String> = emptyList(),
    val whyOtherBrandsWin: List<String> = emptyList(),
    val bdAvailable: String = "",
    val lowStockReason: List<String> = emptyList(),
    val lowStockOther: String = "",
    val sellsWell: String = "",
    val notMoving: String = "",
    val pricePoints: String = "",
    val competitorPricePoints: String = "",
    val ratings: Map<String, Double> = emptyMap(),
    val issues: List<String> = emptyList(),
    val issueDetail: String = "",
    val issueOther: String = "",
    val pendingSince: String = "",
    val expectsFromBd: String = "",
    val placeCategories: List<String> = emptyList(),
    val placementOther: String = "",
    val orderPotentialRs: String = "",
    val unlockers: List<String> = emptyList(),
    val response: String = "",
    val nextAction: String = "",
    val responsible: String = "",
    val followUpDate: String = "",
    val opportunityScore: String = "",
    val customerTypeAbc: String = "",
    val smRemarks: String = "",
    val orderPlacedYn: String = "",
    val bedLacs: String = "",
    val bathLacs: String = "",
    val tobLacs: String = "",
    val othersLacs: String = "",
    val secondarySalesEntries: List<SecondarySalesMonthEntry> = emptyList(),
    val secondarySalesMonth: String = "",
    val secondarySalesYear: String = "",
    val ndLastFyTurnover: String = "",
    val ndCurrentBrands: String = "",
    val ndTopBrandsMonthlySales: String = "",
    val ndCategoryMonthlySales: String = "",
    val ndSalesTeamSize: String = "",
    val ndFieldSalesCount: String = "",
    val ndActiveRetailersCount: String = "",
    val ndMonthlyBillingOutlets: String = "",
    val ndStrongestMarket: String = "",
    val ndCoverageAreas: String = "",
    val ndCompetingBrandsYn: String = "",
    val ndCompetingBrandsList: String = "",
    val ndCreditPeriod: String = "",
    val ndInitialInvestment: String = "",
    val ndMonthlyTargetCommit: String = "",
    val ndOutletsActivate3To6Months: String = "",
    val ndCustomQa: List<NewDistributorCustomQa> = emptyList(),
    // The saved visit (or server draft) the form edits, if any, and whether it is a draft.
    val editingVisitId: Long? = null,
    val editingDraft: Boolean = false,
) {
    // True when the draft holds anything worth keeping. Only the fields listed here count. A draft
    // filled only in visitDate, selectedRetailerId, retailerQuery, ratings, address fields or the
    // lacs figures still returns false. existingOrNew and channelType start non-blank ("Existing",
    // "MBO") and are not checked, so a fresh MarketVisitFormDraft() returns false.
    fun hasContent(): Boolean {
        // Strings use isNotBlank, so whitespace-only input counts as empty. A custom Q&A row
        // counts only if its question or answer has text, so added but empty rows are ignored.
        // step > 0 makes any draft moved past the first step count as content even with every
        // field empty.
        return visitFocus.isNotBlank() ||
            shopName.isNotBlank() ||
            selectedDistributorId != null ||
            selectedArea.isNotBlank() ||
            ownerName.isNotBlank() ||
            mobile.isNotBlank() ||
            brandsOnShelf.isNotEmpty() ||
            issues.isNotEmpty() ||
            placeCategories.isNotEmpty() ||
            opportunityScore.isNotBlank() ||
            customerTypeAbc.isNotBlank() ||
            smRemarks.isNotBlank() ||
            orderPlacedYn.isNotBlank() ||
            secondarySalesEntries.isNotEmpty() ||
            secondarySalesMonth.isNotBlank() ||
            secondarySalesYear.isNotBlank() ||
            ndLastFyTurnover.isNotBlank() ||
            ndCurrentBrands.isNotBlank() ||
            ndTopBrandsMonthlySales.isNotBlank() ||
            ndCategoryMonthlySales.isNotBlank() ||
            ndSalesTeamSize.isNotBlank() ||
            ndFieldSalesCount.isNotBlank() ||
            ndActiveRetailersCount.isNotBlank() ||
            ndMonthlyBillingOutlets.isNotBlank() ||
            ndStrongestMarket.isNotBlank() ||
            ndCoverageAreas.isNotBlank() ||
            ndCompetingBrandsYn.isNotBlank() ||
            ndCompetingBrandsList.isNotBlank() ||
            ndCreditPeriod.isNotBlank() ||
            ndInitialInvestment.isNotBlank() ||
            ndMonthlyTargetCommit.isNotBlank() ||
            ndOutletsActivate3To6Months.isNotBlank() ||
            ndCustomQa.any { it.question.isNotBlank() || it.answer.isNotBlank() } ||
            step > 0
    }
}
