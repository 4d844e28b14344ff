package com.talterel.nexora20.jobs

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import com.talterel.nexora20.data.api.HopFirm
import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.util.HopSettingsSync
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Business user's Distribution module and firm settings jobs, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessDistSettingsJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    /** An owner's next sign-in offers the shell chooser again (ADMIN is never reopened); the Business UI's main firm is chosen. */
    @After
    fun reset() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        HopFirm.choose(ctx, "", "")
        HopSettingsSync.values.value = null
        ActiveUi.set(ctx, "business")
        runBlocking { NexoraAppGraph.tokenManager(ctx).saveLastActiveShell(NexoraShell.ADMIN.name) }
    }

    private fun type(field: String, value: String) = app.onNode(hasText(field) and hasSetTextAction()).performScrollTo().performTextReplacement(value)

    private fun tap(text: String) {
        runCatching {
            app.onAllNodesWithText(text, useUnmergedTree = true).onLast().run { runCatching { performScrollTo() }; performClick() }
        }.onFailure { throw AssertionError(app.texts().toString(), it) }
        app.settle(2_000)
    }

    /** A call on the stand-in from outside the app (another person's phone); gives the answer's body. */
    private fun server(path: String, body: String, token: String? = null, method: String = "POST"): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = method !in setOf("GET", "DELETE")
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (c.doOutput) c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun token(user: String = Seed.BUSINESS, password: String = Seed.BUSINESS_PASSWORD) =
        Regex("\"access_token\": ?\"([^\"]+)\"").find(server("auth/login", """{"username":"$user","password":"$password"}"""))!!.groupValues[1]

    private fun id(answer: String, key: String = "id") = Regex("\"$key\": ?(\\d+)").find(answer)!!.groupValues[1]

    /**
     * Distribution, goods received. A company invoice of 10 waits in transit; 4 come, and it
     * stays part received with 6 to come; its shipment's LR is kept; the receipt taken back
     * leaves all 10 to come again; a receipt of all 10 saved again keeps them.
     */
    @Test
    fun goodsReceivedAgainstACompanyInvoiceLeaveTheRestStillToCome() {
        val t = token()
        val mill = id(server("hop/vendors", """{"company":"Mill $tag"}""", t))
        val towel = id(server("hop/dist/articles", """{"name":"Towel $tag","purchase_price":200}""", t))
        server("hop/party-transactions", """{"txn_type":2,"vendor_id":$mill,"txn_number":"CI-$tag",
            "lines":[{"product_id":$towel,"item_name":"Towel $tag","qty":10,"rate":200}]}""", t)
        app.startBusiness()
        app.openPage("Goods received")
        app.check("In transit · 10 qty to come")
        app.onNodeWithText("Mill $tag · CI CI-$tag").performScrollTo().performClick()
        app.pump()
        app.dialogType("Came", "4")
        app.dialogTap("Receive")
        assertTrue(dialogTexts().toString(), "Received 4 qty" in dialogTexts())
        app.dialogType("LR no", "LR-$tag")
        app.dialogTap("Save shipment")
        assertTrue(dialogTexts().toString(), "Shipment saved" in dialogTexts())
        app.dialogTap("Close")
        app.settle(2_000)
        app.check("Part received · 6 qty to come · LR LR-$tag")
        app.onNodeWithText("Mill $tag · CI CI-$tag").performScrollTo().performClick()
        app.pump()
        app.dialogTap("Take back")
        assertTrue(dialogTexts().toString(), "Receipt taken back — its stock went out again." in dialogTexts())
        app.dialogTap("Close")
        app.settle(2_000)
        app.check("In transit · 10 qty to come · LR LR-$tag")
        // All 10 come; saving that receipt again, with no box left to type in, keeps them received.
        app.onNodeWithText("Mill $tag · CI CI-$tag").performScrollTo().performClick()
        app.pump()
        app.dialogType("Came", "10")
        app.dialogTap("Receive")
        app.dialogTap("Save as scanned")
        assertTrue(dialogTexts().toString(), "Billed 10 · received 10 · to come 0" in dialogTexts())
    }

    /** Distribution, SO. A company's SO is saved; the same number again is warned of first, then saved anyway. */
    @Test
    fun aCompanySoIsSavedAndARepeatedNumberIsWarnedOf() {
        app.startBusiness()
        app.openPage("Orders, SO & CI")
        type("Company", "Weave $tag")
        type("SO number", "SO-$tag")
        type("SO amount", "25000")
        tap("Save SO")
        app.check("SO SO-$tag of Weave $tag saved")
        type("SO number", "SO-$tag")
        type("SO amount", "25000")
        tap("Save SO")
        app.check("⚠ SO SO-$tag of Weave $tag is already saved")
        tap("Save anyway")
        assertFalse(app.shows("⚠ SO"))
    }

    /**
     * Distribution, companies and terms: a company is added (a second time refused) and given 45 days' credit, the
     * refusal cleared; its town is changed; a scheme with no name is refused, then one is added, changed and deleted.
     */
    @Test
    fun aCompanyIsAddedAndGivenItsCreditTerms() {
        app.startBusiness()
        app.openPage("Companies & terms")
        type("Company name", "Loom $tag")
        type("City", "Panipat")
        tap("Add company")
        app.check("Loom $tag")
        type("Company name", "Loom $tag")
        tap("Add company")
        app.check("Loom $tag is already a company")
        tap("Loom $tag")
        type("Credit days", "45")
        tap("Save terms")
        app.check("Panipat · credit 45 days")
        app.checkGone("is already a company")
        tap("Loom $tag")
        type("Town", "Karnal")
        tap("Save company")
        app.check("Karnal · credit 45 days")
        tap("Loom $tag")
        tap("Add scheme")
        app.check("Type the scheme's name")
        type("Scheme name", "Diwali $tag")
        type("Scheme discount %", "5")
        type("Valid from", "2026-10-01")
        type("Valid to", "2026-11-15")
        tap("Add scheme")
        app.check("Diwali $tag · 5.0% · 2026-10-01 to 2026-11-15")
        tap("Diwali $tag · 5.0% · 2026-10-01 to 2026-11-15")
        type("Scheme discount %", "7.5")
        tap("Save scheme")
        app.check("Diwali $tag · 7.5% · 2026-10-01 to 2026-11-15")
        tap("Delete scheme")
        assertFalse(app.shows("Diwali $tag"))
    }

    /** Distribution, price calculator, in the owner's Distributor view: DP ₹100 marked up 25% at 5% GST. */
    @Test
    fun thePriceCalculatorMarksADpUpToAPtr() {
        app.startBusiness(Seed.OWNER, Seed.OWNER_PASSWORD, view = "Distributor")
        app.openPage("Price calculator (mark-up / mark-down)")
        tap("DP")
        type("DP ₹", "100")
        type("My %", "25")
        app.settle(2_000)
        app.check("₹125")
        app.check("with GST ₹131.25")
        app.check("Mark-up 25% on the DP  =  mark-down 20% off the PTR")
    }

    /**
     * Distribution, GST by category. Two articles of a category are at 12% and one has none: the
     * user takes 12% as the category's GST and fills it on the one without.
     */
    @Test
    fun aCategorysGstIsSetAndFilledOnArticlesWithoutIt() {
        val t = token()
        val cat = "zzLinen$tag"   // sorts after other tests' categories
        server("hop/dist/articles", """{"name":"Sheet A $tag","category":"$cat","gst_pct":12,"hsn":"6302"}""", t)
        server("hop/dist/articles", """{"name":"Sheet B $tag","category":"$cat","gst_pct":12,"hsn":"6302"}""", t)
        server("hop/dist/articles", """{"name":"Sheet C $tag","category":"$cat","hsn":"6302"}""", t)
        app.startBusiness()
        app.openPage("GST by category")
        app.check("3 articles · 1 without GST · 12% on 2")
        tap("Use 12%")
        tap("Fill 12% on 1 articles without GST")
        tap("Fill")
        app.check("3 articles · 12% on 3")
    }

    /** Distribution, price changes, in the owner's Distributor view: a DP raised from ₹400 to ₹440 shows as +10%. */
    @Test
    fun aRaisedDpShowsInPriceChanges() {
        val t = token()
        val quilt = id(server("hop/dist/articles", """{"name":"Quilt $tag","category":"Quilts","purchase_price":400}""", t))
        server("hop/dist/articles", """{"id":$quilt,"purchase_price":440}""", t)
        app.startBusiness(Seed.OWNER, Seed.OWNER_PASSWORD, view = "Distributor")
        app.openPage("Price changes")
        type("Search item", "Quilt $tag")
        app.settle(2_000)
        app.check("Quilt $tag")
        app.check("₹400 → ₹440")
        app.check("+10%")
    }

    /** Distribution, My brands: a company is switched onto the register and stays there. */
    @Test
    fun aCompanyIsPutOnMyBrandsRegister() {
        val t = token()
        val brand = id(server("hop/dist/companies/add", """{"company":"Brand $tag"}""", t))
        app.startBusiness()
        app.openPage("My brands (register)")
        app.onNode(isToggleable() and hasText("Brand $tag", substring = true)).performScrollTo().performClick()
        app.settle(2_000)
        assertTrue(Regex("\"id\": $brand, \"company\": \"Brand $tag\"[^}]*\"on\": true").containsMatchIn(server("hop/dist/principals", "", t, "GET")))
        app.openPage("Company profile")
        app.openPage("My brands (register)")
        app.onNode(isToggleable() and hasText("Brand $tag", substring = true) and hasText("On my register", substring = true)).assertExists()
    }

    /** Distribution, Warehouse: an empty quantity is refused; 12 come in by hand, then 5 go out as damaged. */
    @Test
    fun handStockComesInAndGoesOutInTheWarehouse() {
        server("hop/dist/articles", """{"name":"Rug $tag"}""", token())
        app.startBusiness()
        app.openPage("Warehouse")
        tap("Rug $tag")
        tap("Stock in")
        app.check("Type the quantity")
        type("Qty", "12")
        tap("Stock in")
        app.check("In hand 12 · opening 0")
        tap("Rug $tag")
        type("Qty", "5")
        type("Reason", "Damaged")
        tap("Stock out")
        app.check("In hand 7 · opening 0")
    }

    /**
     * Distribution, Terms & margins. A category's default (retailer 20%, mine 10%) is saved; one
     * article takes terms of its own; the default changed asks first as an article follows it;
     * both articles' PTR and ex-mill are worked out from their terms; the own terms are dropped.
     */
    @Test
    fun aCompanysTermsBookSetsItsArticlesPrices() {
        val t = token()
        val mill = id(server("hop/dist/companies/add", """{"company":"Terms $tag"}""", t))
        server("hop/dist/articles", """{"name":"Sheet $tag","category":"Sheets","mrp":1000,"vendor_id":$mill}""", t)
        server("hop/dist/articles", """{"name":"Cover $tag","category":"Sheets","mrp":500,"vendor_id":$mill}""", t)
        app.startBusiness()
        app.openPage("Terms & margins")
        tap("Terms $tag")
        type("Category", "Sheets")
        type("Retailer margin %", "20")
        type("My margin %", "10")
        tap("Save terms")
        app.check("Sheets: retailer 20% · mine 10% · 2 articles follow")
        tap("Cover $tag")
        type("Retailer margin %", "30")
        type("My margin %", "10")
        tap("Save terms")
        app.check("Sheets: retailer 20% · mine 10% · 1 articles follow")
        tap("Sheets: retailer 20% · mine 10% · 1 articles follow")
        type("Retailer margin %", "25")
        type("My margin %", "10")
        tap("Save terms")
        app.check("1 articles follow this default. Their terms change too.")
        tap("Save for all")
        app.check("Sheets: retailer 25% · mine 10% · 1 articles follow")
        repeat(2) { app.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        tap("Apply terms (2)")
        app.check("Saved PTR / ex-mill on 2 articles (price history keeps the old).")
        app.check("MRP 1000 · PTR 750 · ex-mill 675 · retailer 25% · mine 10% (default)")
        app.check("MRP 500 · PTR 350 · ex-mill 315 · retailer 30% · mine 10% (own)")
        tap("Cover $tag")
        tap("Follow the default")
        app.check("Sheets: retailer 25% · mine 10% · 2 articles follow")
    }

    /** Distribution, Retailer payments & follow-up: a retailer owing ₹3,000 is visited and promises ₹2,000. */
    @Test
    fun aRetailersDueIsFollowedUpWithAPromise() {
        val t = token()
        val shop = id(server("hop/customers", """{"company":"Shop $tag"}""", t))
        server("hop/party-transactions", """{"txn_type":1,"customer_id":$shop,"txn_number":"RD-$tag",
            "lines":[{"item_name":"Sheet","qty":2,"rate":1500}]}""", t)
        app.startBusiness()
        app.openPage("Retailer payments & follow-up")
        tap("Shop $tag")
        app.check("owes ₹3000 on 1 bills")
        tap("Visit")
        type("What was said", "Pays next week")
        type("Promised date (YYYY-MM-DD)", "2026-12-24")
        type("Promised amount", "2000")
        tap("Save follow-up")
        app.check("owes ₹3000 on 1 bills · promised 2026-12-24")
        app.check("Visit: Pays next week · pays ₹2000 on 2026-12-24")
    }

    /**
     * Distribution, Article Master. A new article saved with no company is asked its company
     * first; its DP raised shows a +10% badge; another is put under the company, then deleted.
     */
    @Test
    fun anArticleIsAddedRepricedAssignedAndDeleted() {
        val t = token()
        server("hop/dist/companies/add", """{"company":"Art $tag"}""", t)
        server("hop/dist/articles", """{"name":"Pillow $tag"}""", t)
        app.startBusiness()
        app.openPage("Article Master")
        tap("+ New article")
        type("Name", "Bedsheet $tag")
        type("MRP", "1200")
        type("DP", "600")
        tap("Save article")
        app.check("Which company is this article from?")
        tap("Art $tag")
        tap("Save article")
        app.check("Saved Bedsheet $tag ✓")
        tap("Bedsheet $tag")
        type("DP", "660")
        tap("Save article")
        app.check("DP ▲ 10.0%")
        tap("Select")
        tap("Pillow $tag")
        tap("Art $tag")
        app.check("1 article(s) now under Art $tag")
        tap("Select")
        tap("Pillow $tag")
        tap("Delete 1")
        app.check("1 article(s) moved to the Recycle bin")
        assertFalse(app.shows("Pillow $tag"))
    }

    /** Distribution, Article Master. An article's details and own price rule are saved, load on its edit, and stay when its MRP is changed. */
    @Test
    fun anArticlesDetailsAndOwnRuleStayOnAPriceEdit() {
        val t = newOwner("art$tag")
        app.startBusiness("art$tag", "Owner#$tag")
        app.openPage("Article Master")
        tap("+ New article")
        type("Name", "Towel $tag")
        type("Brand", "Acme")
        type("Colour", "Blue")
        tap("Mark up ↑")
        type("Rule %", "20")
        tap("Save article")
        app.check("Saved Towel $tag ✓")
        tap("Towel $tag")
        app.onNode(hasSetTextAction() and hasText("Acme")).assertExists()
        type("MRP", "550")
        tap("Save article")
        app.check("MRP 550")
        val a = server("hop/dist/articles", "", t, "GET")
        assertTrue(a, listOf("\"Brand\": ?\"Acme\"", "\"Colour\": ?\"Blue\"", "\"price_rule\": ?\"up\"", "\"price_rule_pct\": ?20").all { Regex(it) in a })
    }

    /** Distribution, companies: a company added with its address and a contact shows them on its edit; its terms open as saved and keep them when the credit days change. */
    @Test
    fun aCompanysContactsAndTermsAreKept() {
        val t = newOwner("com$tag")
        app.startBusiness("com$tag", "Owner#$tag")
        app.openPage("Companies & terms")
        type("Company name", "Mill $tag")
        type("Address", "12 Mill Road")
        type("Contact name", "Ravi")
        type("Contact mobile", "98100")
        tap("Add contact")
        tap("Add company")
        tap("Mill $tag")
        app.check("Ravi · 98100")
        app.onNode(hasSetTextAction() and hasText("12 Mill Road")).assertExists()
        type("Payment terms", "Advance")
        tap("Save terms")
        tap("Mill $tag")
        app.onNode(hasSetTextAction() and hasText("Advance")).assertExists()
        app.onAllNodesWithText("Mill $tag")[0].performScrollTo().performClick()   // its name tapped again while open
        app.settle(2_000)
        app.onNode(hasSetTextAction() and hasText("Advance")).assertExists()
        type("Credit days", "30")
        tap("Save terms")
        app.check("credit 30 days")
        tap("Mill $tag")
        type("Town", "Karnal")
        tap("Save company")
        app.check("Karnal · credit 30 days")
        val v = server("hop/vendors", "", t, "GET")
        assertTrue(v, listOf("12 Mill Road", "\"Advance\"", "\"Ravi\"").all { it in v })
    }

    /** A new owner with a workspace of its own (for what stays with a workspace); gives its token. */
    private fun newOwner(name: String): String =
        Regex("\"access_token\": ?\"([^\"]+)\"").find(server("signup", """{"username":"$name","password":"Owner#$tag","full_name":"Oscar $tag",
            "workspace_name":"Firm $tag","secret_question":"What was the name of your first pet?","secret_answer":"Rex"}"""))!!.groupValues[1]

    /**
     * Settings, switch firm. The owner adds a second firm from the drawer's firm switcher with
     * "Save & switch": the app is then on that firm and calls the server for it.
     */
    @Test
    fun theOwnerAddsASecondFirmAndSwitchesToIt() {
        newOwner("frm$tag")
        app.startBusiness("frm$tag", "Owner#$tag")
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(1_000)
        app.onNode(hasText("Firm $tag  (+ firm)", substring = true) and hasClickAction()).performClick()
        app.settle(1_000)
        tap("+ Add other firm")
        app.dialogType("Firm / company name *", "Branch $tag")
        app.dialogTap("Save & switch")
        app.settle(2_000)
        app.check("Branch $tag  ▾")
        assertEquals("Branch $tag", HopFirm.currentName)
        val firm = server("hop/firms", "", token("frm$tag", "Owner#$tag"), "GET")
        assertTrue(firm, Regex("\"name\": \"Branch $tag\"[^}]*\"firm_ws\": \"${HopFirm.current}\"").containsMatchIn(firm))
    }

    /** Settings, print theme. A new owner's bills print in Classic blue; Maroon is picked and stays picked. */
    @Test
    fun aPrintThemeIsPickedAndKept() {
        newOwner("thm$tag")
        app.startBusiness("thm$tag", "Owner#$tag")
        app.openPage("Print theme")
        assertEquals(listOf("Classic blue", "In use"), app.texts().dropWhile { it != "Classic blue" }.take(2))
        app.onAllNodesWithText("Use")[1].performClick()   // Forest green, Maroon, Slate grey offer "Use"
        app.settle(2_000)
        app.openPage("Company profile")
        app.openPage("Print theme")
        assertEquals(listOf("Maroon", "In use"), app.texts().dropWhile { it != "Maroon" }.take(2))
    }

    /** Settings, backup. The owner backs the firm up on the server and restores it as a new firm holding the same parties. */
    @Test
    fun aBackupIsRestoredAsANewFirm() {
        val t = newOwner("bak$tag")
        server("hop/customers", """{"company":"Keep $tag"}""", t)
        app.startBusiness("bak$tag", "Owner#$tag")
        app.openPage("Google Drive")
        tap("Back up now")
        app.check("Backup saved on the server")
        app.check("1 records")
        tap("Restore")
        type("New firm's name", "Copy $tag")
        tap("Restore as a new firm")
        app.check("“Copy $tag” is ready")
        val firm = Regex("\"name\": \"Copy $tag\"[^}]*\"firm_ws\": \"(\\d+)\"").find(server("hop/firms", "", t, "GET"))!!.groupValues[1]
        val c = URL("${StubBackend.baseUrl}/api/v1/hop/customers").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $t")
        c.setRequestProperty("X-Hop-Firm", firm)
        assertTrue("Keep $tag" in c.inputStream.bufferedReader().readText())
    }

    /** Settings, wipe all data (owner only). A wrong password wipes nothing; the owner's password does, and the firm's bills are gone. */
    @Test
    fun theOwnerWipesTheFirmsData() {
        val t = newOwner("wip$tag")
        server("hop/party-transactions", """{"txn_type":1,"party_type":"customer","bill_to_name":"Walk-in $tag","txn_number":"INV-$tag",
            "lines":[{"item_name":"Sheet","qty":1,"rate":500}]}""", t)
        app.startBusiness("wip$tag", "Owner#$tag")
        app.openPage("Wipe all data")
        type("Login password", "Wrong#$tag")
        tap("Wipe this firm's data")
        tap("Wipe")
        app.check("That password is not right.")
        type("Login password", "Owner#$tag")
        tap("Wipe this firm's data")
        tap("Wipe")
        app.check("All data of this Business firm is wiped")
        app.openPage("Sale Invoices")
        assertFalse(app.texts().toString(), app.shows("INV-$tag"))
    }

    /** Settings (bills, GST, print). A new owner switches sale and purchase orders off: Sale Order leaves the drawer. */
    @Test
    fun switchingOrdersOffInSettingsTakesSaleOrderOutOfTheDrawer() {
        newOwner("set$tag")
        app.startBusiness("set$tag", "Owner#$tag")
        app.openPage("Settings (bills, GST, print)")
        app.onAllNodes(isToggleable())[2].performClick()   // estimates, proforma, orders ...
        app.settle(2_000)
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(1_000)
        app.onNode(hasScrollToIndexAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))
            .performScrollToNode(hasText("Delivery Challan"))
        app.check("Payment-In")
        assertFalse(app.texts().toString(), app.texts().contains("Sale Order"))
    }
}
