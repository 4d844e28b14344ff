package com.talterel.nexora20.jobs

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 23, the Business forecast's tabs and its purchase order, and the reports' insights card, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessForecastJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private val today = LocalDate.now()

    private fun tap(text: String) = app.tapFirst(text)

    /** A firm of its own (for figures no other test touches), signed up on the stand-in; gives its token. */
    private fun firm(name: String) = newOwner("$name$tag", "Owner#$tag", "Oscar $tag")

    private fun id(answer: String) = Regex("\"id\": ?(\\d+)").find(answer)!!.groupValues[1]

    @Test
    fun theStockForecastPutsWhatRunsShortOnAPurchaseOrderToTheVendorPicked() {
        val t = firm("sf")
        val towel = id(stubCall("hop/products", """{"name": "Towel $tag", "stock_qty": 100, "purchase_price": 50}""", t))
        stubCall("hop/party-transactions", """{"txn_type": 1, "bill_to_name": "Uma", "txn_date": "${today.minusDays(30)}",
            "lines": [{"product_id": $towel, "item_name": "Towel $tag", "qty": 90, "rate": 80}]}""", t)
        stubCall("hop/vendors", """{"company": "Mill $tag"}""", t)
        app.startBusiness("sf$tag", "Owner#$tag")
        app.openPage("Forecast")
        tap("Stock")
        // 90 sold in 90 days leaves 10, ten days' stock: 27 more cover 30 days past the 7 an order takes.
        app.check("Stock 10 · sells 1 a day · 10 days left")
        app.check("Order 27 by")
        tap("Make purchase order (1 items)")
        app.check("about ₹1,350 at cost")
        tap("Mill $tag")
        tap("Confirm order")
        // The order is kept: the forecast counts it on order, the purchase orders list it.
        app.check("27 on order")
        app.openPage("Purchase Order")
        app.check("PO-1")
        app.check("Mill $tag")
    }

    @Test
    fun theCashTabListsTheBillsDueTheCustomersTabEachOnesRhythmAndTheSalesTabTheMonth() {
        val t = firm("cf")
        val ravi = id(stubCall("hop/customers", """{"company": "Ravi $tag", "phone": "98$tag"}""", t))
        listOf(40L, 30L, 20L).forEach { ago ->
            stubCall("hop/party-transactions", """{"txn_type": 1, "party_id": $ravi, "party_type": "customer", "txn_date": "${today.minusDays(ago)}",
                "lines": [{"item_name": "Sheet $tag", "qty": 2, "rate": 300}]}""", t)
        }
        app.startBusiness("cf$tag", "Owner#$tag")
        app.openPage("Forecast")
        // The three bills fall due 30 days after each: one 10 days ago, one today, one in 10 days.
        app.check("Money in and out (3)")
        app.check("10 days late")
        app.check("Enough cash for the next 30 days")
        tap("Customers")
        // Billed every 10 days, last 20 days ago: due 10 days ago.
        app.check("Due now · 10d late")
        app.check("Buys every 10 days")
        app.check("Usual bill ₹600")
        app.check("Buys most: Sheet $tag")
        // On a phone with no dialer the call chip does nothing.
        shadowOf(app.activity.application).checkActivities(true)
        tap("Call → 98$tag")
        app.check("Regular customers may buy about ₹1,800 in the next 30 days (estimate)")
        tap("Sales")
        val soFar = 600 * listOf(40L, 30L, 20L).count { today.minusDays(it).month == today.month && today.minusDays(it).year == today.year }
        app.check("Sold so far ₹${"%,d".format(soFar)} in ${today.dayOfMonth} days, ${today.lengthOfMonth() - today.dayOfMonth} days left")
        app.check("Last 6 months")
    }

    @Test
    fun theReportsInsightsCardSaysTheAiCanBeWrong() {
        app.startBusiness()
        stubCall("hop/party-transactions", """{"txn_type": 1, "bill_to_name": "Gita $tag", "txn_date": "$today", "amount": 450}""",
            NexoraAppGraph.tokenManager(app.activity).peekAccessToken())
        app.openPage("Reports (all)")
        tap("Sale Report")
        tap("Run")
        app.check("Gita $tag")
        tap("✨ AI insights")
        app.check("• Rows: 1")
        app.check("AI can make mistakes. Check important numbers.")
        // the bill's line opens its sheet over the report, and Back closes it on the report as it was
        tap("Gita $tag")
        app.check("Download PDF")
        tap("Back")
        app.checkGone("Download PDF")
        app.check("AI can make mistakes. Check important numbers.")
    }

    @Test
    fun aPagePickedFromTheDrawerClosesTheBillOpenedFromAReportLine() {
        val t = firm("dr")
        stubCall("hop/party-transactions", """{"txn_type": 1, "bill_to_name": "Hari $tag", "txn_date": "$today", "amount": 300}""", t)
        app.startBusiness("dr$tag", "Owner#$tag")
        app.openPage("Reports (all)")
        tap("Sale Report")
        tap("Run")
        tap("Hari $tag")
        app.check("Download PDF")
        app.openPage("Item Master")
        app.checkGone("Download PDF")
        tap("Add item")
        app.check("Type the item's name")   // the page under the sheet took the tap
    }
}
