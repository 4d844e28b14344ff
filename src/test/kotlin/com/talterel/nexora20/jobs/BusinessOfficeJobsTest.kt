package com.talterel.nexora20.jobs

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.pump
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import com.talterel.nexora20.typeLast
import com.talterel.nexora20.data.model.NexoraShell
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.gson.JsonParser
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import com.talterel.nexora20.ui.lock.AppLock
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Issue 11's Business office jobs (staff, duty, One Office, settings, passcode, app lock), each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi", shadows = [BusinessOfficeJobsTest.PhoneLocation::class],
    instrumentedPackages = ["com.google.android.gms.location"])
class BusinessOfficeJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    /** No Play services here: the phone's fused location answers a fix at the mill (every other call does nothing). */
    @Implements(LocationServices::class)
    class PhoneLocation {
        companion object {
            @JvmStatic @Implementation
            fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
                Proxy.newProxyInstance(context.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, _ ->
                    val fix = Location("fused").apply { latitude = 28.6139; longitude = 77.2090; accuracy = 5f }
                    if (m.name == "getCurrentLocation") Tasks.forResult(fix) else if (m.returnType == Task::class.java) Tasks.forResult(null) else null
                } as FusedLocationProviderClient
        }
    }

    /** No PIN stays, and an owner's next sign-in offers the shell chooser again (ADMIN is never reopened). */
    @After
    fun reset() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        AppLock.clear(ctx)
        runBlocking { NexoraAppGraph.tokenManager(ctx).saveLastActiveShell(NexoraShell.ADMIN.name) }
    }

    private fun type(field: String, value: String) = app.onNodeWithText(field).performTextReplacement(value)

    private fun tap(text: String) {
        runCatching { app.onAllNodesWithText(text, useUnmergedTree = true).onLast().also { n -> runCatching { n.performScrollTo() } }.performClick() }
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
        app.onNodeWithText("Merge").performScrollTo()   // below the party's details, scrolled to while the clock still runs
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

    /**
     * Job 11. The Business user starts the day from Team duty, ends it again and finds the day in My attendance; a
     * change asked for the day is approved by the owner.
     */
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
        // The owner sees it on the team's sheet and approves it: the day counts as present.
        app.dialogTap("Close")
        tap("This month")
        app.check("Needs your attention · 1 waiting for approval")
        type("Reply", "Fine $tag")
        tap("Approve")
        app.check("Bina Books · present 1 · half 0 · absent 0")
        app.checkGone("Needs your attention")
    }

    /** Job 12 (My Work). The Business user adds a delivery of high priority with its due date, time and notes, edits its title
     * (the rest stays) and marks it done. */
    @Test
    fun aTaskIsAddedToMyWorkAndMarkedDone() {
        app.startBusiness()
        app.openPage("My Work")
        type("New task", "Call the mill $tag")
        type("Due (yyyy-mm-dd)", "2026-01-15")
        type("Due time (hh:mm)", "10:30")
        tap("Delivery"); tap("Priority high")
        type("Notes", "Ask for Ravi $tag")
        tap("Add task")
        val due = com.talterel.nexora20.ui.hop.wkDate("2026-01-15")
        app.check("Call the mill $tag · open · due $due 10:30 · delivery · high")
        tap("Edit task")
        app.onNodeWithText("Ask for Ravi $tag").assertExists()
        type("New task", "Call the dye mill $tag")
        tap("Save task")
        app.check("Call the dye mill $tag · open · due $due 10:30 · delivery · high")
        tap("Mark done")
        app.check("Call the dye mill $tag · done")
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
     * Job 10. The owner keeps a staff member's pay (per day, ESI, PT, PAN), an edit of the designation keeps the rest and
     * the month's pay and dues follow it; the team invite shows the seats the server counts: a new workspace has its one
     * seat taken by the owner.
     */
    @Test
    fun staffAreKeptWithTheirSalaryAndTheInviteShowsTheSeats() {
        val owner = "stf$tag"
        val t = newOwner(owner)
        server("hop/bank-accounts", """{"name":"Cash $tag","opening_balance":5000}""", t)
        app.startBusiness(owner, "Owner#$tag")
        app.openPage("Salary")
        type("Staff name", "Ravi $tag")
        type("Designation", "Cutter")
        type("Monthly salary", "500")
        tap("Per day"); tap("ESI")
        type("PT a month", "200")
        type("PAN", "PAN$tag")
        tap("Save staff")
        app.check("Ravi $tag · Cutter · ₹500 / day")
        tap("Edit")
        app.onNodeWithText("PAN$tag").assertExists()
        type("Designation", "Master")
        tap("Save staff")
        app.check("Ravi $tag · Master · ₹500 / day")
        tap("Pay"); type("Present days", "2"); tap("Cash $tag"); tap("Pay salary")
        app.check("net ₹1,000")
        assertTrue(stubCall("hop/bank-accounts", token = t).contains("\"current_balance\": 4000"))   // paid from the account
        app.check("ESI (employee 0.75% + employer 3.25%) · ₹40 · due")
        app.check("PT · ₹200 · due")
        app.onNodeWithText("Invite to the app").performScrollTo()
        app.mainClock.autoAdvance = false
        tap("Invite to the app")
        app.check("1 of 1 seats used")
    }

    /**
     * Issue 24 (Salary). The owner pays a staff member for the month with an advance recovered, marks the PF due paid
     * and undoes it, reads the insights, drops the pay and the advance, makes a login code and keeps a document; an
     * advance of nothing is refused.
     */
    @Test
    fun staffArePaidWithAdvancesDuesDocumentsAndALoginCode() {
        val owner = "pay$tag"
        newOwner(owner)
        app.startBusiness(owner, "Owner#$tag")
        app.openPage("Salary")
        type("Staff name", "Meena $tag")
        type("Designation", "Tailor")
        type("Monthly salary", "31000")
        tap("PF")
        tap("Save staff")
        app.check("Meena $tag · Tailor · ₹31,000 / month")
        tap("Advance")
        type("Advance amount", "0")
        tap("Give advance")
        app.check("Type the advance amount")
        type("Advance amount", "2000")
        tap("Give advance")
        app.check("Meena $tag · advance ₹2,000")
        tap("Pay")
        val days = java.time.YearMonth.now().lengthOfMonth()
        type("Present days", "$days")
        type("Recover from advance", "500")
        tap("Pay salary")
        // 31000 less the advance recovered and the PF (12% of a basic of half the pay, counted up to 15,000)
        app.check("net ₹28,700")
        app.check("PF (employee + employer) · ₹3,600 · due")
        tap("Mark paid")
        type("Challan ref", "CH$tag")
        tap("Save paid")
        app.check("paid CH$tag")
        tap("Undo paid")
        app.check("₹3,600 · due")
        tap("Pay"); type("Present days", "1"); tap("Pay salary")   // a second pay run for her this month
        tap("Salary insights")
        app.check("1 of 1 staff paid")
        tap("Delete pay"); tap("Delete pay")
        tap("Delete advance")
        app.checkGone("net ₹")
        app.checkGone("advance ₹2,000")
        tap("Make login code"); tap("Make login code")
        app.check("Login code for Meena $tag: ")
        tap("Documents")
        tap("Choose file")
        app.pickFile(java.io.File(app.activity.cacheDir, "card$tag.jpg").apply { writeText("Aadhaar $tag") })
        app.check("Not verified · tap to open")
        tap("✓ Verify")
        app.check("✓ Verified ")
        tap("Remove")
        app.dialogTap("Remove")
        app.check("Removed")
        app.checkGone("✓ Verified ")
    }

    @Test
    fun theTeamTreeShowsWhoReportsToWhomUnderYou() {
        val t = newOwner("tre$tag")
        val me = Regex("\"id\": ?(\\d+)").find(stubCall("invites/team", null, t))!!.groupValues[1]
        server("hop/salary/staff", """{"name": "Chandu $tag", "user_id": $me}""", t)
        app.startBusiness("tre$tag", "Owner#$tag")
        app.openPage("Salary")
        type("Staff name", "Asha $tag"); tap("Add employee")
        type("Staff name", "Bina $tag"); tap("Add employee")
        tap("Make login code")
        tap("Admin"); tap("Asha $tag"); tap("Make login code")
        app.check("Login code for Bina $tag: ")
        // Asha's form starts from her own kind and manager, not Bina's; Chandu's record keeps its login through an edit.
        app.tapBeside("Make login code", "Asha $tag ·"); app.tapBeside("Make login code", "Reports to no one")
        app.check("Login code for Asha $tag: ")
        app.tapBeside("Edit", "Chandu $tag ·"); tap("Save staff")
        app.checkGone("Cancel edit")
        assertTrue(Regex("\"user_id\": ?$me\\b") in stubCall("hop/salary/staff", null, t))
        app.check("Asha $tag ·  · ₹0 / month · Sees the team's documents (1 people)")
        app.check("Bina $tag ·  · ₹0 / month · Sees all documents")
        val texts = app.texts()
        val you = texts.indexOf("You")
        assertEquals(texts.toString(), listOf("You", "Chandu $tag  ·  No role", "Asha $tag  ·  No role", "└ Bina $tag  ·  No role"),
            texts.subList(you, you + 4))
    }

    /**
     * A member who is not the owner makes a login code with no kind, roles or manager offered (only an owner's are
     * sent); signing up with the code makes the new account that staff record's login in the firm's workspace.
     */
    @Test
    fun aMembersLoginCodeSignsTheStaffMemberUp() {
        app.startBusiness()
        app.openPage("Salary")
        type("Staff name", "Kiran $tag"); tap("Add employee")
        app.tapBeside("Make login code", "Kiran $tag ·")
        assertFalse(app.texts().toString(), app.shows("App login"))
        tap("Make login code")
        val code = app.texts().first { it.startsWith("Login code for Kiran $tag: ") }.substringAfter(": ")
        val answer = server("signup", """{"username":"kir$tag","password":"Staff#$tag","invite_code":"$code"}""")
        val data = { json: String -> JsonParser.parseString(json).asJsonObject["data"].asJsonObject }
        val kiran = data(stubCall("hop/salary/staff", token = token(answer)))["staff"].asJsonArray.first { "Kiran $tag" in it.toString() }
        assertEquals(data(answer)["user"].asJsonObject["id"], kiran.asJsonObject["user_id"])
    }

    /**
     * Issue 24 (Staff & roles). A role is saved and edited (its note and areas kept), staff e-mails are given it and lose it (the last role taken drops the
     * e-mail), an e-mail is removed and the role deleted; an address without @ is refused.
     */
    @Test
    fun staffEmailsAreGivenRolesAndRolesDeleted() {
        newOwner("rol$tag")
        app.startBusiness("rol$tag", "Owner#$tag")
        app.openPage("Staff & roles")
        type("Role name", "Packer$tag")
        tap("Parties: none")
        tap("Save role")
        app.check("Packer$tag · parties view")
        tap("Edit")
        type("Note (optional)", "Packs $tag")
        tap("Approvals: none")
        tap("Save role")
        app.check("Packer$tag · parties view, approvals view")
        tap("Edit")
        app.onNodeWithText("Packs $tag").assertExists()
        tap("Save role")
        type("Staff e-mail", "ravi$tag")
        tap("Add e-mail")
        app.check("Type a staff member's e-mail address")
        type("Staff e-mail", "ravi$tag@firm.in")
        tap("Packer$tag")
        tap("Add e-mail")
        app.check("ravi$tag@firm.in · Packer$tag")
        tap("Packer$tag")
        app.checkGone("ravi$tag@firm.in")
        type("Staff e-mail", "sita$tag@firm.in")
        tap("Add e-mail")
        app.check("sita$tag@firm.in · no role")
        tap("Packer$tag")
        app.check("sita$tag@firm.in · Packer$tag")
        tap("Remove e-mail")
        app.checkGone("sita$tag@firm.in")
        tap("Delete role")
        app.checkGone("Packer$tag")
    }

    /**
     * Issue 24 (Team duty). The team's month sheet counts the day just worked by the day rules, and counts it again
     * by the rules saved (a rule that is no number is refused); a work site is saved where the phone is, a member is
     * linked to it, its radius edited (the member stays), the member unlinked and the site deleted.
     */
    @Test
    fun theTeamSheetFollowsTheDayRulesAndWorkSitesTakeMembers() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.startBusiness()
        app.openPage("Team duty")
        app.check("Team attendance · ${java.time.YearMonth.now()}")
        app.mainClock.autoAdvance = false
        tap("Start day")
        tap("Start day")
        tap("End day")
        type("Full day (hours)", "eight")
        tap("Save day rules")
        app.check("For input string")
        type("Full day (hours)", "8")
        tap("Save day rules")
        app.check("Bina Books · present 0 · half 0 · absent 1")
        type("Full day (hours)", "0")
        type("Half day (hours)", "0")
        tap("Save day rules")
        app.check("Bina Books · present 1 · half 0 · absent 0")
        type("Full day (hours)", "8")
        type("Half day (hours)", "4")
        tap("Save day rules")
        app.check("Bina Books · present 0 · half 0 · absent 1")
        type("Site name", "Mill $tag")
        tap("Save current location as a site")
        app.check("Mill $tag · 200 m · 28.6139, 77.2090")
        tap("Bina Books")
        app.check("✓ Bina Books")
        tap("Edit site")
        type("Radius (m)", "350")
        tap("Save site")
        app.check("Mill $tag · 350 m · 28.6139, 77.2090")
        app.check("✓ Bina Books")
        tap("✓ Bina Books")
        app.checkGone("✓ Bina Books")
        tap("Delete site")
        app.checkGone("Mill $tag")
    }

    /**
     * Issue 24 (Help & feedback). A problem about a page goes with a photo picked from the phone (a file that is no
     * photo is refused); the ticket is rated not helpful with a note, closed, reopened and replied to.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the picked photo is decoded and re-encoded
    fun aProblemGoesWithAPhotoAndItsTicketIsClosedReopenedAndAnswered() {
        app.startBusiness()
        app.openPage("Help & feedback")
        type("What went wrong, or what would help?", "Bill print cut $tag")
        tap("Problem")
        type("Page it is about", "Bills")
        tap("Attach a photo instead")
        app.pickFile(java.io.File(app.activity.cacheDir, "notes$tag.txt").apply { writeText("no photo") })
        app.check("Could not read that photo")
        tap("Attach a photo instead")
        val png = java.io.File(app.activity.cacheDir, "cut$tag.png")
        png.outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        app.pickFile(png)
        app.check("Photo attached ✓")
        tap("Send feedback")
        app.check("Bill print cut $tag · open · screen.jpg · problem · Bills")
        type("Why not helpful?", "Still cut $tag")
        tap("Not helpful")
        app.check("Rated not helpful")
        tap("Close")
        app.check("Bill print cut $tag · closed")
        tap("Reopen")
        app.check("Bill print cut $tag · open")
        tap("Reply here")
        type("Reply to the chosen ticket", "Only on A5 $tag")
        tap("Send reply")
        app.check("${Seed.BUSINESS}: Only on A5 $tag")
    }

    /**
     * Issue 24 (Google Drive and backups). The owner's firm goes back to a backup (a wrong password is refused; the
     * data of before is kept as a backup), the backup's file restores into a new firm, and Drive is disconnected.
     */
    @Test
    fun aBackupReplacesTheFirmItsFileMakesANewFirmAndDriveIsDisconnected() {
        val owner = "rst$tag"
        val t = newOwner(owner)
        server("hop/customers", """{"company":"Keep $tag"}""", t)
        val consent = Regex("\"oauth_url\": ?\"([^\"]+)\"").find(server("storage/connect", "{}", t))!!.groupValues[1]
        (URL(consent).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode
        app.startBusiness(owner, "Owner#$tag")
        app.openPage("Google Drive")
        tap("Back up now")
        app.check("1 records")
        server("hop/customers", """{"company":"Later $tag"}""", t)
        tap("Replace")
        type("Login password", "Wrong#$tag")
        tap("Replace this firm's data")
        app.check("That password is not right.")
        tap("Replace")
        type("Login password", "Owner#$tag")
        tap("Replace this firm's data")
        app.check("Done — this firm is back to the backup.")
        app.check("Before replace")
        assertFalse(stubCall("hop/customers", token = t).contains("Later $tag"))
        val name = Regex("\"name\": ?\"(backup-\\d+)\"").find(stubCall("hop/backups", token = t))!!.groupValues[1]
        val file = java.io.File(app.activity.cacheDir, "$name.kunwar").apply { writeText(stubCall("hop/backups/$name", token = t)) }
        tap("Restore from a backup file")
        app.pickFile(file)
        app.check("Backup file · 1 records in the file")
        type("Name of the restored firm", "From file $tag")
        tap("Restore into a new firm")
        app.check("Restored as “From file $tag”")
        app.check("Google Drive connected")
        tap("Disconnect Google Drive")
        app.check("Google Drive disconnected")
    }

    /**
     * Issue 24 (Settings). How the firm works sets its level of team rules; a switch changed since goes back with the
     * level's rules; the page is marked Tested & Passed with the checks it passed.
     */
    @Test
    fun howTheFirmWorksSetsItsLevelAndItsRulesComeBack() {
        val owner = "how$tag"
        val t = newOwner(owner)
        app.startBusiness(owner, "Owner#$tag")
        app.openPage("Settings (bills, GST, print)")
        tap("With a small team")
        app.check("Team rules: team level")
        app.onAllNodes(isToggleable()).onFirst().performClick()
        app.settle(2_000)
        assertTrue(stubCall("hop/app-settings", token = t).contains("\"doc_estimate_on\": false"))
        tap("Back to the level's rules")
        assertTrue(stubCall("hop/app-settings", token = t).contains("\"doc_estimate_on\": true"))
        app.check("Team rules: team level")
        tap("  Tested & Passed — 1 screens")
        app.check("✓ Each switch is saved at once")
        // An extra bill field switched on and named in the sale settings shows on a new invoice, is saved with it and comes back on its edit.
        app.onNodeWithContentDescription("Bill field 1").performScrollTo().performClick()
        type("Bill field 1 name", "Lot no")
        tap("Save sale settings")
        assertTrue(stubCall("hop/app-settings", token = t).contains("\"xf_txn1_name\": \"Lot no\""))
        app.openPage("Sale Invoices")
        tap("New invoice")
        app.typeLast("Party", "Lot $tag"); app.typeLast("Item", "Cap"); app.typeLast("Rate", "100"); app.typeLast("Lot no", "L-$tag")
        tap("Save")
        assertTrue(stubCall("hop/party-transactions?q=Lot%20$tag", token = t).contains("\"txn1\": \"L-$tag\""))
        tap("Lot $tag"); tap("Edit bill")
        app.waitUntil(15_000) { app.onAllNodesWithText("L-$tag").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Issue 24 (Team duty, the team). The owner removes a member from the team: his open task goes to the person
     * picked and his login is blocked; removing oneself is refused.
     */
    @Test
    fun theOwnerRemovesAMemberAndHisTaskGoesToTheOnePicked() {
        val t = token(server("auth/login", """{"username":"${Seed.OWNER}","password":"${Seed.OWNER_PASSWORD}"}"""))
        server("hop/work/tasks", """{"title":"Visit mill $tag","assigned_to":102,"status":"open"}""", t)
        app.startBusiness(Seed.OWNER, Seed.OWNER_PASSWORD)
        app.openPage("Team duty")
        app.check("Olivia Owner · off duty")
        app.mainClock.autoAdvance = false
        app.onAllNodesWithText("Remove from team").onFirst().performClick()
        app.pump()
        app.dialogTap("Remove")
        assertTrue(dialogTexts().toString(), dialogTexts().any { "You can't remove yourself" in it })
        app.dialogTap("Cancel")
        app.onAllNodesWithText("Remove from team")[1].performClick()
        app.pump()
        assertTrue(dialogTexts().toString(), dialogTexts().contains("• Tasks: 1"))
        app.dialogTap("Olivia Owner")
        app.dialogTap("Remove")
        app.check("Bharat Field removed — access off, login blocked")
        app.checkGone("Bharat Field · off duty")
        assertTrue(stubCall("hop/work/tasks", token = t).contains(Regex("\"title\": \"Visit mill $tag\"[^}]*\"assigned_to\": 101")))
    }
}
