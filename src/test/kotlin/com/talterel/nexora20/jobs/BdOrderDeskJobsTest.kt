package com.talterel.nexora20.jobs

import android.content.Intent
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.drawer
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.type
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The BD user's Order Desk tabs, Article Master upload and the Drive sign-in return, from the app's start (issue 10). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdOrderDeskJobsTest {
    @get:Rule
    val app = appRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() = app.signInAsBd()

    /** Feeds [file] to the file picker the last tap opened. */
    private fun pick(file: java.io.File) = app.pickFile(file, 0)

    private fun file(name: String, text: String) = java.io.File(app.activity.cacheDir, name).apply { writeText(text) }

    /** A PDF whose page shows [lines] (uncompressed text, as the stand-in reads it). */
    private fun pdf(vararg lines: String) = "%PDF-1.4\nBT " + lines.joinToString(" ") { "($it) '" } + " ET\n%%EOF\n"

    /** What another user of the workspace has put on the server before: a call the app's own client would make. */
    private fun server(method: String, path: String, body: String, type: String = "application/json"): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + NexoraAppGraph.tokenManager(app.activity).peekAccessToken())
        c.setRequestProperty("Content-Type", type)
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun upload(path: String, name: String, text: String, vararg fields: Pair<String, String>): String {
        val b = "----nexora$tag"
        return server("POST", path, fields.joinToString("") { "--$b\r\nContent-Disposition: form-data; name=\"${it.first}\"\r\n\r\n${it.second}\r\n" } +
            "--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n\r\n$text\r\n--$b--\r\n", "multipart/form-data; boundary=$b")
    }

    private fun id(json: String) = Regex("\"id\": ?(\\d+)").find(json)!!.groupValues[1]

    /** A distributor with a filled order of A1 10, B2 5 and C3 4 pieces; its id and the order's. */
    private fun filledOrder(dist: String): Pair<String, String> {
        val d = id(server("POST", "masters/distributors", """{"firm_name": "$dist"}"""))
        return d to id(upload("filled-orders/upload", "fo_$tag.csv", "item_key,qty,rate\nA1,10,100\nB2,5,200\nC3,4,50\n", "distributor_id" to d))
    }

    private val soPack get() = pdf("SO No: SO-$tag", "Buyer: Mehra Looms $tag", "A1 10 1000", "B2 3 600", "D4 2 100")

    @Test
    fun soPackIsAnalysedMatchedWithItsFilledOrderOpenedAndDeleted() {
        val dist = "Mehra Looms $tag"
        filledOrder(dist)
        app.tap("Order Desk")
        app.tap("Sales Orders")
        app.tap("Upload SO Pack")
        pick(file("so_$tag.pdf", soPack))
        app.settle(4_000)
        app.check("SO-$tag · $dist · 15.0 pcs · ₹1700.0")
        app.check("$dist · General · M 1 · Δ 1 · Miss 1")
        app.check("FO 19.0 pcs · SO 15.0 pcs · Δ -4.0")
        app.check("A1: FO 10.0 · SO 10.0 · match")
        app.check("B2: FO 5.0 · SO 3.0 · mismatch")
        app.check("C3: FO 4.0 · SO 0.0 · missing")
        app.check("D4: FO 0.0 · SO 2.0 · extra")
        app.tapBeside("Delete", "$dist · General")
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("$dist · General"))
        assertFalse(app.texts().toString(), app.shows("A1: FO 10.0"))
    }

    @Test
    fun oneSoOfAMatchIsDeletedAndAMatchOfSeveralSosAsksFirst() {
        val dist = "Mehra Looms $tag"
        filledOrder(dist)
        app.tap("Order Desk")
        app.tap("Sales Orders")
        app.tap("Upload SO Pack")
        pick(file("so3_$tag.pdf", pdf("SO No: SA-$tag", "Buyer: $dist", "A1 10 1000", "B2 3 600", "SO No: SB-$tag", "Buyer: $dist",
            "C3 4 200", "SO No: SC-$tag", "Buyer: $dist", "D4 2 100")))
        app.settle(4_000)
        app.check("$dist · 3 SO(s) · 19.0 pcs · ₹1900.0 pending")
        app.tapBeside("Families", "SO SA-$tag")
        app.check("A1 · 1 line(s) · 10.0 pcs · ₹1000.0")
        app.check("B2 · 1 line(s) · 3.0 pcs · ₹600.0")
        app.tapBeside("Delete SO", "SO SC-$tag")
        app.tap("Yes, delete SO")
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("SO SC-$tag") || app.shows("D4: "))
        app.check("$dist · 2 SO(s) · 17.0 pcs · ₹1800.0 pending")
        app.tapBeside("Delete", "$dist · General")
        app.check("This match holds 2 SOs")
        app.tap("Keep")
        app.check("$dist · General")
        app.tapBeside("Delete", "$dist · General")
        app.tap("Delete the whole match")
        app.tap("Yes, delete all")
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("$dist · General") || app.shows("SO SA-$tag"))
    }

    @Test
    fun commercialInvoiceIsUploadedLinkedToItsSalesOrderAndTrackingDeleted() {
        val dist = "Mehra Looms $tag"
        val (_, fo) = filledOrder(dist)
        val pack = com.google.gson.JsonParser.parseString(upload("mobile/so-pack/analyze/async", "so_$tag.pdf", soPack)).asJsonObject["data"]
        server("POST", "order-fulfillment/so-pack/match-filled-order", """{"filled_order_id": $fo, "so_pack": $pack}""")
        app.tap("Order Desk")
        app.tap("Commercial Invoices")
        app.check("SO-$tag · $dist · no CI yet")
        app.tap("Upload CI")
        pick(file("ci_$tag.pdf", pdf("Invoice No: INV-$tag", "Order Ref: SO-$tag", "Amount: 1600")))
        app.settle(4_000)
        app.check("SO-$tag · $dist · CI INV-$tag · ₹1600.0")
        app.tap("Open CI")   // the invoice's PDF, fetched and handed to a viewer
        val view = generateSequence { shadowOf(app.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(app.activity.contentResolver.openInputStream(view.data!!)!!.readBytes().decodeToString().contains("Invoice No: INV-$tag"))
        app.tapBeside("Delete", "SO-$tag · $dist")
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("SO-$tag"))
    }

    @Test
    fun articleMasterFileIsUploadedWithItsCategoryAndSeasonConfirmed() {
        app.drawer("Article Master")
        app.tap("Upload article master")
        pick(file("am_$tag.csv", "category,brand,size,mrp,ptr\nBed,Lumen $tag,90x100,1499,999\nBed,Lumen $tag,60x90,899,599\nBath,Lumen $tag,70x140,499,\n"))
        app.pump(3_000)
        assertTrue(dialogTexts().toString(), "Suggested: Bed · 3 rows · Bath 1 · Bed 2" in dialogTexts())
        app.dialogType("Custom season", "ss 26")
        app.dialogTap("Apply", 3_000)
        app.settle(2_000)
        app.check("Lumen $tag · 90x100 · MRP 1499.0")
        app.check("Lumen $tag · 60x90 · MRP 899.0")
        app.tapBeside("Open", "Lumen $tag · 70x140")
        app.settle(2_000)
        app.check("Lumen $tag · 70x140 · Bath")
        app.check("MRP 499.0 · PTR — · Season SS-26")
    }

    @Test
    fun driveSignInReturnLinkOpensGoogleDriveConnected() {
        app.drawer("Settings")
        app.tap("Google Drive")
        app.tap("Connect")
        val consent = generateSequence { shadowOf(app.activity).nextStartedActivity }
            .first { it.action == Intent.ACTION_VIEW && it.dataString!!.startsWith("http") }
        val page = (URL(consent.dataString).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        assertEquals(302, page.responseCode)
        app.tap("My Day")
        // The browser opens the app with its return link.
        androidx.test.core.app.ActivityScenario.launch<com.talterel.nexora20.MainActivity>(
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse(page.getHeaderField("Location"))).setClass(app.activity, com.talterel.nexora20.MainActivity::class.java))
        app.settle(20_000)
        app.activatePlanForTest()
        app.settle(3_000)
        app.check("Connected")
        app.tap("Disconnect")
        app.check("Not connected")
    }
}
