package com.talterel.nexora20.jobs

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.drawer
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import com.talterel.nexora20.texts
import java.net.HttpURLConnection
import java.net.URL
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

/** The BD user's Order Desk SO prompts (no order sheet, replace, split/additional) and the call list's brands (issue 10). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdRestJobsTest {
    @get:Rule
    val app = appRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() = app.signInAsBd()

    private fun file(name: String, text: String) = java.io.File(app.activity.cacheDir, name).apply { writeText(text) }

    /** A PDF whose page shows [lines] (uncompressed text, as the stand-in reads it). */
    private fun pdf(vararg lines: String) = "%PDF-1.4\nBT " + lines.joinToString(" ") { "($it) '" } + " ET\n%%EOF\n"

    /** Hands [file] to the file picker the last tap opened, through a content provider as the system's picker does. */
    private fun pick(file: java.io.File) {
        org.robolectric.Robolectric.setupContentProvider(BdRestFiles::class.java, "bdrest.picker")
        val uri = android.net.Uri.parse("content://bdrest.picker" + file.path)
        shadowOf(app.activity.contentResolver).registerInputStream(uri, file.inputStream())
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        app.settle(4_000)
    }

    private fun uploadSoPack(name: String, vararg lines: String) {
        app.tap("Upload SO Pack")
        pick(file(name, pdf(*lines)))
    }

    /** What another user of the workspace has put on the server before: a call the app's own client would make. */
    private fun server(method: String, path: String, body: String, type: String = "application/json"): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + NexoraAppGraph.tokenManager(app.activity).peekAccessToken())
        c.setRequestProperty("Content-Type", type)
        if (method != "GET") c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun id(json: String) = Regex("\"id\": ?(\\d+)").find(json)!!.groupValues[1]

    /** A distributor [dist] with a filled order of A1 10, B2 5 and C3 4 pieces. */
    private fun filledOrder(dist: String) {
        val d = id(server("POST", "masters/distributors", """{"firm_name": "$dist"}"""))
        val b = "----bdrest$tag"
        server("POST", "filled-orders/upload", "--$b\r\nContent-Disposition: form-data; name=\"distributor_id\"\r\n\r\n$d\r\n" +
            "--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"fo_$tag.csv\"\r\n\r\nitem_key,qty,rate\nA1,10,100\nB2,5,200\nC3,4,50\n\r\n--$b--\r\n",
            "multipart/form-data; boundary=$b")
    }

    /*
     * Popup menus and dialogs over a sheet are windows of their own. A sheet holding a text field keeps Compose busy, so
     * these read the windows' semantics directly, the window opened last first.
     */
    private fun composeRoots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.texts() =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<List<SemanticsNode>> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return views.reversed().map { v -> composeRoots(v).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() } }
    }

    /** Taps what shows [text] in the last window showing it (a menu's item, a field that opens a menu, a dialog's button). */
    private fun tapTop(text: String) {
        val node = windows().firstNotNullOfOrNull { w -> w.firstOrNull { n -> text in n.texts() } }
            ?: error("'$text' not in " + windows().map { w -> w.flatMap { it.texts() } })
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        app.pump(2_000)
    }

    @Test
    fun soPackWithoutOrderSheetIsSavedByTheArticleMasterRecheckedAndAChangedSoReplaced() {
        val buyer = "Qv$tag Kraft"
        server("POST", "article-master/manual", """{"category": "Bed", "brand": "LUMEN$tag", "size": "90X100", "mrp": 1499}""")
        app.tap("Order Desk")
        app.tap("Sales Orders")
        uploadSoPack("ns_$tag.pdf", "SO No: NS-$tag", "Buyer: $buyer", "LUMEN$tag-90X100 6 600", "ODD$tag 2 100")
        app.check("Save SOs without order sheet")
        app.check("SO NS-$tag")
        app.check("New — will save")
        app.tap("Save")
        app.check("SOs saved")
        app.check("1 SO saved")
        app.check("1 article(s) not in Article Master — saved under \"Others\"")
        app.check("ODD$tag — 2 pcs")
        server("POST", "article-master/manual", """{"category": "Bath", "brand": "ODD$tag", "mrp": 299}""")
        app.tap("Check again")
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("not in Article Master"))
        app.tap("View matches")
        app.check("LUMEN$tag-90X100: FO 0.0 · SO 6.0 · match")
        app.check("ODD$tag: FO 0.0 · SO 2.0 · match")
        // The same SO again with another quantity: the plan asks, and Replace keeps the new one.
        uploadSoPack("ns2_$tag.pdf", "SO No: NS-$tag", "Buyer: $buyer", "LUMEN$tag-90X100 9 900", "ODD$tag 2 100")
        app.check("1 SO · 0 new · 0 already saved · 1 changed")
        app.check("Old 8 pcs → new 11 pcs")
        app.tap("Replace")
        app.tap("Save")
        app.check("Replaced")
        app.tap("View matches")
        app.check("LUMEN$tag-90X100: FO 0.0 · SO 9.0 · match")
        assertEquals(app.texts().toString(), 1, app.texts().count { it.startsWith("$buyer · ") && "SO(s)" !in it })
    }

    @Test
    fun anSoMatchedAgainWithOtherQuantitiesIsReplacedWhenConfirmed() {
        val dist = "Rana Looms $tag"
        filledOrder(dist)
        app.tap("Order Desk")
        app.tap("Sales Orders")
        uploadSoPack("r1_$tag.pdf", "SO No: R-$tag", "Buyer: $dist", "A1 10 1000", "B2 5 1000")
        app.check("B2: FO 5.0 · SO 5.0 · match")
        uploadSoPack("r2_$tag.pdf", "SO No: R-$tag", "Buyer: $dist", "A1 10 1000", "B2 3 600")
        app.check("R-$tag: 15.0 → 13.0 pcs · ₹2000.0 → ₹1600.0")
        app.tap("Replace saved SOs")
        app.settle(2_000)
        app.check("B2: FO 5.0 · SO 3.0 · mismatch")
        assertEquals(app.texts().toString(), 1, app.texts().count { it.startsWith("$dist · ") && "SO(s)" !in it })
    }

    @Test
    fun aNewSoForAnOrderSheetAlreadyMatchedIsSavedAsAnAdditionalSo() {
        val dist = "Sethi Looms $tag"
        filledOrder(dist)
        app.tap("Order Desk")
        app.tap("Sales Orders")
        uploadSoPack("a1_$tag.pdf", "SO No: A-$tag", "Buyer: $dist", "A1 10 1000", "B2 5 1000")
        app.check("C3: FO 4.0 · SO 0.0 · missing")
        uploadSoPack("a2_$tag.pdf", "SO No: B-$tag", "Buyer: $dist", "C3 4 400")
        app.check("This order sheet already has its SOs · new 4.0 pcs · ₹400.0 · order sheet left 4.0 pcs")
        app.check("Split of A-$tag · 0.0 pcs shared")
        app.tap("Additional SO (suggested)")
        app.settle(2_000)
        app.check("FO 4.0 pcs · SO 4.0 pcs · Δ 0.0")
        app.check("C3: FO 4.0 · SO 4.0 · match")
        assertEquals(app.texts().toString(), 2, app.texts().count { it.startsWith("$dist · ") && "SO(s)" !in it })
    }

    @Test
    fun aBrandAddedOnACallIsSavedWithItAndOfferedForTheList() {
        app.drawer("Call List")
        app.tap("Batch uploads")
        app.tap("Upload Excel")
        pick(file("Brands_$tag.csv", "shop_name,phone,town_city,state\nArora Linen $tag,9833$tag,Surat,Gujarat\n"))
        app.check("Arora Linen $tag")
        app.mainClock.autoAdvance = false
        app.onAllNodes(hasText("Add feedback") and hasClickAction()).onFirst().performClick()
        app.pump()
        tapTop("Select business type")
        tapTop("They are currently into home furnishing business")
        tapTop("Select category")
        tapTop("Bed and Bath")
        tapTop("Select brands")
        tapTop("+ Add new brand")
        app.dialogType("Brand name", "Weavers Den $tag")
        tapTop("Save")
        app.pump(3_000)
        assertTrue(dialogTexts().toString(), "1 selected" in dialogTexts() && "Weavers Den $tag" in dialogTexts())
        tapTop("Save")
        app.pump(3_000)
        app.mainClock.autoAdvance = true
        app.settle(2_000)
        assertTrue(server("GET", "call-lists/brands", "").contains("Weavers Den $tag"))
        // The call list keeps the brand on the shop: the next feedback opens with it picked.
        app.mainClock.autoAdvance = false
        app.onAllNodes(hasText("Add feedback") and hasClickAction()).onFirst().performClick()
        app.pump()
        assertTrue(dialogTexts().toString(), "1 selected" in dialogTexts() && "Weavers Den $tag" in dialogTexts())
        tapTop("Select brands")
        assertTrue(windows().first().flatMap { it.texts() }.toString(), "Weavers Den $tag" in windows().first().flatMap { it.texts() })
    }
}

/** The system's document picker for the call list's Excel file: names the file it hands over. */
class BdRestFiles : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: android.net.Uri) = if (uri.path!!.endsWith(".pdf")) "application/pdf" else "text/csv"
    override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(java.io.File(uri.path!!).name)) }
    override fun insert(uri: android.net.Uri, v: android.content.ContentValues?) = null
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
}
