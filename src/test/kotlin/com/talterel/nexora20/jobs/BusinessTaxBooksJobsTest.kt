package com.talterel.nexora20.jobs

import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkRow
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.settle
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tap
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Business GST books (Reports (all)), from the app's start, on a new owner's own bill. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessTaxBooksJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun id(answer: String) = Regex("\"id\": ?(\\d+)").find(answer)!!.groupValues[1]

    /** Opens the book from the menu and runs it. */
    private fun run(book: String) {
        app.tap(book)
        app.tap("Run")
    }

    @Test
    fun gstr1ListsWhatToFixBeforeFilingAndGstr3bTheTaxToPay() {
        val t = newOwner("gt$tag", "Owner#$tag", "Gopal $tag")
        val hari = id(stubCall("hop/customers", """{"company":"Hari $tag","gst_no":"27BAD$tag"}""", t))
        stubCall("hop/party-transactions", """{"txn_type":1,"customer_id":$hari,"txn_date":"${LocalDate.now()}",
            "lines":[{"item_name":"Sheet","qty":2,"rate":500,"tax_pct":5}]}""", t)
        app.startBusiness("gt$tag", "Owner#$tag")
        app.openPage("Reports (all)")
        run("GSTR-1")
        app.checkRow("Total tax", "₹ 50")
        app.check("⚠ GSTR-1 errors (1) — fix before you file")
        app.check("Problem: GSTIN 27BAD$tag is not valid; 1 line(s) without HSN")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.settle(1_000)
        run("GSTR-3B")
        app.checkRow("Net tax payable", "₹ 50")
        app.check("Tax payable")      // the tax to pay, a card of its own: CGST and SGST halves of the 5 % on ₹1,000
        app.check("CGST")
        app.check("₹ 25")
    }
}
