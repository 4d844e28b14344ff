package com.talterel.nexora20.jobs

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.drawer
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.type
import com.talterel.nexora20.settle
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The BD user's tool jobs (issue 10): Distributor Zone, catalogues, call list, Ask Nexora, watch, help. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdToolsJobsTest {
    private val app = appRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            english(ApplicationProvider.getApplicationContext())
        }

        override fun after() = english(ApplicationProvider.getApplicationContext())

        /** The help test switches languages; every test starts and ends in English. */
        private fun english(ctx: android.content.Context) = runBlocking {
            NexoraAppGraph.tokenManager(ctx).saveInterfaceLanguage("en")
            NexoraAppGraph.tokenManager(ctx).saveHelpLanguage("en")
        }
    }).around(app).around(object : org.junit.rules.TestWatcher() {
        override fun succeeded(d: org.junit.runner.Description) = println("RESULT PASS ${d.methodName}")
        override fun failed(e: Throwable, d: org.junit.runner.Description) = println("RESULT FAIL ${d.methodName}: ${e.toString().take(1500)}")
    })
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() = app.signInAsBd()

    private fun server(method: String, path: String, body: String, type: String = "application/json"): String {
        val token = NexoraAppGraph.tokenManager(app.activity).peekAccessToken()
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = method != "GET"
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", type)
        if (method != "GET") c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** A multipart upload as the app's own client sends it. */
    private fun upload(path: String, file: String, bytes: String, vararg fields: Pair<String, String>): String {
        val b = "----nexora$tag"
        val body = fields.joinToString("") { "--$b\r\nContent-Disposition: form-data; name=\"${it.first}\"\r\n\r\n${it.second}\r\n" } +
            "--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$file\"\r\nContent-Type: application/octet-stream\r\n\r\n$bytes\r\n--$b--\r\n"
        return server("POST", path, body, "multipart/form-data; boundary=$b")
    }

    /** Hands [file] back to the picker the app launched last, as the system's document picker does. */
    private fun pick(file: java.io.File) {
        org.robolectric.Robolectric.setupContentProvider(PickedFiles::class.java, "bdtools.picker")
        val uri = android.net.Uri.parse("content://bdtools.picker" + file.path)
        shadowOf(app.activity.contentResolver).registerInputStream(uri, file.inputStream())
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(uri))
        app.settle()
    }

    private fun shareFile(name: String, text: String) =
        java.io.File(app.activity.cacheDir, "share-app").apply { mkdirs() }.resolve(name).apply { writeText(text) }

    /** Every activity the app started since the last call. */
    private fun started(): List<android.content.Intent> =
        generateSequence { shadowOf(app.activity).nextStartedActivity }.toList()

    /** The first started activity that [match]es, waited for: some are started off the main thread (a download). */
    private fun awaitStarted(match: (android.content.Intent) -> Boolean): android.content.Intent {
        val seen = mutableListOf<android.content.Intent>()
        repeat(40) { seen += started(); seen.firstOrNull(match)?.let { return it }; app.settle(500); Thread.sleep(100) }
        return seen.first(match)
    }

    @Test
    fun statementOfAccountIsBuiltFromAPartyLedgerFile() {
        app.drawer("Distributor Zone")
        app.tap("Statement of Account")
        app.tap("Upload party GL")
        pick(shareFile("gl_$tag.csv", "date,particulars,debit,credit,party\n2025-04-02,Invoice INV-1,50000,,Sharma Fabrics $tag\n" +
            "2025-04-20,NEFT receipt,,30000,Sharma Fabrics $tag\n2025-05-05,Credit note rate diff,,2500,Sharma Fabrics $tag\n" +
            "2025-05-10,Invoice INV-2,12000,,Sharma Fabrics $tag\n"))
        app.settle(2_000)
        app.check("Sharma Fabrics $tag")
        app.check("Sales ₹62,000 · Payments ₹30,000")
        app.check("Credit notes ₹2,500")
        app.check("Closing balance ₹29,500")
        app.check("4 of 4 lines")
        app.tap("Payments")
        app.check("1 of 4 lines")
        app.check("Bal ₹20,000")
        // The phone's Downloads: the statement lands in its first new row, an Excel workbook (a zip).
        val saved = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        app.tap("Download Excel")
        app.check("Saved to Downloads: statement.xlsx")
        assertEquals("PK", saved.toByteArray().copyOf(2).decodeToString())
        app.tap("Clear")
        app.check("Upload party GL")
    }

    @Test
    fun cataloguesConnectDriveListOpenUploadAndDisconnect() {
        upload("storage/files/upload", "Price_List_$tag.pdf", "%PDF-1.4 price list $tag", "folder" to "Catalogues")
        app.drawer("Settings")
        app.tap("Google Drive")
        app.tap("Connect")
        val consent = awaitStarted { it.action == android.content.Intent.ACTION_VIEW && it.dataString!!.startsWith("http") }
        val page = (URL(consent.dataString).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        assertEquals(302, page.responseCode)
        val back = page.getHeaderField("Location")
        assertTrue(back, com.talterel.nexora20.MainActivity.isGoogleDriveReturn(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(back))))
        app.settle()
        app.drawer("Catalogues")
        app.check("Price_List_$tag.pdf")
        app.tapBeside("Open", "Price_List_$tag.pdf")
        app.settle(2_000)
        val chooser = awaitStarted { it.action == android.content.Intent.ACTION_CHOOSER }
        val view = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        assertEquals("%PDF-1.4 price list $tag", java.io.File(app.activity.filesDir, "nexora-docs/Price_List_$tag.pdf").readText())
        app.tap("Upload")
        pick(shareFile("Autumn_$tag.pdf", "%PDF-1.4 autumn $tag"))
        app.settle(2_000)
        app.check("Autumn_$tag.pdf")
        app.check("Price_List_$tag.pdf")
        app.drawer("Settings")
        app.tap("Google Drive")
        app.check("Connected")
        app.tap("Disconnect")
        app.check("Not connected")
    }

    @Test
    fun askNexoraVoicePickerAnswerDeviceActionAndTroubleshootLog() {
        server("POST", "masters/retailers", """{"firm_name": "Verma Stores $tag", "phone": "98${tag}11"}""")
        app.drawer("Settings")
        app.tap("App customization")
        app.settle(2_000)
        app.tap("Puck")
        app.check("Saved. Ask Nexora will answer in this voice.")
        assertTrue(server("GET", "ai/voices", "").contains("\"selected\": \"Puck\""))
        app.mainClock.autoAdvance = false
        app.drawer("Ask Nexora")
        app.settle(2_000)
        app.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Which colour sells most $tag")
        app.onNode(hasContentDescription("Send")).performClick()
        app.settle(3_000)
        app.check("You asked: \u201cWhich colour sells most $tag\u201d")
        app.onAllNodes(hasSetTextAction()).onFirst().performTextInput("sms Verma Stores $tag saying order ready")
        app.onNode(hasContentDescription("Send")).performClick()
        app.settle(3_000)
        app.check("Opening sms for Verma Stores $tag.")
        app.tap("SMS")
        val sms = awaitStarted { it.action == android.content.Intent.ACTION_SENDTO }
        assertEquals("smsto:+98${tag}11", sms.dataString)
        assertEquals("order ready", sms.getStringExtra("sms_body"))
        app.tap("Close")
        app.mainClock.autoAdvance = true
        app.drawer("Settings")
        app.tap("Ask Nexora Troubleshoot")
        app.check("Which colour sells most $tag")
        app.check("Asked 1×")
    }

    @Test
    fun helpForTheScreenInEachOfTheSevenLanguages() {
        app.drawer("Settings")
        app.tap("Language")
        val titles = listOf("How to customize the app", "ऐप अनुकूलन कैसे उपयोग करें", "App customization কীভাবে ব্যবহার করবেন",
            "App customization-ஐ எப்படி பயன்படுத்துவது", "App customization ఎలా ఉపయోగించాలి", "App customization ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "App customization എങ്ങനെ ഉപയോഗിക്കാം")
        val ok = listOf("Got it", "ठीक है", "ঠিক আছে", "புரிந்தது", "సరే", "ಸರಿ", "ശരി")
        listOf("English", "हिन्दी", "Bengali", "Tamil", "Telugu", "Kannada", "Malayalam").forEachIndexed { i, language ->
            app.tap(language)
            app.mainClock.autoAdvance = false
            app.onNode(hasContentDescription("Help")).performClick()
            app.settle()
            app.check(titles[i])
            app.tap(ok[i])
            app.mainClock.autoAdvance = true
        }
        app.tap("English")
    }

    @Test
    fun grievanceIsRaisedFollowedUpAndResolved() {
        server("POST", "masters/distributors", """{"firm_name": "Jain Textiles $tag"}""")
        app.drawer("Distributor Zone")
        app.tap("Distributor Grievances")
        app.mainClock.autoAdvance = false
        app.onNode(hasContentDescription("Log distributor grievance")).performClick()
        app.settle()
        app.tap("Choose distributor")
        app.tap("Jain Textiles $tag")
        app.type("Problem / complaint", "Short delivery of 20 pcs $tag")
        app.tap("WhatsApp")
        app.tap("Save")
        app.check("WhatsApp · Open")
        app.check("Short delivery of 20 pcs $tag")
        app.tapBeside("Follow-up", "Short delivery of 20 pcs $tag")
        app.type("What happened", "Mill promised dispatch $tag")
        app.tap("Save")
        app.check("Mill promised dispatch $tag")
        app.tapBeside("Mark resolved", "Short delivery of 20 pcs $tag")
        app.type("Solution", "20 pcs received $tag")
        app.tap("Save & close")
        app.mainClock.autoAdvance = true
        app.tap("Closed (", substring = true)
        app.check("20 pcs received $tag")
    }
}

/** The system document picker's side of a picked file: its name and type (content://bdtools.picker/<path>); pick() hands over its bytes. */
class PickedFiles : android.content.ContentProvider() {
    private fun file(uri: android.net.Uri) = java.io.File(uri.path!!)
    override fun onCreate() = true
    override fun getType(uri: android.net.Uri) =
        android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension) ?: "application/octet-stream"
    override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE))
            .apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun insert(uri: android.net.Uri, v: android.content.ContentValues?) = null
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
}
