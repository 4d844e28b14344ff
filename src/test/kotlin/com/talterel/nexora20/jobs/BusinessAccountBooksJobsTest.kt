package com.talterel.nexora20.jobs

import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkRow
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tap
import com.talterel.nexora20.startBusiness
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Business account books (Reports (all)), from the app's start, on a new owner's own figures. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessAccountBooksJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)
    private val today = LocalDate.now().toString()

    @Test
    fun theBalanceSheetOfASaleAndAPurchaseBalancesAndItsDebtorsOpenTheOutstanding() {
        // a sale of ₹1,000 to Gita (₹400 received in cash) and a purchase of ₹600 on credit from a seller not kept as a party
        val t = newOwner("ac$tag", "Owner#$tag", "Asha $tag")
        val gita = Regex("\"id\": ?(\\d+)").find(stubCall("hop/customers", """{"company":"Gita $tag"}""", t))!!.groupValues[1]
        stubCall("hop/party-transactions", """{"txn_type":1,"customer_id":$gita,"txn_date":"$today","amount":1000,"received_amount":400}""", t)
        stubCall("hop/party-transactions", """{"txn_type":2,"bill_to_name":"Mill $tag","txn_date":"$today","amount":600}""", t)
        app.startBusiness("ac$tag", "Owner#$tag")
        app.openPage("Reports (all)")
        app.tap("Balance Sheet")   // runs as on today
        app.tap("Run")
        // cash 400 + debtors 600 against the profit 400 + creditors 600
        app.checkRow("Total assets", "₹ 1,000")
        app.checkRow("Total liabilities & equity", "₹ 1,000")
        app.checkRow("Balanced", "Yes")
        // the debtors' line opens the book its account names: the party-wise outstanding as on the same day
        app.tap("Sundry debtors")
        app.check("Party-wise Outstanding")
        app.checkRow("Total receivable", "₹ 600")
        app.check("Gita $tag")
        app.tap("Gita $tag") // her row opens her statement
        app.checkRow("Closing balance", "₹ 600")
    }
}
