package com.talterel.nexora20.jobs

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.drawer
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapBeside
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The BD shell's viewing jobs (issue 26): a catalogue's in-app preview, Ask Nexora's bill card, the To-Do reminder setup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdViewJobsTest {
    @get:Rule
    val app = appRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() = app.signInAsBd()

    private fun server(method: String, path: String, body: String, type: String = "application/json"): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = method != "GET"
        c.setRequestProperty("Authorization", "Bearer " + NexoraAppGraph.tokenManager(app.activity).peekAccessToken())
        c.setRequestProperty("Content-Type", type)
        if (method != "GET") c.outputStream.use { it.write(body.toByteArray(Charsets.ISO_8859_1)) }
        return c.inputStream.readBytes().toString(Charsets.ISO_8859_1)
    }

    private fun bill(party: String) = server("POST", "hop/party-transactions", """{"txn_type": 1, "bill_to_name": "$party", "received_amount": 200,
        "lines": [{"item_name": "Sheet $tag", "qty": 2, "unit": "pcs", "rate": 1250}, {"item_name": "Towel $tag", "qty": 3, "rate": 100}]}""")
        .let { Regex("\"party_txn_id\": ?(\\d+)").find(it)!!.groupValues[1] }

    @Test
    fun aCatalogueOpensInTheAppsOwnPdfViewer() {
        // A real PDF (the stand-in's print of a bill) kept on Drive in the Catalogues folder.
        val pdf = server("GET", "hop/party-transactions/${bill("Ram $tag")}/download.pdf", "")
        val b = "----nexora$tag"
        server("POST", "storage/files/upload", "--$b\r\nContent-Disposition: form-data; name=\"folder\"\r\n\r\nCatalogues\r\n" +
            "--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Spring_$tag.pdf\"\r\nContent-Type: application/pdf\r\n\r\n$pdf\r\n--$b--\r\n",
            "multipart/form-data; boundary=$b")
        // The user's consent on Google's page, which the stand-in serves.
        val consent = Regex("\"oauth_url\": ?\"([^\"]+)").find(server("POST", "storage/connect", "{}"))!!.groupValues[1]
        (URL(consent).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode
        app.drawer("Catalogues")
        app.check("Spring_$tag.pdf")
        app.tapBeside("Preview", "Spring_$tag.pdf")
        app.pump(3_000)
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf("NEXORA", "Spring_$tag.pdf")))
        // The viewer got the file the stand-in answered (Robolectric itself can't draw PDF pages): not an empty one.
        assertFalse(dialogTexts().toString(), "PDF file is empty" in dialogTexts())
        app.onAllNodes(hasContentDescription("Close")).onLast().performClick()
        app.pump(1_000)
        assertFalse(dialogTexts().toString(), "Spring_$tag.pdf" in dialogTexts())
    }

    @Test
    fun askingForABillShowsItsCardWithLinesAndTotals() {
        bill("Ram Traders $tag")
        app.mainClock.autoAdvance = false
        app.drawer("Ask Nexora")
        app.settle(2_000)
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("Show the last bill of Ram Traders $tag")
        app.onNode(hasContentDescription("Send")).performClick()
        app.settle(3_000)
        app.check("· Ram Traders $tag")
        app.check("Sale Invoice · ")
        app.check("Sheet $tag  2 pcs × ₹1,250")
        app.check("₹2,500")
        app.check("Total ₹2,800 · Paid ₹200 · Due ₹2,600")
        app.check("Download PDF")
    }

    @Test
    fun theToDoPageAsksOnceToSetUpReminders() {
        app.tap("To-Do")
        app.pump(2_000)
        assertTrue(dialogTexts().toString(), "Set up To-Do reminders" in dialogTexts() && "Allow notifications" in dialogTexts())
        app.dialogTap("Skip for now")
        assertFalse(dialogTexts().toString(), "Set up To-Do reminders" in dialogTexts())
        app.tap("My Day")
        app.tap("To-Do")
        app.pump(2_000)
        assertFalse(dialogTexts().toString(), "Set up To-Do reminders" in dialogTexts())
    }

    @Test
    fun settingsUpdatesReadsTheReleasesPublishedOnTheServer() {
        app.drawer("Settings")
        app.tap("Updates")
        app.check("No release is published yet.")   // the stand-in publishes none; an unread list says "Couldn't read…"
    }
}
