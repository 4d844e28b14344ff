package com.talterel.nexora20.jobs

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.appRule
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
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
    fun signInAsBd() {
        app.settle(20_000)
        type("Username", Seed.BD)
        type("Password", Seed.BD_PASSWORD)
        tap("Sign In")
        app.settle(8_000)
        app.activatePlanForTest()
        app.settle(2_000)
    }

    private fun tap(text: String) {
        app.onAllNodes(hasText(text) and hasClickAction()).onFirst().run { runCatching { performScrollTo() }; performClick() }
        app.settle()
    }

    private fun type(label: String, value: String) {
        app.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().run { runCatching { performScrollTo() }; performTextClearance(); performTextInput(value) }
        app.settle(1_000)
    }

    /** Taps the first [button] on or below the line of [row]. */
    private fun tapBeside(button: String, row: String) {
        val y = app.onAllNodes(hasText(row, substring = true), useUnmergedTree = true).onFirst()
            .apply { runCatching { performScrollTo() } }.fetchSemanticsNode().boundsInRoot.center.y
        app.onAllNodes(hasText(button) and hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.bottom > y }
            .let { node -> app.onNode(androidx.compose.ui.test.SemanticsMatcher("#${node.id}") { it.id == node.id }).performClick() }
        app.settle()
    }

    private fun drawer(item: String) {
        app.onNode(hasContentDescription("Menu")).performClick()
        app.settle()
        tap(item)
    }

    private fun check(text: String) = assertTrue("'$text' not in " + app.texts(), app.shows(text))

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
        tap("To-Do")
        type("New task", "Ring Bansal $tag")
        tap("Add")
        tapBeside("Edit", "Ring Bansal $tag")
        type("New task", "Ring Bansal Sons $tag")
        tap("Save")
        check("Ring Bansal Sons $tag · open")
        tapBeside("Snooze", "Ring Bansal Sons $tag")
        app.settle(3_000)
        // Snoozed for an hour: the reminder's alarm stands an hour ahead.
        val alarm = shadowOf(app.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .last { it.operation?.let { op -> shadowOf(op).savedIntent.getStringExtra("todo_title") } == "Ring Bansal Sons $tag" }
        assertTrue(abs(alarm.triggerAtTime - System.currentTimeMillis() - 3_600_000) < 120_000)
        alarm.operation!!.send()
        app.settle()
        val shown = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
            .last { shadowOf(it).contentText == "Ring Bansal Sons $tag" }
        assertEquals(listOf("Done", "Remind Later", "Open"), shown.actions.map { it.title.toString() })
        shown.actions[0].actionIntent.send()
        app.settle()
        repeat(20) { if (!server("GET", "personal-todos?status=done").contains("Ring Bansal Sons $tag")) Thread.sleep(100) }
        tap("My Day")
        tap("To-Do")
        check("Ring Bansal Sons $tag · done")
    }

    @Test
    fun marketVisitMasterDraftsExcelImportDayCloseAndReportTree() {
        val n = tag.toInt()
        val date = "2023-%02d-%02d".format(1 + n % 12, 1 + n % 28)
        val month = java.time.LocalDate.parse(date).let { "${it.month.name.lowercase().replaceFirstChar { c -> c.uppercase() }} ${it.year}" }
        tap("Market Visit")
        type("New brand", "Weaves $tag")
        tap("Add brand")
        check("Weaves $tag")
        type("Visit date", date)
        val sheet = java.io.File(app.activity.cacheDir, "dsr_$tag.csv")
        sheet.writeText("visit_date,customer_name,location\n$date,Pillai Stores $tag,Kochi\n")
        tap("Import Excel")
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(sheet)))
        app.settle()
        check("$month: 1 visits on 1 days")
        type("Customer name", "Nair Textiles $tag")
        type("Location", "Kochi")
        tap("Save as draft")
        check("Draft: Nair Textiles $tag · $date")
        tapBeside("Open", "Draft: Nair Textiles $tag")
        assertTrue(app.onAllNodes(hasText("Nair Textiles $tag") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty())
        tapBeside("Resolve", "Draft: Nair Textiles $tag")
        assertFalse(app.shows("Draft: Nair Textiles $tag"))
        check("Nair Textiles $tag · Kochi · 0.0 lacs")
        check("Pillai Stores $tag · Kochi · 0.0 lacs")
        check("$month: 2 visits on 1 days")
        tap("Close day")
        check("Day $date closed")
        assertFalse(app.shows("Nair Textiles $tag · Kochi"))
    }

    @Test
    fun soMailsAreReviewedConfirmedUndoneIgnoredAndScannedOnceMailSyncIsConnected() {
        server("POST", "so-mail/imports", """{"status": "review", "distributor_name": "Joshi Traders $tag", "subject": "Fwd: SO $tag",
            "parsed": {"summary": {"qty": 120, "gross": 45000}, "so_rows": [{}, {}]},
            "proposal": {"cd_percent": 2, "tds_applicable": false, "mail_total_payable": 44100, "due_date": "2025-04-10"}}""")
        server("POST", "so-mail/imports", """{"status": "error", "distributor_name": "Iyer Linen $tag", "error": "PDF unreadable"}""")
        drawer("Settings")
        tap("Mail sync")
        check("Not connected")
        tap("Connect")
        // The browser shows the provider's consent page, then the app comes back to the front.
        val consent = shadowOf(app.activity).nextStartedActivity.data.toString()
        (URL(consent).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.settle()
        check("Connected")
        check("2 SO · 120 pcs · Gross ₹45,000")
        check("CD 2% · TDS no · Payable ₹44,100")
        tapBeside("Confirm & save", "Joshi Traders $tag")
        check("Confirmed")
        tapBeside("Undo", "Joshi Traders $tag")
        check("Needs review")
        tapBeside("Confirm & save", "Joshi Traders $tag")
        tapBeside("Ignore", "Iyer Linen $tag")
        check("Ignored")
        val count = Regex("\"id\"").findAll(server("GET", "so-mail/imports")).count()
        tap("Check payment mails")
        check("Found $count SO mails · 0 new")
        tap("Disconnect")
        check("Not connected")
    }
}
