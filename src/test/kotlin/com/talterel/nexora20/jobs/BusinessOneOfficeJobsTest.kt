package com.talterel.nexora20.jobs

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.dialogNodes
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import com.talterel.nexora20.ui.hop.WaEnquiryShareActivity
import com.talterel.nexora20.ui.hop.wkDate
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Business user's One Office jobs, the share into the WhatsApp inbox and the Guard inbox, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessOneOfficeJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun type(field: String, value: String) = app.onNodeWithText(field).performTextReplacement(value)

    private fun tap(text: String) {
        runCatching { app.onAllNodesWithText(text, useUnmergedTree = true).onLast().also { n -> runCatching { n.performScrollTo() } }.performClick() }
            .onFailure { throw AssertionError(app.texts().toString(), it) }
        app.settle(2_000)
    }

    /** Taps [text] in the newest open dialog (one holding text fields keeps Compose busy, so no finder waits). */
    private fun tapInTopDialog(text: String) {
        val label = dialogNodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        generateSequence(label) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        app.pump()
    }

    /** A call on the stand-in from outside the app (another person's phone); gives the answer's body. */
    private fun server(path: String, body: String?, token: String? = null): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.doOutput = body != null
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { b -> c.outputStream.use { it.write(b.toByteArray()) } }
        return c.inputStream.bufferedReader().readText()
    }

    private fun login(user: String, password: String) = Regex("\"access_token\": ?\"([^\"]+)\"")
        .find(server("auth/login", """{"username":"$user","password":"$password"}"""))!!.groupValues[1]

    /**
     * Job 1. The owner asks the Business user for a task; she approves it and it stands in the
     * calendar under its due day; she asks the owner for one in turn, keeps an expense claim whose
     * total adds its lines, and logs an enquiry, a WhatsApp message and receipts whose cash in hand
     * leaves out the UPI one.
     */
    @Test
    fun oneOfficeWorkRunsFromTaskRequestsToReceipts() {
        server("hop/work/task-requests", """{"to_id":103,"title":"Cut samples $tag","due_on":"2027-03-09"}""",
            login(Seed.OWNER, Seed.OWNER_PASSWORD))
        app.startBusiness()
        app.openPage("Approvals")
        tap("Cut samples $tag")
        app.mainClock.autoAdvance = false
        app.onAllNodes(hasText("Approve") and hasClickAction()).onLast().performClick()
        app.pump()
        tapInTopDialog("Approve")
        app.mainClock.autoAdvance = true
        app.settle(1_000)
        app.check("Approved")
        app.onNodeWithContentDescription("Close").performClick()
        app.settle(1_000)
        app.openPage("Calendar")
        app.check("${wkDate("2027-03-09")} · 1 due")
        app.check("Cut samples $tag")

        app.openPage("My Work")
        tap("Olivia Owner")
        type("Task to ask for", "Send swatches $tag")
        tap("Send request")
        app.openPage("Approvals")
        tap("My requests")
        app.check("Send swatches $tag")

        app.openPage("Expense claims")
        tap("New claim")
        app.check("Spent on")
        type("Spent on", "Auto fare")
        type("Amount", "180")
        tap("Add line")
        type("Spent on", "Lunch")
        type("Amount", "270")
        tap("Add line")
        app.check("· draft · ₹450")

        app.openPage("Enquiries")
        type("Customer", "Ravi Traders $tag")
        type("What they want", "200 bedsheets")
        tap("Add enquiry")
        app.check("Ravi Traders $tag · 200 bedsheets · open")

        app.openPage("WhatsApp inbox")
        type("Message", "Need 50 towels $tag")
        type("Sender name", "Meena")
        tap("Add to inbox")
        app.check("Meena · Need 50 towels $tag · new")

        app.openPage("Receipts")
        type("Received from", "Ravi $tag")
        type("Amount", "1200")
        tap("Record receipt")
        type("Received from", "Asha $tag")
        type("Amount", "500")
        tap("UPI")
        tap("Record receipt")
        app.check("Asha $tag · upi · ₹500")
        app.check("Bina Books · ${wkDate(LocalDate.now().toString())} · cash in hand ₹1,200")
    }

    /** Job 2. A photo with a line of text shared into the app waits in the WhatsApp inbox with its file. */
    @Test
    fun aSharedPhotoLandsInTheWhatsAppInbox() {
        app.startBusiness()
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val photo = File(ctx.cacheDir, "ai-scan/order_$tag.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "Rate for 40 quilts? $tag")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "com.talterel.nexora20.fileprovider", photo))
        Robolectric.buildActivity(WaEnquiryShareActivity::class.java, share).setup()
        app.settle(2_000)
        app.check("📎 order_$tag.jpg")
        tap("Add to inbox")
        app.check("Rate for 40 quilts? $tag · new")
        app.check("📎 order_$tag.jpg")
    }

    /**
     * Job 3. The home page's brief counts the open enquiries; an enquiry left five days without a
     * follow-up shows in the Guard inbox of the top bar, is explained, and its action opens the enquiries.
     */
    @Test
    fun theBriefCountsAndTheGuardFlagsAnEnquiryLeftWaiting() {
        val t = login(Seed.BUSINESS, Seed.BUSINESS_PASSWORD)
        server("hop/front/enquiries", """{"party_name":"Late Co $tag","project_name":"30 curtains",
            "created_at":"${LocalDate.now().minusDays(5)}T10:00:00"}""", t)
        val open = Regex("\"status\": ?\"open\"").findAll(server("hop/front/enquiries", null, t)).count()
        app.startBusiness()
        app.check("Brief for ${LocalDate.now()}")
        app.check("$open open enquiries")
        app.onNodeWithContentDescription("NEXORA Guard — new tasks pending").performClick()
        app.settle(2_000)
        app.check("Enquiry from Late Co $tag waits 5 days")
        app.onAllNodes(hasText("Explain") and hasClickAction()).onFirst().performClick()
        app.settle(2_000)
        app.check("Nobody has followed it up")
        app.onAllNodes(hasText("Open enquiries") and hasClickAction()).onFirst().performClick()
        app.settle(2_000)
        app.check("Late Co $tag · 30 curtains · open")
    }

    /** Hands a file named [name] back to the file picker the last tap opened, as the phone's files app gives it. */
    private fun attach(name: String) {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val f = File(ctx.cacheDir, "ai-scan/$name").apply { parentFile!!.mkdirs(); writeText("scan of $name") }
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(ctx, "com.talterel.nexora20.fileprovider", f)))
        app.settle(3_000)
    }

    /**
     * Issue 24 (One Office). Files go on a task, a task request (as it is sent and after), a WhatsApp message and a claim line (the claim's
     * file removed, then its line); the day's counter cash is verified against what was handed over, which may
     * not be left empty.
     */
    @Test
    fun filesGoOnTheOfficesWorkAndTheCounterCashIsVerified() {
        app.startBusiness()
        app.openPage("My Work")
        type("New task", "Pack bales $tag")
        tap("Add task")
        tap("Add files to task")
        attach("bale$tag.jpg")
        app.check("📎 bale$tag.jpg")
        tap("Olivia Owner")
        type("Task to ask for", "Dye lot $tag")
        type("Details", "Two shades $tag")
        tap("Attach files")
        attach("shade$tag.jpg")
        tap("Send request")
        app.check("Asked: Dye lot $tag · Two shades $tag · pending")
        app.check("📎 shade$tag.jpg")
        tap("Add files to request")
        attach("lot$tag.pdf")
        app.check("📎 lot$tag.pdf")

        app.openPage("WhatsApp inbox")
        type("Message", "Rates for 20 rugs $tag")
        tap("Add to inbox")
        tap("Add files")
        attach("rug$tag.jpg")
        app.check("📎 rug$tag.jpg")

        app.openPage("Expense claims")
        tap("New claim")
        app.check("Spent on")
        type("Spent on", "Taxi $tag")
        type("Amount", "300")
        tap("Add line")
        tap("Add bill photo")
        attach("taxi$tag.jpg")
        app.check("📎 taxi$tag.jpg")
        tap("Remove file")
        app.checkGone("📎 taxi$tag.jpg")
        tap("Delete line")
        app.checkGone("Taxi $tag")

        app.openPage("Receipts")
        type("Received from", "Gita $tag")
        type("Amount", "800")
        tap("Record receipt")
        tap("Verify cash")
        app.check("Type the cash handed over")
        type("Cash handed over", "700")
        tap("Verify cash")
        app.check("Verified · handed over ₹700 · short ₹")
    }

    /**
     * Issue 24 (the Brief). A question on the home page's brief is answered and replied to; the brief goes to an
     * e-mail (an address without @ is refused) confirmed by the code mailed to it again, and the e-mail is taken off.
     */
    @Test
    fun theBriefTakesQuestionsAndGoesToAConfirmedEmail() {
        app.startBusiness()
        app.check("Brief for ${LocalDate.now()}")
        tap("Questions and e-mails")
        type("Ask about the brief", "Why is cash low $tag")
        tap("Send question")
        app.check("Q: Why is cash low $tag")
        tap("Reply")
        type("Your reply", "Two big payments $tag")
        tap("Save reply")
        app.check("Reply: Two big payments $tag")
        val to = "partner$tag@firm.in"
        type("E-mail", "partner$tag")
        tap("Add e-mail")
        app.check("Type the e-mail address the brief goes to")
        type("E-mail", to)
        tap("Add e-mail")
        app.check("$to · code sent")
        tap("Send code again")
        val code = File("target/stub-backend.log").readLines().last { "EMAIL to $to:" in it }.substringAfterLast(' ')
        type("Code mailed to $to", code)
        tap("Verify")
        app.check("$to · verified")
        tap("Take off")
        app.checkGone(to)
    }
}
