package com.talterel.nexora20.jobs

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import com.talterel.nexora20.type
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.widgets.PjpHomeWidgetReceiver
import com.talterel.nexora20.widgets.TodoHomeWidgetReceiver
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Market visit's card scan, Excel export and dropdown masters, and the home widgets, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BdVisitDeviceJobsTest {
    @get:Rule
    val app = appRule()
    private val tag = System.nanoTime().toString().takeLast(4)
    private val ctx get() = app.activity.applicationContext

    @Before
    fun signInAsBd() = app.signInAsBd()

    private fun fieldValues() = app.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.EditableText].text }

    private fun server(method: String, path: String, body: String = ""): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + NexoraAppGraph.tokenManager(app.activity).peekAccessToken())
        c.setRequestProperty("Content-Type", "application/json")
        if (method != "GET") c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** Pumps (real time too, for the stand-in's answers) until an open dialog shows [text]. */
    private fun awaitDialog(text: String) {
        repeat(120) { if (dialogTexts().any { text in it }) return; app.pump(500); Thread.sleep(400) }
        error("'$text' not in dialog: " + dialogTexts())
    }

    /** A photo of a visiting card: black lines of text on white. */
    private fun card(vararg lines: String) = Bitmap.createBitmap(1200, 130 + 110 * lines.size, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this).apply { drawColor(Color.WHITE) }
        val ink = Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 60f, 130f + 110 * i, ink) }
    }

    private fun View.allTexts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).allTexts() }
        else -> emptyList()
    }

    @Test
    fun aVisitingCardPhotoIsReadIntoTheMarketVisitForm() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.tap("Market Visit")
        app.onNode(hasContentDescription("Scan visiting card")).performClick()
        app.settle()
        val shadow = shadowOf(app.activity)
        val camera = shadow.nextStartedActivityForResult.intent
        val photo = File(ctx.filesDir, "nexora-docs/" + camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment)
        photo.outputStream().use { card("Sharma Textiles $tag", "Rakesh Sharma", "+91 98765 43210", "rakesh@sharmatex.in", "Karol Bagh, Delhi")
            .compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadow.receiveResult(camera, Activity.RESULT_OK, Intent())
        awaitDialog("Scan the card's back side too?")
        app.dialogTap("Not now")
        awaitDialog("Review details")
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf("Sharma Textiles $tag", "Rakesh Sharma", "+919876543210", "rakesh@sharmatex.in")))
        app.dialogTap("Use these details")
        app.settle()
        assertTrue(fieldValues().toString(), fieldValues().containsAll(listOf("Sharma Textiles $tag", "Delhi")))
    }

    @Test
    fun theVisitsAreExportedAsAnExcelFileToDownloads() {
        val today = LocalDate.now().toString()
        server("POST", "dsr-market/visits", """{"visit_date": "$today", "customer_name": "Gupta Linen $tag", "location": "Agra"}""")
        // The phone's Downloads: the file lands in its first new row.
        val saved = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        app.tap("Market Visit")
        app.tap("Export Excel")
        val entry = shadowOf(app.activity.contentResolver).insertStatements.last().contentValues
        assertEquals("DSR_${today.take(8)}01_to_$today.xlsx", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // An Excel workbook (a zip) whose sheet holds the visit.
        val sheet = java.util.zip.ZipInputStream(saved.toByteArray().inputStream()).use { z ->
            generateSequence { z.nextEntry }.firstOrNull { it.name == "xl/worksheets/sheet1.xml" }?.let { z.readBytes().decodeToString() }
        }
        assertTrue(saved.toString().take(80), sheet.orEmpty().contains("Gupta Linen $tag"))
    }

    @Test
    fun aNewValueIsAddedToEachDsrDropdownMaster() {
        app.tap("Market Visit")
        for ((noun, value) in listOf("main category" to "Quilts $tag", "low-stock reason" to "Late dispatch $tag",
                "visit issue" to "Owner away $tag", "placement category" to "Gondola $tag")) {
            app.type("New $noun", value)
            app.tap("Add $noun")
        }
        app.check("Main categories: Bed Linen, Bath Linen, Top of Bed")
        listOf("Quilts $tag", "Late dispatch $tag", "Owner away $tag", "Gondola $tag").forEach { app.check(it) }
        assertTrue(server("GET", "dsr-market/placement-categories").contains("Gondola $tag"))
    }

    @Test
    fun theHomeWidgetsShowTheOpenTasksAndThisWeeksPjpOnceTheirWorkerRuns() {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val placed = mapOf(701 to ComponentName(ctx, TodoHomeWidgetReceiver::class.java), 702 to ComponentName(ctx, PjpHomeWidgetReceiver::class.java))
        // The receivers hear of a locale change while no widget stands yet (Glance then knows them), then both widgets are placed.
        placed.values.forEach { ctx.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED).setComponent(it)) }
        app.settle()
        placed.forEach { (id, c) -> widgets.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = c }) }
        server("POST", "personal-todos", """{"task_title": "Call Mehta $tag", "priority": "urgent", "status": "open"}""")
        server("PUT", "pjp/days/${LocalDate.now().with(DayOfWeek.WEDNESDAY)}", """{"place_to_visit": "Ludhiana $tag"}""")
        // The periodic refresh comes due.
        val periodic = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("nexora_home_widgets").get().single()
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setPeriodDelayMet(periodic.id)
        // The widgets are drawn in the background: wait (in real time too) until both show their tasks and days.
        var waits = 0
        while (waits++ < 60 && !listOf(701, 702).all { (widgets.getViewFor(it)?.allTexts()?.size ?: 0) > 1 }) { app.settle(500); Thread.sleep(300) }
        val todo = widgets.getViewFor(701)!!.allTexts()
        assertTrue(todo.toString(), todo.containsAll(listOf("Call Mehta $tag", "urgent")) && todo[0].endsWith("open · tap to open"))
        val pjp = widgets.getViewFor(702)!!.allTexts()
        assertTrue(pjp.toString(), pjp.containsAll(listOf("Wed", "Ludhiana $tag")) && pjp[0].startsWith("This week · "))
    }
}
