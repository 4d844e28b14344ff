package com.talterel.nexora20.jobs

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.signIn
import com.talterel.nexora20.texts
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The in-app update, from the app's start: a backend stand-in of its own offers [apk] as a newer,
 * mandatory release of the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class UpdateJobsTest {
    private val apk = File.createTempFile("nexora-release", ".apk").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
    private val release = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0", "--release", "${apk.path},489090,mandatory")
        .redirectError(ProcessBuilder.Redirect.appendTo(File("target/stub-backend.log"))).start()

    @get:Rule
    val app = appRule().also {
        System.setProperty("nexora.baseUrl", "http://127.0.0.1:" + release.inputStream.bufferedReader().readLine().removePrefix("LISTENING").trim())
        RetrofitClient.configure(NexoraAppGraph.tokenManager(androidx.test.core.app.ApplicationProvider.getApplicationContext()))
    }

    @After
    fun back() {
        release.destroy()
        System.setProperty("nexora.baseUrl", StubBackend.baseUrl)
        RetrofitClient.configure(NexoraAppGraph.tokenManager(app.activity))
    }

    @Test
    fun aMandatoryUpdateIsDownloadedCheckedAndOnlyThenHandedToTheInstaller() {
        val published = apk.readBytes()
        apk.appendBytes(byteArrayOf(7)) // what is served no longer matches the release's SHA-256
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        app.signIn(Seed.OWNER, Seed.OWNER_PASSWORD)
        app.settle(8_000)
        assertTrue(app.texts().toString(), app.shows("NEXORA 2.0.489090") && app.shows("Update now"))
        assertFalse(app.shows("Later")) // a mandatory update can't be put off

        app.onNodeWithText("Update now").performClick()
        repeat(60) { if (!app.shows("Download failed")) { app.settle(500); Thread.sleep(200) } }
        assertTrue(app.texts().toString(), app.shows("Downloaded file is damaged (checksum mismatch). Please try again."))
        assertFalse(app.shows("Cancel"))
        assertNull(shadowOf(app.activity).nextStartedActivity)

        apk.writeBytes(published)
        app.onNodeWithText("Retry").performClick()
        var install: android.content.Intent? = null
        repeat(60) { install = install ?: shadowOf(app.activity).nextStartedActivity ?: null.also { app.settle(500); Thread.sleep(200) } } // the download runs off the main thread
        val started = install!!
        assertEquals("application/vnd.android.package-archive", started.type)
        val file = File(app.activity.cacheDir, "app-updates/" + started.data!!.lastPathSegment)
        assertArrayEquals(published, file.readBytes())
    }
}
