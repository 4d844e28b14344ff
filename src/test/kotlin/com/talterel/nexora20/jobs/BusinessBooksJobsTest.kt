package com.talterel.nexora20.jobs

import com.talterel.nexora20.appRule
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.check
import com.talterel.nexora20.checkRow
import com.talterel.nexora20.openPage
import com.talterel.nexora20.settle
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.tap
import com.talterel.nexora20.texts
import android.content.Intent
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Business books (Reports (all)), each from the app's start, on a new owner's own figures. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessBooksJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)
    private val today = LocalDate.now().toString()

    private fun field(answer: String, key: String) = Regex("\"$key\": ?\"?([^\",}]+)").find(answer)!!.groupValues[1]

    /** A new owner with a firm of its own, holding a sale of ₹1,000 (₹400 received) to Gita and a purchase of ₹600 from the supplier Mill. */
    private fun ownerWithASaleAndAPurchase() {
        val t = newOwner("bk$tag", "Owner#$tag", "Bina $tag")
        val gita = field(stubCall("hop/customers", """{"company":"Gita $tag"}""", t), "id")
        stubCall("hop/party-transactions", """{"txn_type":1,"customer_id":$gita,"txn_date":"$today","amount":1000,"received_amount":400}""", t)
        val mill = field(stubCall("hop/vendors", """{"company":"Mill $tag"}""", t), "id")
        stubCall("hop/party-transactions", """{"txn_type":2,"vendor_id":$mill,"txn_date":"$today","amount":600}""", t)
    }

    @Test
    fun profitAndLossAndTheDayBookShowTheSaleAndThePurchase() {
        ownerWithASaleAndAPurchase()
        app.startBusiness("bk$tag", "Owner#$tag")
        app.openPage("Reports (all)")
        app.tap("Profit & Loss")
        app.tap("Run")
        app.checkRow("Sales", "₹ 1,000")
        app.checkRow("Cost of goods sold", "₹ 600")
        app.checkRow("Net profit", "₹ 400")
        app.tap("PDF") // the book as the server's PDF, opened in the phone's viewer
        var opened: Intent? = null
        repeat(30) { if (opened == null) { app.settle(500); opened = shadowOf(app.activity).nextStartedActivity } }
        assertEquals("application/pdf", opened!!.type)
        val pdf = app.activity.contentResolver.openInputStream(opened!!.data!!)!!.use { it.readBytes().decodeToString() }
        assertTrue(pdf, pdf.startsWith("%PDF") && "(net_profit  400.0)" in pdf)
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.settle(1_000)
        app.tap("Day Book")
        app.tap("Run")
        app.checkRow("Count", "2")
        app.checkRow("Total money in", "₹ 400")
        app.check("Mill $tag")
        app.check("₹ 1,000")
    }

    @Test
    fun thePartyStatementOfAChosenPartyRunsItsBalance() {
        ownerWithASaleAndAPurchase()
        app.startBusiness("bk$tag", "Owner#$tag")
        app.openPage("Reports (all)")
        app.tap("Party Statement")
        app.tap("Party")
        app.dialogTap("Gita $tag") // choosing the party runs the book
        app.checkRow("Total debit", "₹ 1,000")
        app.checkRow("Total credit", "₹ 400")
        app.checkRow("Closing balance", "₹ 600")
        // the summary in statement order: the totals first, the party (sent first) after them
        val order = listOf("• Opening balance", "• Total debit", "• Total credit", "• Closing balance", "• Party")
        assertEquals(order, app.texts().filter { it in order })
        app.tap("Gita $tag")   // the picker, showing the party chosen
        app.dialogTap("Mill $tag")
        app.checkRow("Closing balance", "₹ -600")   // what we owe a supplier: CR, as the app reads a balance
    }
}
