package com.talterel.nexora20.jobs

import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.dialogNodes
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tap
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Distribution upload's column roles, its PDF files and the articles of its lines, in a new owner's firm from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessDistUploadJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun pick(name: String, text: String) = app.pickFile(File(app.activity.cacheDir, name).apply { writeText(text) })

    /**
     * A CI sheet whose headers the upload doesn't know reads no number: its columns are guessed and read by;
     * one line's article is added from its row, the other missing ones from the list (the one with no name
     * is refused, then left out); the CIs are imported, the two rows of one CI as one bill. A PDF of an SO is
     * then read once its turn comes.
     */
    @Test
    fun aSheetIsReadByGuessedColumnsAndItsArticlesAdded() {
        newOwner("upl$tag", "Owner#$tag", "Uma $tag").also { stubCall("hop/dist/companies/add", """{"company":"Loom $tag"}""", it) }
        app.startBusiness("upl$tag", "Owner#$tag")
        app.openPage("Upload SO, CI & notes")
        app.tap("CIs")
        app.tap("Pick file")
        pick("ci_$tag.csv", "Bill Ref,Bill Day,Net Value,Supplier,Article Code,Article,Pcs,Cost,GST %,HSN\n" +
            "CI-1$tag,2026-12-01,1050,Loom $tag,A1$tag,Towel,10,100,5,6302\n" +
            "CI-2$tag,2026-12-02,3150,Loom $tag,A2$tag,Bath mat,20,100,5,6302\n" +
            "CI-2$tag,2026-12-02,3150,Loom $tag,A3$tag,,10,100,5,6302\n")
        app.check("0 of 3 rows can be saved")
        app.check("Bill Ref: not read")
        app.tap("Guess columns")
        app.check("Bill Ref: number")
        app.check("Net Value: amount")
        app.tap("Read by these columns")
        app.check("3 of 3 rows can be saved")
        app.tap("Add article")
        app.check("A1$tag Towel · in the Article Master")
        app.tap("2 articles not in the Article Master: add them")
        app.dialogTap("Add articles", 4_000)
        assertTrue(dialogTexts().toString(), "A3$tag has no name: give it one in the sheet" in dialogTexts())
        app.dialogTap("A3$tag")
        app.dialogTap("Add articles", 4_000)
        assertTrue(dialogTexts().toString(), dialogNodes().isEmpty())
        app.check("A2$tag Bath mat · in the Article Master")
        app.tap("Import 3 rows")
        app.check("Imported 0 SO · 2 CI · 0 credit notes · 0 skipped")
        app.tap("SOs")
        app.tap("Pick file")
        pick("so_$tag.pdf", "%PDF-1.4\nBT (SO No: SO-9$tag) ' (Date: 2026-12-01) ' (Amount: 1500) ' (Company: Loom $tag) ' ET\n%%EOF\n")
        app.check("1 of 1 rows can be saved")
        app.check("SO SO-9$tag · Loom $tag · ₹1500")
        app.openPage("Purchase Bills")
        app.check("₹3,150")
    }
}
