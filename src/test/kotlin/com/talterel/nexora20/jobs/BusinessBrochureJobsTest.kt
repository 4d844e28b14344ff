package com.talterel.nexora20.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.openPage
import com.talterel.nexora20.settle
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.typeLast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 23: the Business catalogue brochures (Settings → Catalogues), from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessBrochureJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun token() = NexoraAppGraph.tokenManager(app.activity).peekAccessToken()

    /** Hands [name] with [text] to the document picker the last tap opened, named and typed as the system picker does. */
    private fun pick(name: String, text: String) {
        val file = File(app.activity.cacheDir, name).apply { writeText(text) }
        val uri = Uri.parse("content://brochures.picker" + file.path)
        shadowOf(app.activity.contentResolver).registerInputStream(uri, file.inputStream())
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.settle()
    }

    @Test
    fun aBrochureIsUploadedOpenedRenamedSentToDriveAndDeleted() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "brochures.picker")
        app.startBusiness()
        app.openPage("Catalogues")
        app.check("No brochures yet")
        app.tapFirst("Upload brochure")
        pick("empty_$tag.pdf", "")
        app.check("Could not read that file")
        app.tapFirst("Upload brochure")
        pick("Raymond_Summer_Linen_$tag.pdf", "%PDF-1.4 summer linen $tag")
        app.check("📎 Raymond_Summer_Linen_$tag.pdf")
        app.tapFirst("Save brochure")
        app.check("✓ Saved")
        app.check("Raymond · Raymond_Summer_Linen_$tag.pdf")
        app.tapFirst("Summer Linen $tag")   // the name the server suggested from the file's name
        assertTrue(dialogTexts().toString(), "Summer Linen $tag" in dialogTexts())
        val cached = File(app.activity.cacheDir, "brochures").listFiles()!!.single { it.name.endsWith("_view.pdf") }
        assertEquals("%PDF-1.4 summer linen $tag", cached.readText())
        app.onAllNodesWithContentDescription("Close").onLast().performClick()
        app.settle()
        app.tapFirst("⋮")
        app.tapFirst("Edit")
        app.typeLast("Brochure name", "Winter Wool $tag")
        app.typeLast("Brand", "Raymond Ltd")
        app.tapFirst("Save changes")
        app.check("Winter Wool $tag")
        app.check("Raymond Ltd · Raymond_Summer_Linen_$tag.pdf")
        // Google Drive connected on its consent page, as from Settings → Google Drive
        val consent = Regex("\"oauth_url\": \"([^\"]+)").find(stubCall("storage/connect", "{}", token()))!!.groupValues[1]
        assertEquals(302, (URL(consent).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode)
        app.tapFirst("Send to Drive")
        app.check("✓ 1 sent to Drive")
        app.check("Raymond Ltd · Raymond_Summer_Linen_$tag.pdf · on Drive")
        assertTrue(stubCall("storage/files", token = token()).contains("Raymond_Summer_Linen_$tag.pdf"))
        app.tapFirst("⋮")
        app.tapFirst("Delete")
        app.tapFirst("Delete")
        app.checkGone("Winter Wool $tag")
        app.check("No brochures yet")
        assertFalse(stubCall("hop/brochures", token = token()).contains("Winter Wool"))
        assertTrue(File(app.activity.cacheDir, "brochures").listFiles()!!.isEmpty())
    }
}
