package com.talterel.nexora20.jobs

import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkRow
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tap
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Business item books (Reports (all)), from the app's start, on a new owner's own items and bills. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessItemBooksJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun id(answer: String) = Regex("\"id\": ?(\\d+)").find(answer)!!.groupValues[1]

    @Test
    fun itemWiseProfitAndLossCostsEachSoldLineAtItsPurchasePrice() {
        val t = newOwner("it$tag", "Owner#$tag", "Isha $tag")
        val sheet = id(stubCall("hop/products", """{"name":"Sheet $tag","purchase_price":300,"selling_price":500,"stock_qty":5}""", t))
        stubCall("hop/party-transactions", """{"txn_type":1,"bill_to_name":"Gita $tag","txn_date":"${LocalDate.now()}",
            "lines":[{"product_id":$sheet,"item_name":"Sheet $tag","qty":2,"rate":500,"tax_pct":0}]}""", t)
        app.startBusiness("it$tag", "Owner#$tag")
        app.openPage("Reports (all)")
        app.tap("Item-wise Profit & Loss")
        app.tap("Run")
        app.checkRow("Total sales", "₹ 1,000")
        app.checkRow("Total cost", "₹ 600")
        app.checkRow("Total profit", "₹ 400")
        app.check("Sheet $tag")     // the item's own row: sold qty plain, its sales, cost and profit in rupees
        app.check("Sold qty")
        app.check("₹ 400")
    }
}
