package com.talterel.nexora20.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.typeLast
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Distributor's prices and article photos (issue 25), each in a new owner's firm from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessDistPriceJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    /** A new owner [name] whose firm buys from "Mill" ([setUp] given its token and the company's id), signed in to the Distributor view. */
    private fun start(name: String, setUp: (String, String) -> Unit = { _, _ -> }) {
        val t = newOwner(name, "Owner#$tag", "Oscar $tag")
        setUp(t, Regex("\"id\": ?(\\d+)").find(stubCall("hop/dist/companies/add", """{"company":"Mill $tag"}""", t))!!.groupValues[1])
        app.startBusiness(name, "Owner#$tag", view = "Distributor")
    }

    private fun tap(text: String) = app.tapFirst(text)

    private fun type(field: String, value: String) = app.typeLast(field, value)

    private fun file(name: String, bytes: ByteArray) = File(app.activity.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * Article Master. A new article's photo taken with the camera keeps the barcode typed; saved (its company asked
     * first), the article is found by the same photo, and a new article from that photo opens the article itself.
     */
    @Test
    fun anArticlesPhotoIsTakenThenFoundAndOpensItFromNewFromPhoto() {
        start("pho$tag")
        app.openPage("Article Master")
        tap("+ New article")
        type("Barcode", "890$tag")
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("📷 Take photo")
        val shadow = shadowOf(app.activity)
        val camera = shadow.nextStartedActivityForResult.intent
        val photo = "towel photo $tag".toByteArray()
        File(app.activity.cacheDir, "ai-scan/product-new.jpg").writeBytes(photo)
        shadow.receiveResult(camera, Activity.RESULT_OK, Intent())
        app.check("Photo will be saved with the article")
        type("Name", "Towel $tag")
        tap("Save article")
        app.check("Which company is this article from?")
        tap("Mill $tag")
        tap("Save article")
        app.check("Saved Towel $tag ✓")
        tap("Find by photo")
        app.pickFile(file("find$tag.jpg", photo))
        app.check("100% alike")
        app.onNode(hasText("Towel $tag") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        app.settle(2_000)
        app.check("Edit Towel $tag")
        tap("Cancel")
        app.checkGone("Edit Towel $tag")
        tap("New from photo")
        app.pickFile(file("new$tag.jpg", photo))
        app.check("Edit Towel $tag")
    }

    /**
     * Article Master's price list, then Price changes. A company's sheet is applied only once its columns are known
     * (the AI reads them from the header row): one article's DP goes up, a new one comes, an unticked row stays out.
     * Price changes offers the to-retailer price that keeps the old margin, and it is used.
     */
    @Test
    fun aPriceListRepricesAnArticleAndTheSuggestedPriceIsUsed() {
        start("prl$tag") { t, mill ->
            stubCall("hop/dist/articles", """{"name":"Quilt $tag","code":"Q$tag","mrp":1500,"selling_price":1000,
                "purchase_price":600,"vendor_id":$mill}""", t)
        }
        app.openPage("Article Master")
        tap("Upload price list")
        app.pickFile(file("prices$tag.csv", ("Article No,Description,MRP,PTR,DP\nQ$tag,Quilt $tag,,,660\n" +
            "P$tag,Pillow $tag,500,400,300\nR$tag,Rug $tag,900,,500\n").toByteArray()))
        tap("Apply price list")
        app.check("Set which column holds the article's code or name")
        tap("✨ AI columns")
        app.check("Article No → code")
        app.check("DP → dp")
        tap("R$tag · Rug $tag · 900 ·  · 500")
        tap("Mill $tag")
        tap("Apply price list")
        app.check("1 new · 1 updated · 1 margins saved from the sheet ✓")
        app.check("1 article · ▲ 1 · ▼ 0")   // the price-change banner
        app.check("Pillow $tag")
        assertFalse(app.shows("Rug $tag"))
        app.openPage("Price changes")
        app.check("DP ₹600 → ₹660")
        tap("Use ₹1,100")
        app.check("from price list")
        app.check("Quilt $tag: ₹1,000 → ₹1,100. This keeps your margin near 40.0%.")
        tap("Use this price")
        app.checkGone("Use ₹1,100")
        app.check("₹1,000 → ₹1,100")
    }

    /**
     * Companies & terms. A company's ticked article takes its PTR and DP from the company's terms; a scheme read from
     * the company's letter is checked, then saved.
     */
    @Test
    fun aCompanysArticleTakesItsTermsPricesAndASchemeIsReadFromItsLetter() {
        start("cmp$tag") { t, mill ->
            stubCall("hop/dist/terms-book/$mill/default", """{"category":"Sheets","retailer_pct":20,"my_pct":10}""", t)
            stubCall("hop/dist/articles", """{"name":"Sheet $tag","category":"Sheets","mrp":1000,"vendor_id":$mill}""", t)
        }
        app.openPage("Companies & terms")
        tap("Mill $tag")
        tap("Sheet $tag · MRP 1000 · PTR — · DP —")
        tap("Apply prices (1)")
        app.check("Saved 1 prices.")
        app.check("Sheet $tag · MRP 1000 · PTR 800 · DP 720")
        tap("Read scheme letter")
        // a PDF handed over by a provider that names its type (a file:// one would be taken for a photo)
        val letter = File(app.activity.cacheDir, "ai-scan/letter$tag.pdf").apply {
            parentFile!!.mkdirs(); writeText("%PDF-1.4\nBT (Monsoon offer 5% from 2026-07-01 to 2026-08-31) Tj ET\n%%EOF\n")
        }
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app.activity, "com.talterel.nexora20.fileprovider", letter)))
        app.settle(3_000)
        app.check("✨ Read 1 scheme(s) — check them, then save.")
        tap("Use")
        tap("Add scheme")
        app.check("Monsoon offer · 5.0% · 2026-07-01 to 2026-08-31")
    }
}
