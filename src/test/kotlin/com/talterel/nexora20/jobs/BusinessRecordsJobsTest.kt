package com.talterel.nexora20.jobs

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkRow
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.typeLast
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Business pages of a party's account, the business rules, the targets by group, the One Office records and the theme, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessRecordsJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)
    private val today = LocalDate.now().toString()

    private fun id(answer: String) = Regex("\"id\": ?(\\d+)").find(answer)!!.groupValues[1]

    @Test
    fun aSuppliersRowOpensItsStatementAndTheBooksPagesOpenTheirBooks() {
        // a supplier's bill of ₹700, and a sale of ₹1,000 to Gita 40 days ago, unpaid (due after 30 days)
        val t = newOwner("rs$tag", "Owner#$tag", "Asha $tag")
        val weaver = id(stubCall("hop/vendors", """{"company":"Weaver $tag"}""", t))
        stubCall("hop/party-transactions", """{"txn_type":2,"vendor_id":$weaver,"txn_date":"$today","amount":700}""", t)
        val gita = id(stubCall("hop/customers", """{"company":"Gita $tag","city":"Pune"}""", t))
        stubCall("hop/party-transactions", """{"txn_type":1,"customer_id":$gita,"txn_date":"${LocalDate.now().minusDays(40)}","amount":1000}""", t)
        app.startBusiness("rs$tag", "Owner#$tag")
        app.openPage("Parties")
        app.tapFirst("Weaver $tag")   // a supplier's row opens the Party Statement on its entries
        app.check("Purchase Bill")
        app.checkRow("Closing balance", "₹ -700")
        app.openPage("Overdue bills")
        app.check("1 overdue")
        app.check("Gita $tag · INV-1")
        app.openPage("Customer Dashboard")
        app.check("Outstanding ₹1,000")
        app.openPage("Receivables")
        app.checkRow("Total receivable", "₹ 1,000")
        app.openPage("Chart of Accounts")
        app.check("Sundry debtors")
        app.openPage("Profitability")
        app.check("Bill-wise Profit")
    }

    @Test
    fun aPolicyIsCheckedSubmittedAndActivatedAndTheThemeIsKept() {
        app.startBusiness()
        app.openPage("Business rules")
        app.typeLast("Credit days", "forty")
        app.tapFirst("Check")
        app.check("✖ Credit days must be a number")   // a wrong value is refused
        app.typeLast("Credit days", "45")
        app.tapFirst("Check")
        app.check("✔ No problems found")
        app.tapFirst("Submit")
        app.check("submitted")
        app.tapFirst("Activate")
        app.check("revision 3 · active")
        assertTrue("\"credit_days\": \"45\"" in stubCall("hop/work/policies/current", token = token()))
        app.openPage("Theme")
        app.tapFirst("Ruby")
        app.openPage("Dashboard"); app.openPage("Theme")
        app.check("Saved on your account: Ruby")
    }

    @Test
    fun aGroupTargetIsPublishedAndOfficeRecordsAreKeptWithASupplierBillsPdf() {
        val t = newOwner("rt$tag", "Owner#$tag", "Asha $tag")
        val gita = id(stubCall("hop/customers", """{"company":"Gita $tag","city":"Nashik $tag"}""", t))
        stubCall("hop/party-transactions", """{"txn_type":1,"customer_id":$gita,"txn_date":"$today","lines":[{"item_name":"Saree","qty":2,"rate":500,"tax_pct":5}]}""", t)
        stubCall("hop/party-transactions", """{"txn_type":2,"bill_to_name":"Mill $tag","txn_date":"$today","amount":600}""", t)
        app.startBusiness("rt$tag", "Owner#$tag")
        app.openPage("Targets per person")
        app.tapFirst("Pick…")
        app.tapFirst("Nashik $tag")
        app.typeLast("Target amount (₹)", "4000")
        app.tapFirst("Publish target")
        app.check("achieved ₹1,000 (25.0 %)")   // the lines before tax, as a category's target counts them
        app.openPage("Customer occasions")
        app.tapFirst("+ New")
        app.onAllNodes(hasText("Save") and hasClickAction()).onFirst().assertIsNotEnabled()   // a required field is empty
        app.typeLast("Customer *", "Gita $tag")
        app.typeLast("Occasion *", "Birthday")
        app.tapFirst("Save")
        app.check("Gita $tag · Birthday")
        app.openPage("Supplier bills")
        app.tapFirst("+ New")
        app.tapFirst("PB-1 · Mill $tag")
        app.typeLast("Supplier's bill no. *", "S-$tag")
        app.tapFirst("Save")
        app.tapFirst("S-$tag · Mill $tag")
        val saved = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        app.tapFirst("Save PDF · Supplier bill S-$tag.pdf")
        assertEquals("%PDF", saved.toByteArray().copyOf(4).decodeToString())
        assertEquals("application/pdf", shadowOf(app.activity).nextStartedActivity.type)
    }

    private fun token() = com.talterel.nexora20.NexoraAppGraph.tokenManager(app.activity).peekAccessToken()
}
