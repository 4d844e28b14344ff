package com.talterel.nexora20.jobs

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.typeLast
import com.talterel.nexora20.texts
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The WhatsApp expenses review: a chat's payments asked about, answered and booked, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessWaJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    @Test
    fun aChatPaymentIsSplitOverTwoProjectsAndBookedAsTwoExpenses() {
        // A new owner: a firm of its own, so its review and expenses hold only this chat.
        val token = newOwner("wa$tag", "Owner#$tag", "Wali $tag")
        app.startBusiness("wa$tag", "Owner#$tag")
        importChat("14/12/26, 09:30 - Ravi $tag: Paid ₹1,540 for cement\n14/12/26, 09:31 - Ravi $tag: ok\n")
        // Back on the page, the review asks about the payment that has no project yet.
        app.openPage("Expenses")
        app.openPage("WhatsApp expenses")
        app.check("You may have split this one bill — walk through the parts?")
        app.onAllNodes(hasText("Split over projects") and hasClickAction()).onFirst().run { performScrollTo(); performClick() }
        app.pump()
        app.dialogType("Project 1", "Kiln $tag")
        app.dialogType("Project 2", "Shed $tag")
        app.dialogTap("Done")
        runCatching { app.waitUntil(15_000) { !app.shows("walk through the parts") } }
        assertFalse(app.texts().toString(), app.shows("walk through the parts"))
        runCatching { app.onAllNodesWithText("Save 1 to the books").onLast().performClick() }.onFailure { throw AssertionError(app.texts().toString(), it) }
        app.settle(2_000)
        app.check("1 saved")
        app.openPage("Expenses")
        app.check("2 bills")
        app.check("Ravi $tag")
        val books = stubCall("hop/party-transactions?txn_type=7", token = token)
        assertTrue(books, Regex("\"total_amount\": 770.0").findAll(books).count() == 2 && "Kiln $tag" in books && "Shed $tag" in books)
    }

    @Test
    fun aDraftIsAnsweredByACategoryChipAnotherEditedAndAThirdLeftOut() {
        val token = newOwner("wb$tag", "Owner#$tag", "Wabi $tag")
        stubCall("hop/expense-categories", """{"name": "Cement $tag"}""", token)
        app.startBusiness("wb$tag", "Owner#$tag")
        importChat("14/12/26, 09:30 - Ravi $tag: Paid ₹1,540 for cement\n14/12/26, 10:00 - Mohan $tag: Paid ₹800 for transport\n" +
            "14/12/26, 11:00 - Sunil $tag: Paid ₹300 for tea\n")
        app.openPage("Expenses")
        app.openPage("WhatsApp expenses")
        app.check("What was the ₹1,540 to Ravi $tag for?")
        app.tapFirst("Cement $tag")
        app.checkGone("What was the ₹1,540 to Ravi $tag for?")
        // The first draft is answered: the first "Edit details" is the second draft's.
        openEdit()
        app.dialogType("Amount (₹)", "850")
        app.dialogTap("Save")
        app.checkGone("What was the ₹800 to Mohan $tag for?")
        openEdit()
        app.dialogTap("Leave out")
        app.checkGone("What was the ₹300 to Sunil $tag for?")
        app.openPage("Expenses")
        app.openPage("WhatsApp expenses")
        app.check("₹850")
        app.check("Save 2 to the books")
        assertFalse(app.texts().toString(), app.shows("Paid ₹300 for tea"))
        val review = stubCall("hop/wa/review", token = token)
        assertTrue(review, "\"category\": \"Cement $tag\"" in review)
    }

    @Test
    fun aFlatShadeIsAddedThroughTheLibrarysAddForm() {
        app.startBusiness()
        app.openPage("Fabric library")
        app.tapFirst("Add shade")
        app.tapFirst("Cancel")
        app.checkGone("Shade name")
        app.tapFirst("Add shade")
        app.typeLast("Shade name", "Teal $tag")
        app.typeLast("Shade code", "T$tag")
        app.tapFirst("Save")
        app.check("Teal $tag · T$tag · Needs a texture")
        app.checkGone("Shade name")
    }

    /** Opens the first draft's edit sheet (a dialog with fields: no waiting for Compose to idle). */
    private fun openEdit() {
        app.onAllNodes(hasText("Edit details") and hasClickAction()).onFirst().run { performScrollTo(); performClick() }
        app.pump()
    }

    /** Hands the page's file picker an exported chat of [lines] and remembers the chat as the firm's. */
    private fun importChat(lines: String) {
        val chat = File(File(app.activity.cacheDir, "ai-scan").apply { mkdirs() }, "WhatsApp Chat with Site $tag.txt")
        chat.writeText(lines)
        app.openPage("WhatsApp expenses")
        app.tap("Choose files")
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app.activity, "${app.activity.packageName}.fileprovider", chat)))
        app.check("Where are these expenses from?")
        app.tap("Continue")
        app.check("Site $tag · no party yet")
    }
}
