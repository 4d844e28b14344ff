package com.talterel.nexora20.jobs

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.drawer
import com.talterel.nexora20.pump
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.texts
import com.talterel.nexora20.type
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.reminders.TodoSnoozeActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The BD (sales executive) desk jobs not in BdJobsTest, each from the app's start (issue 10). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdDeskJobsTest {
    @get:Rule
    val app = appRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() = app.signInAsBd()

    private fun server(method: String, path: String, body: String = ""): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + NexoraAppGraph.tokenManager(app.activity).peekAccessToken())
        c.setRequestProperty("Content-Type", "application/json")
        if (method != "GET") c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun todoIsEditedSnoozedAndItsReminderFiresAsANotificationWhoseDoneClosesIt() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.tap("To-Do")
        app.type("New task", "Ring Bansal $tag")
        app.tap("Add")
        app.tapBeside("Edit", "Ring Bansal $tag")
        app.type("New task", "Ring Bansal Sons $tag")
        app.tap("Save")
        app.check("Ring Bansal Sons $tag · open")
        // Snooze opens the reminder's Remind Later for the task; its snooze runs, and back on the page the list shows it.
        app.tapBeside("Snooze", "Ring Bansal Sons $tag")
        val asked = shadowOf(app.activity).nextStartedActivityForResult.intent
        val row = Regex("\\{[^{}]*\"Ring Bansal Sons $tag\"[^{}]*\\}").find(server("GET", "personal-todos"))!!.value
        assertEquals(TodoSnoozeActivity::class.java.name, asked.component?.className)
        assertEquals(Regex("\"id\": ?(\\d+)").find(row)!!.groupValues[1].toLong(), asked.getLongExtra("todo_id", -1))
        val snoozer = Robolectric.buildActivity(TodoSnoozeActivity::class.java, asked).setup().get()
        app.dialogTap("In 30 minutes")
        repeat(40) { if (!snoozer.isFinishing) app.pump(250) }
        assertTrue(snoozer.isFinishing)
        shadowOf(app.activity).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null)
        app.check("Ring Bansal Sons $tag · open · remind ")
        // Snoozed for half an hour: the reminder's alarm stands half an hour ahead.
        val alarm = shadowOf(app.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .last { it.operation?.let { op -> shadowOf(op).savedIntent.getStringExtra("todo_title") } == "Ring Bansal Sons $tag" }
        assertTrue(abs(alarm.triggerAtTime - System.currentTimeMillis() - 1_800_000) < 120_000)
        alarm.operation!!.send()
        app.settle()
        val shown = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
            .last { shadowOf(it).contentText == "Ring Bansal Sons $tag" }
        assertEquals(listOf("Done", "Remind Later", "Open"), shown.actions.map { it.title.toString() })
        shown.actions[0].actionIntent.send()
        app.settle()
        repeat(20) { if (!server("GET", "personal-todos?status=done").contains("Ring Bansal Sons $tag")) Thread.sleep(100) }
        app.tap("My Day")
        app.tap("To-Do")
        app.check("Ring Bansal Sons $tag · done")
    }

    @Test
    fun marketVisitMasterDraftsExcelImportDayCloseAndReportTree() {
        val n = tag.toInt()
        val date = "2023-%02d-%02d".format(1 + n % 12, 1 + n % 28)
        val month = java.time.LocalDate.parse(date).let { "${it.month.name.lowercase().replaceFirstChar { c -> c.uppercase() }} ${it.year}" }
        app.tap("Market Visit")
        app.type("New brand", "Weaves $tag")
        app.tap("Add brand")
        app.check("Weaves $tag")
        app.type("Visit date", date)
        val sheet = java.io.File(app.activity.cacheDir, "dsr_$tag.csv")
        sheet.writeText("visit_date,customer_name,location\n$date,Pillai Stores $tag,Kochi\n")
        app.tap("Import Excel")
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(sheet)))
        app.settle()
        app.check("$month: 1 visits on 1 days")
        app.type("Customer name", "Nair Textiles $tag")
        app.type("Location", "Kochi")
        app.tap("Save as draft")
        app.check("Draft: Nair Textiles $tag · $date")
        app.settle()
        // a draft is no visit yet: neither in the day's list nor in the report tree
        assertFalse(app.shows("Nair Textiles $tag · Kochi"))
        app.check("$month: 1 visits on 1 days")
        app.tapBeside("Open", "Draft: Nair Textiles $tag")
        assertTrue(app.onAllNodes(hasText("Nair Textiles $tag") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty())
        // the opened draft is edited in place: still one draft, resolved into one visit
        app.type("Location", "Alappuzha")
        app.tap("Save as draft")
        app.check("Draft: Nair Textiles $tag · $date")
        assertEquals(1, app.texts().count { it.startsWith("Draft: Nair Textiles $tag") })
        app.tapBeside("Resolve", "Draft: Nair Textiles $tag")
        assertFalse(app.shows("Draft: Nair Textiles $tag"))
        app.check("Nair Textiles $tag · Alappuzha · 0.0 lacs")
        app.check("Pillai Stores $tag · Kochi · 0.0 lacs")
        app.check("$month: 2 visits on 1 days")
        app.tap("Close day")
        app.check("Day $date closed")
        assertFalse(app.shows("Nair Textiles $tag · Alappuzha"))
    }

    @Test
    fun soMailsAreReviewedConfirmedUndoneIgnoredAndScannedOnceMailSyncIsConnected() {
        server("POST", "so-mail/imports", """{"status": "review", "distributor_name": "Joshi Traders $tag", "subject": "Fwd: SO $tag",
            "parsed": {"summary": {"qty": 120, "gross": 45000}, "so_rows": [{}, {}]},
            "proposal": {"cd_percent": 2, "tds_applicable": false, "mail_total_payable": 44100, "due_date": "2025-04-10"}}""")
        server("POST", "so-mail/imports", """{"status": "error", "distributor_name": "Iyer Linen $tag", "error": "PDF unreadable"}""")
        app.drawer("Settings")
        app.tap("Mail sync")
        app.check("Not connected")
        app.tap("Connect")
        // The browser shows the provider's consent page, then the app comes back to the front.
        val consent = shadowOf(app.activity).nextStartedActivity.data.toString()
        (URL(consent).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.settle()
        app.check("Connected")
        app.check("2 SO · 120 pcs · Gross ₹45,000")
        app.check("CD 2% · TDS no · Payable ₹44,100")
        app.tapBeside("Confirm & save", "Joshi Traders $tag")
        app.check("Confirmed")
        app.check("Saved: SOs matched and payment settings updated.")
        app.tapBeside("Undo", "Joshi Traders $tag")
        app.check("Needs review")
        app.check("Undone: SO matches and payment changes were removed.")
        app.tapBeside("Confirm & save", "Joshi Traders $tag")
        app.tapBeside("Ignore", "Iyer Linen $tag")
        app.check("Ignored")
        app.check("Mail ignored.")
        val count = Regex("\"id\"").findAll(server("GET", "so-mail/imports")).count()
        app.tap("Check payment mails")
        app.check("Found $count SO mails · 0 new")
        app.tap("Disconnect")
        app.check("Not connected")
    }
}
