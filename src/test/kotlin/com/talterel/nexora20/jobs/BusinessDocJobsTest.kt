package com.talterel.nexora20.jobs

import androidx.compose.ui.test.onAllNodesWithText
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.appRule
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.check
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.typeLast
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 11, the Business documents, parties, stock and money jobs, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessDocJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun type(field: String, value: String) = app.typeLast(field, value)

    private fun tap(text: String) = app.tapFirst(text)

    /** What another user of the firm has put on the server before: a call the app's own client would make. */
    private fun server(method: String, path: String, body: String) =
        stubCall(path, body, NexoraAppGraph.tokenManager(app.activity).peekAccessToken(), method)

    @Test
    fun aPartyIsAddedCheckedForDuplicatesAndItsLedgerOpened() {
        app.startBusiness()
        app.openPage("Parties")
        tap("Add party"); type("Party name", "Meera Silks $tag"); type("Mobile", "97$tag"); tap("Save")
        tap("Add party"); type("Party name", "Meera Silks $tag"); tap("Save")
        app.check("Save anyway")
        tap("Close")
        tap("Meera Silks $tag")
        app.check("Meera Silks $tag · ledger")
    }

    @Test
    fun aSaleInvoiceIsMadeWithTaxedLinesOpenedAndCancelled() {
        app.startBusiness()
        server("POST", "hop/products", """{"name": "Saree $tag", "selling_price": 500, "gst_pct": 5, "stock_qty": 10}""")
        app.openPage("Sale Invoices")
        tap("New invoice")
        type("Party", "Walk-in $tag")
        type("Item", "Saree $tag"); type("Qty", "2"); type("Rate", "500"); type("GST %", "5")
        tap("Save")
        app.check("Walk-in $tag")
        app.check("₹1,050")
        app.openPage("Item Master")   // opened only now: the sale moved the stock all the same
        app.check("Saree $tag · ₹500 · GST 5% · stock 8")
        app.openPage("Sale Invoices")
        tap("Walk-in $tag")
        app.check("Saree $tag · 2 × 500 · GST 5%")
        tap("Cancel bill"); type("Reason", "Wrong party $tag"); tap("Cancel bill")
        app.check("Cancelled")
        assertTrue(stubCall("hop/party-transactions?q=Walk-in%20$tag", null, NexoraAppGraph.tokenManager(app.activity).peekAccessToken()).contains("Wrong party $tag"))
    }

    @Test
    fun aStockJournalEntryMovesTheItemsStock() {
        app.startBusiness()
        app.openPage("Item Master")
        type("Item name", "Dupatta $tag"); type("Sale price", "90"); type("Opening stock", "10")
        tap("Add item")
        app.openPage("Stock")
        tap("Dupatta $tag · 10")
        type("Qty + / −", "-3"); type("Reason", "damaged")
        tap("Save entry")
        app.check("Dupatta $tag · 7")
    }

    @Test
    fun aBankAccountTakesADepositAndAFixedAssetDepreciates() {
        app.startBusiness()
        app.openPage("Cash & Bank")
        type("Account name", "Union $tag"); type("Opening balance", "500")
        tap("Add account")
        type("Account name", "Canara $tag"); type("Opening balance", "1000")
        tap("Add account")
        tap("Canara $tag · ₹1,000")
        tap("Union $tag")   // Canara's counter account, left behind when Union itself is picked
        tap("Union $tag · ₹500")
        type("Amount", "250")
        tap("Deposit")
        app.check("Union $tag · ₹750")
        tap("Canara $tag · ₹1,000")
        type("Amount", "250")
        tap("Deposit")
        app.check("Canara $tag · ₹1,250")
        app.openPage("Fixed assets")
        type("Asset name", "Loom $tag"); type("Cost", "12000"); type("Life (months)", "12")
        tap("Add asset")
        tap("Run depreciation")
        app.check("Loom $tag · book value ₹11,000")
    }

    @Test
    fun aBillDueTodayIsRemindedOfAndMarkedPaid() {
        app.startBusiness()
        val today = LocalDate.now().toString()
        server("POST", "hop/party-transactions", """{"txn_type": 1, "bill_to_name": "Ravi $tag", "txn_date": "$today", "due_date": "$today", "amount": 800}""")
        app.openPage("Reminders (payment & service)")
        app.check("To collect")
        tap("Send reminder")
        app.check("Reminders sent for")
        tap("Mark paid")
        app.check("Marked paid for")
        assertFalse(app.texts().toString(), app.shows("Marked paid for 0"))
    }

    @Test
    fun aSoldItemsServiceIsDueAndMarkedDone() {
        app.startBusiness()
        val fan = Regex("\"id\": ?(\\d+)").find(server("POST", "hop/products", """{"name": "Fan $tag", "service_period_days": 30}"""))!!.groupValues[1]
        val asha = Regex("\"id\": ?(\\d+)").find(server("POST", "hop/customers", """{"company": "Asha $tag", "mobile": "97$tag"}"""))!!.groupValues[1]
        server("POST", "hop/party-transactions", """{"txn_type": 1, "customer_id": $asha, "txn_date": "${LocalDate.now().minusDays(31)}",
            "lines": [{"product_id": $fan, "qty": 1, "rate": 900}]}""")
        app.openPage("Reminders (payment & service)")
        tap("Service")
        app.check("Fan $tag")
        app.check("1 day late")   // sold 31 days ago, serviced every 30 days
        tap("WhatsApp")
        assertTrue(shadowOf(app.activity).nextStartedActivity.data.toString().startsWith("https://wa.me/97$tag?text="))
        tap("Done")
        app.check("Service done")
        assertFalse(app.texts().toString(), app.shows("Fan $tag"))
    }

    @Test
    fun theSaleReportListsTheBillsOfThePeriod() {
        app.startBusiness()
        server("POST", "hop/party-transactions", """{"txn_type": 1, "bill_to_name": "Lata $tag", "txn_date": "${LocalDate.now()}", "amount": 640}""")
        app.openPage("Reports (all)")
        tap("Sale Report")
        tap("Run")
        app.check("Lata $tag")
    }

    @Test
    fun aBillForAQuickAddedPartyKeepsItsPlaceOfSupplyShipToAndSalesperson() {
        val t = newOwner("pos$tag", "Owner#$tag", "Pooja $tag")
        stubCall("hop/app-settings", """{"bill_salespeople_on": true}""", t, "PUT")
        app.startBusiness("pos$tag", "Owner#$tag")
        app.openPage("Sale Invoices")
        tap("New invoice")
        type("Party", "Tara $tag")
        tap("Add \"Tara $tag\" as a new party")
        type("New party name", "")
        tap("Save party")
        app.check("Enter the party name")   // a party needs its name
        type("New party name", "Tara $tag"); type("Address", "12 Ring Rd, Pune 411001")
        tap("Save party")
        type("Ship to", "Godown 4, Bhiwandi")
        type("Item", "Rug $tag"); type("Qty", "1"); type("Rate", "1000"); type("GST %", "5")
        type("Salesperson", "Ramesh $tag"); type("Commission %", "2")
        app.check("Commission ₹20")
        tap("Save")
        tap("Tara $tag")
        tap("Edit bill")
        app.waitUntil(10_000) { app.onAllNodesWithText("Godown 4, Bhiwandi").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, app.onAllNodesWithText("Ramesh $tag").fetchSemanticsNodes().size)   // its salesperson, in the field
        val saved = stubCall("hop/party-transactions?q=Tara%20$tag", null, t)
        // The place of supply is Maharashtra's code, read from the address's PIN.
        assertTrue(saved, saved.contains("\"place_of_supply\": \"27\"") && saved.contains("Ramesh $tag"))
        tap("Close")
        tap("New invoice")
        type("Party", "Tara")
        tap("Tara $tag")
        app.check("Loyalty points: 10")   // one for each ₹100 of the first bill's ₹1,050
        assertEquals(1, app.onAllNodesWithText("Ramesh $tag").fetchSemanticsNodes().size)   // the customer's usual salesperson, in the field
    }

    @Test
    fun aBillsItemsAreScannedByCodeAddedToTheItemsAndACreditNoteTakesItsBillsLines() {
        val t = newOwner("sc$tag", "Owner#$tag", "Sana $tag")
        stubCall("hop/products", """{"name": "Towel $tag", "barcode": "89$tag", "selling_price": 250, "gst_pct": 5}""", t)
        val c = Regex("\"id\": ?(\\d+)").find(stubCall("hop/customers", """{"company": "Zoya $tag"}""", t))!!.groupValues[1]
        app.startBusiness("sc$tag", "Owner#$tag")
        app.openPage("Sale Invoices")
        tap("New invoice")
        type("Party", "Zoya")
        tap("Zoya $tag")
        type("Barcode", "89$tag"); tap("Add by code")
        type("Barcode", "89$tag"); tap("Add by code")
        app.check("Towel $tag · 2 × 250 · GST 5%")   // the same code twice is one line of two
        type("Barcode", "77$tag"); tap("Add by code")
        app.check("New code 77$tag")
        type("New item name", "Mat $tag"); type("New item rate", "90"); type("New item GST %", "12")
        tap("Save item")
        app.check("Mat $tag · 1 × 90 · GST 12%")
        type("Item", "Rug $tag"); type("Rate", "400")
        tap("Add to items")
        assertTrue(stubCall("hop/products?q=Rug%20$tag", null, t).contains("Rug $tag"))
        tap("Add line")
        tap("Save")
        app.check("Zoya $tag")
        app.openPage("Sale Return / Credit Note")
        tap("New credit note")
        type("Party", "Zoya")
        tap("Zoya $tag")
        app.tapFirst("INV-", substring = true)   // the bill it is against fills its lines
        app.check("Mat $tag · 1 × 90 · GST 12%")
        tap("Save")
        assertTrue(stubCall("hop/party-transactions?customer_id=$c", null, t).contains("\"ref_txn_id\""))
    }

    @Test
    fun aQuotationGoesOutAsACommercialQuotation() {
        app.startBusiness()
        server("POST", "hop/customers", """{"company": "Neha $tag"}""")
        app.openPage("Estimate / Quotation")
        tap("New quotation")
        type("Party", "Neha")
        tap("Neha $tag")
        type("Item", "Linen $tag"); type("Qty", "30"); type("Rate", "210"); type("GST %", "5")
        type("Intro notes", "As discussed on the call")
        type("Shipping", "500")
        tap("Save as commercial quotation")
        app.check("Neha $tag")
        tap("Neha $tag")
        app.check("Commercial Quotation")
        app.check("Linen $tag · 30 × 210 · GST 5%")
    }
}
