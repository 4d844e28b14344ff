package com.talterel.nexora20.jobs

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pump
import com.talterel.nexora20.check
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.ui.lock.AppLock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Issue 11's Business office jobs (staff, duty, One Office, settings, passcode, app lock), each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessOfficeJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    /** No PIN stays, and an owner's next sign-in offers the shell chooser again (ADMIN is never reopened). */
    @After
    fun reset() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        AppLock.clear(ctx)
        runBlocking { NexoraAppGraph.tokenManager(ctx).saveLastActiveShell(NexoraShell.ADMIN.name) }
    }

    private fun type(field: String, value: String) = app.onNodeWithText(field).performTextReplacement(value)

    private fun tap(text: String) {
        runCatching { app.onAllNodesWithText(text, useUnmergedTree = true).onLast().performClick() }
            .onFailure { throw AssertionError(app.texts().toString(), it) }
        app.settle(2_000)
    }

    /** A call on the stand-in from outside the app (another person's phone); gives the answer's body. */
    private fun server(path: String, body: String, token: String? = null, method: String = "POST"): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = method != "DELETE"
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (c.doOutput) c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun token(answer: String) = Regex("\"access_token\": ?\"([^\"]+)\"").find(answer)!!.groupValues[1]

    /**
     * Job 15. The passcode stays with the workspace for the whole run, so the job runs in a new
     * owner's own workspace: the owner sets the passcode, then merging two parties (a guarded
     * change) asks for it, a wrong one is refused and the right one lets the merge through.
     */
    @Test
    fun theOwnersChangePasscodeGuardsAPartyMerge() {
        val owner = "own$tag"
        val t = newOwner(owner)
        server("hop/customers", """{"company":"Keep $tag"}""", t)
        server("hop/customers", """{"company":"Drop $tag"}""", t)
        app.startBusiness(owner, "Owner#$tag")
        app.openPage("Change passcode (bill edits)")
        type("New passcode (4–8 digits)", "2468")
        type("Type it again", "2468")
        tap("Set passcode")
        app.check("Passcode set")

        app.openPage("Parties")
        app.onAllNodesWithContentDescription("Edit").onFirst().performClick()
        app.settle(1_000)
        app.check("Edit party")
        type("Merge with party", "Drop $tag")
        app.mainClock.autoAdvance = false
        tap("Merge")
        app.check("Enter the change passcode")
        type("Passcode", "1357")
        tap("OK")
        app.check("That passcode is wrong.")
        type("Passcode", "2468")
        tap("OK")
        app.check("Keep $tag")
        assertFalse(app.texts().toString(), app.shows("Drop $tag"))
    }

    /** A new owner with a workspace of its own (for what stays with a workspace); gives its token. */
    private fun newOwner(name: String): String =
        token(server("signup", """{"username":"$name","password":"Owner#$tag","full_name":"Oscar $tag","workspace_name":"Firm $tag",
            "secret_question":"What was the name of your first pet?","secret_answer":"Rex"}"""))

    /**
     * Job 14. The owner saves the firm profile, and a deleted bill comes back from the recycle bin
     * into the sale invoices.
     */
    @Test
    fun theFirmProfileIsSavedAndADeletedBillIsRestored() {
        val owner = "set$tag"
        val t = newOwner(owner)
        val id = Regex("\"party_txn_id\": ?(\\d+)").find(server("hop/party-transactions",
            """{"txn_type":1,"party_type":"customer","bill_to_name":"Walk-in $tag","txn_number":"INV-$tag","lines":[{"item_name":"Sheet","qty":2,"rate":500,"tax_pct":5}]}""", t))!!.groupValues[1]
        server("hop/party-transactions/$id", "", t, "DELETE")
        app.startBusiness(owner, "Owner#$tag")
        app.openPage("Company profile")
        type("Firm name", "Sunrise Linen $tag")
        tap("Save profile")
        app.check("Profile saved")

        app.openPage("Recycle bin")
        app.check("INV-$tag · Walk-in $tag · ₹1050")
        tap("Restore")
        app.check("The recycle bin is empty.")
        app.openPage("Sale Invoices")
        app.check("INV-$tag")
    }

    /** Job 16. The Business user sets an app PIN from the drawer; after the away time the app asks for it. */
    @Test
    fun anAppPinLocksTheBusinessUserAfterTheAwayTime() {
        app.startBusiness()
        app.openPage("App lock (PIN)")
        type("New PIN (4–6 digits)", "2580")
        type("Type the PIN again", "2580")
        tap("Set PIN")
        app.check("PIN set")

        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        AppLock::class.java.getDeclaredField("lastStop").run {
            isAccessible = true
            setLong(null, getLong(null) - 61_000)
        }
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.settle(1_000)
        app.check("NEXORA is locked")
        type("PIN", "1111")
        tap("Unlock")
        app.check("Wrong PIN")
        type("PIN", "2580")
        tap("Unlock")
        assertFalse(app.shows("NEXORA is locked"))
        app.check("App lock is on")
    }

    /** Job 11. The Business user starts the day from Team duty, ends it again and finds the day in My attendance. */
    @Test
    fun theWorkDayStartsAndEndsFromTeamDuty() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.startBusiness()
        app.openPage("Team duty")
        app.check("Not on duty")
        app.mainClock.autoAdvance = false
        tap("Start day")
        tap("Start day")
        app.check("On duty")
        app.check("Started ")
        tap("End day")
        app.check("Not on duty")
        // The month's log holds the day just worked (a few seconds: absent by the day rules).
        tap("My attendance")
        val day = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("EEE, d MMM", java.util.Locale.ENGLISH))
        app.check(day)
        app.check("Absent · ")
        // A change asked for the day waits for approval.
        app.onAllNodesWithText(day).onFirst().performClick()
        app.pump()
        app.dialogType("What should be changed?", "Started at 9, forgot the app")
        app.dialogTap("Send request")
        app.check("Waiting for approval · ")
    }

    /** Job 12 (My Work). The Business user adds a task with its due date and marks it done. */
    @Test
    fun aTaskIsAddedToMyWorkAndMarkedDone() {
        app.startBusiness()
        app.openPage("My Work")
        type("New task", "Call the mill $tag")
        type("Due (yyyy-mm-dd)", "2026-01-15")
        tap("Add task")
        app.check("Call the mill $tag · open · due ")
        tap("Mark done")
        app.check("Call the mill $tag · done")
    }

    /** Job 17 (Help & feedback). A ticket goes with a screenshot; a reply and a rating stay on it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the screenshot draws the app's window
    fun aFeedbackTicketWithAScreenshotTakesAReplyAndARating() {
        app.startBusiness()
        app.openPage("Help & feedback")
        type("What went wrong, or what would help?", "Stock report slow $tag")
        tap("Send feedback")
        app.check("Stock report slow $tag · open · screen.jpg")
        type("Reply to the latest ticket", "It takes a minute $tag")
        tap("Send reply")
        app.check("${Seed.BUSINESS}: It takes a minute $tag")
        tap("Helpful")
        app.check("Rated helpful")
    }

    /**
     * Job 10. The owner keeps a staff member's monthly salary, and the team invite shows the seats
     * the server counts: a new workspace has its one seat taken by the owner.
     */
    @Test
    fun staffAreKeptWithTheirSalaryAndTheInviteShowsTheSeats() {
        val owner = "stf$tag"
        newOwner(owner)
        app.startBusiness(owner, "Owner#$tag")
        app.openPage("Salary")
        type("Staff name", "Ravi $tag")
        type("Designation", "Cutter")
        type("Monthly salary", "18000")
        tap("Save staff")
        app.check("Ravi $tag · Cutter · ₹18,000 / month")
        app.mainClock.autoAdvance = false
        tap("Invite to the app")
        app.check("1 of 1 seats used")
    }
}
