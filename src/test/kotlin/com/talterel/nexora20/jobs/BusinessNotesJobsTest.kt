package com.talterel.nexora20.jobs

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.texts
import com.talterel.nexora20.typeLast
import java.io.File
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
import org.robolectric.annotation.GraphicsMode

/** Issue 22: the Business notes, repeat bills and Daily Activity pages, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessNotesJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun type(field: String, value: String) = app.typeLast(field, value)

    private fun tap(text: String) = app.tapFirst(text)

    /** What another user of the firm has put on the server before: a call the app's own client would make. */
    private fun server(path: String, body: String) = stubCall(path, body, NexoraAppGraph.tokenManager(app.activity).peekAccessToken())

    private fun bill(party: String, date: LocalDate = LocalDate.now()) = server("hop/party-transactions",
        """{"txn_type": 1, "txn_date": "$date", "bill_to_name": "$party", "lines": [{"item_name": "Saree", "qty": 2, "rate": 500, "tax_pct": 5}]}""")

    /** Taps what opens a dialog with text fields (Compose never idles while one is open), then lets the app run. */
    private fun openDialog(text: String) {
        app.onAllNodesWithText(text).onFirst().run { runCatching { performScrollTo() }; performClick() }
        app.pump()
    }

    private fun gone(text: String) = assertFalse(app.texts().toString(), app.shows(text))

    @Test
    fun aNoteIsAddedPinnedCommentedWithAFileAndPhotoCheckedDoneReopenedAndDeleted() {
        app.startBusiness()
        server("hop/notes", """{"title": "Old $tag", "body": "stale"}""")
        app.openPage("Notes")
        tap("Add note")
        app.onAllNodes(hasText("Save") and hasClickAction()).onFirst().assertIsNotEnabled()   // an empty note is not saved
        type("Title", "Call Tara $tag"); type("Note", "Ask for the order")
        tap("Save")
        tap("Call Tara $tag")
        tap("Pin")
        tap("📌 Call Tara $tag")
        type("Comment", "Called once"); type("Your name", "Olivia")
        tap("Post")
        app.check("Olivia: Called once")
        tap("Attach file")
        app.pickFile(File(app.activity.cacheDir, "quote.txt").apply { writeText("Quote $tag") })
        app.check("File added ✓")
        tap("Open")
        val shadow = shadowOf(app.activity)
        assertTrue(generateSequence { shadow.nextStartedActivity }.any { it.action == Intent.ACTION_VIEW })
        tap("Remove")
        app.check("File removed")
        gone("📎")
        tap("Add photos")
        app.pickFile(File(app.activity.cacheDir, "shelf.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        app.check("Photo added ✓")
        tap("Photo 1")
        tap("Remove photo")
        gone("Photo 1")
        tap("Check")
        app.check("✓✓ Checked by Founder")
        tap("Done")
        app.tapFirst("Call Tara $tag", true)
        app.check("Done by Olivia")
        type("Why reopen", "Not paid yet")
        tap("Reopen")
        app.check("Reopened by User: Not paid yet")
        tap("Back")
        tap("Old $tag")
        tap("Delete")
        gone("Old $tag")
        tap("Select")
        app.tapFirst("📌 Call Tara $tag", true)
        tap("Delete selected")
        gone("Call Tara $tag")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the screenshot draws the app's window
    fun theQuickNoteTakesAScreenshotOfTheScreenBehind() {
        app.startBusiness()
        app.openPage("Team duty")
        tap("Start day")
        app.onAllNodesWithContentDescription("Add a note").onFirst().performClick()
        app.pump()
        app.dialogTap("📸 Take screenshot of the screen behind")
        app.dialogTap("Done")
        app.dialogType("Title", "Screen $tag")
        app.dialogTap("Save", 4_000)
        app.dialogTap("Cancel")
        app.openPage("Notes")
        tap("Screen $tag")
        app.check("Photo 1")
    }

    @Test
    fun aBillIsMadeRepeatingFromItsSheetPausedChangedAndStopped() {
        app.startBusiness()
        bill("Rina $tag")
        app.openPage("Sale Invoices")
        tap("Rina $tag")
        openDialog("Repeat this bill")
        app.dialogTap("week")
        app.dialogTap("Save repeat")
        app.settle()
        app.openPage("Repeat bills")
        app.check("Sale Invoice · Rina $tag")
        app.check("Every week")
        tap("Pause")
        app.check("Paused")
        tap("Resume")
        app.settle()
        gone("Paused")
        openDialog("Edit")
        app.dialogType("Every how many", "2")
        app.dialogTap("Save repeat")
        app.settle()
        app.check("Every 2 weeks")
        tap("Stop")
        app.dialogTap("Stop repeat")
        app.settle()
        gone("Rina $tag")
    }

    @Test
    fun theDailyPageBriefsTheUsersOwnBooksAndExplainsThem() {
        app.startBusiness()
        bill("Tara $tag", LocalDate.now().minusDays(40))
        val uma = Regex("\"party_txn_id\": ?(\\d+)").find(bill("Uma $tag", LocalDate.now().minusDays(40)))!!.groupValues[1]
        server("hop/party-transactions", """{"txn_type": 3, "bill_to_name": "Uma $tag", "amount": 1050, "allocations": [{"txn_id": $uma, "amount": 1050}]}""")
        server("hop/products", """{"name": "Lamp $tag", "stock_qty": 1, "min_stock": 5}""")
        app.openPage("Daily Activity")
        app.check("Here's where your day stands.")
        app.check("Tara $tag")          // the overdue bill's alert
        app.check("Lamp $tag")          // the stock running low
        app.check("Books Health Score")
        app.texts().let { assertEquals(it.toString(), "1/2", it[it.indexOf("Overdue bills collected") + 1]) }   // Uma's paid today
        tap("↗ For me?")
        app.check("What changed & why")
        app.check("Explained below")
    }
}
