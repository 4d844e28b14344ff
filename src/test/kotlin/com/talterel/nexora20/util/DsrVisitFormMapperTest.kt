package com.talterel.nexora20.util

import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.NewDistributorCustomQa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A saved DSR market visit mapped back into the visit form for editing. */
@RunWith(RobolectricTestRunner::class)
class DsrVisitFormMapperTest {

    @Test
    fun storedColumnsAndIntelFallBackToEachOther() {
        val fromColumns = DsrMarketVisit(
            customerName = "Shree Textiles", cityArea = "Karol Bagh", areaText = "Delhi West",
            address = "12 Main Rd", customerType = "B", visitIntelJson = """{"address_line":"ignored","customer_type":"C"}""",
        ).toMarketVisitFormDraft()
        assertEquals("Delhi West", fromColumns.selectedArea)
        assertEquals("12 Main Rd", fromColumns.addressLine)
        assertEquals("B", fromColumns.customerTypeAbc)
        assertEquals("Existing", fromColumns.existingOrNew)
        assertEquals("MBO", fromColumns.channelType)

        val fromIntel = DsrMarketVisit(
            visitIntelJson = """{"selected_area":"Lajpat Nagar","address_line":"Shop 4","sm_remarks":"call back"}""",
        ).toMarketVisitFormDraft()
        assertEquals("Lajpat Nagar", fromIntel.cityMarket)
        assertEquals("Lajpat Nagar", fromIntel.location)
        assertEquals("Shop 4", fromIntel.addressLine)
        assertEquals("call back", fromIntel.smRemarks)
        assertEquals("50000", DsrMarketVisit(visitIntelJson = """{"monthly_ht_business":"50000","annual_ht_business":"600000"}""").toMarketVisitFormDraft().monthlyHt)
    }

    @Test
    fun orderFiguresComeFromTheLakhColumnsAndCategoryFlags() {
        val draft = DsrMarketVisit(orderLacs = 2.5, bed = "Y", bath = "1.2", tob = "y").toMarketVisitFormDraft()
        assertEquals("250000", draft.orderPotentialRs)
        assertEquals("Yes", draft.orderPlacedYn)
        assertEquals(listOf("Bedsheets", "Comforters"), draft.placeCategories)
        assertEquals("", draft.bedLacs)
        assertEquals("1.2", draft.bathLacs)

        // A bed or bath "Y" with no order value leaves the answer open.
        assertEquals("", DsrMarketVisit(bath = "Y", others = "0.5").toMarketVisitFormDraft().orderPlacedYn)
        assertEquals("Yes", DsrMarketVisit(others = "0.5").toMarketVisitFormDraft().orderPlacedYn)
        val stored = DsrMarketVisit(orderLacs = 2.5, visitIntelJson = """{"order_potential_rs":"90000","order_placed_yn":"No"}""")
            .toMarketVisitFormDraft()
        assertEquals("90000", stored.orderPotentialRs)
        assertEquals("No", stored.orderPlacedYn)
    }

    @Test
    fun visitFocusFollowsItsOrderOfPrecedence() {
        fun focus(v: DsrMarketVisit) = v.toMarketVisitFormDraft().visitFocus
        assertEquals("Follow-up", focus(DsrMarketVisit(customerName = "Leave", visitIntelJson = """{"visit_focus":"Follow-up"}""")))
        assertEquals("Leave", focus(DsrMarketVisit(customerName = "leave", draftPartyKind = "distributor")))
        assertEquals("New distributor", focus(DsrMarketVisit(draftPartyKind = "Distributor", isDraft = true)))
        assertEquals("Distributor visit", focus(DsrMarketVisit(draftPartyKind = "distributor", isDraft = false)))
        assertEquals("Distributor visit", focus(DsrMarketVisit(channelType = "Sub-dist", linkedRetailerId = 4)))
        assertEquals("Retailer visit", focus(DsrMarketVisit(channelType = "MBO", linkedDistributorId = 5)))
        assertEquals("Distributor visit", focus(DsrMarketVisit(channelType = "Other", linkedDistributorId = 5)))
        assertEquals("Retailer visit", focus(DsrMarketVisit()))
    }

    @Test
    fun intelListsAndNestedAnswersAreReadLeniently() {
        val draft = DsrMarketVisit(
            visitIntelJson = """{
              "brands_on_shelf": "Bombay Dyeing, Spaces|Portico",
              "top_selling_brands": ["Spaces", " ", null],
              "why_bd_wins": [], "why_brands_win": "Quality",
              "ratings": {"fit": 4, "price": "x"},
              "secondary_sales_entries": [{"year":2025,"month":3,"amount_lacs":"1.5"},{"year":2024,"month":11},{"year":1999,"month":1},{"year":2025,"month":13}],
              "new_distributor_qa": {"credit_period": " 30 days ", "custom_qa": [{"question":"Godown?","answer":""},{"question":"","answer":""}, "x"]}
            }""",
        ).toMarketVisitFormDraft()
        assertEquals(listOf("Bombay Dyeing", "Spaces", "Portico"), draft.brandsOnShelf)
        assertEquals(listOf("Spaces"), draft.topSelling)
        assertEquals(listOf("Quality"), draft.whyWin)
        assertEquals(mapOf("fit" to 4.0), draft.ratings)
        assertEquals(listOf(2024 to 11, 2025 to 3), draft.secondarySalesEntries.map { it.year to it.month })
        assertEquals("30 days", draft.ndCreditPeriod)
        assertEquals(listOf(NewDistributorCustomQa(question = "Godown?", answer = "")), draft.ndCustomQa)

        val broken = DsrMarketVisit(customerName = "Asha Store", visitIntelJson = "{not json").toMarketVisitFormDraft()
        assertEquals("Asha Store", broken.shopName)
        assertTrue(broken.brandsOnShelf.isEmpty())
    }
}
