package com.talterel.nexora20

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File

/**
 * The host's part before the app starts: WorkManager set up for this Robolectric application (a
 * device starts it through the libraries' manifests), and the backend stand-in running.
 */
fun prepareHost(): String {
    WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    return StubBackend.start()
}

/**
 * Starts the backend stand-in (stubs/backend/server.py) once per JVM on 127.0.0.1, any free port,
 * and points the app at it through its base-URL setting.
 */
object StubBackend {
    private var process: Process? = null
    var baseUrl: String = ""
        private set

    @Synchronized
    fun start(): String {
        if (process?.isAlive == true) return baseUrl.also { System.setProperty("nexora.baseUrl", it) }
        File("target").mkdirs()
        val server = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.appendTo(File("target/stub-backend.log")))
            .start()
        val line = server.inputStream.bufferedReader().readLine() ?: error("the backend stand-in did not start")
        baseUrl = "http://127.0.0.1:" + line.removePrefix("LISTENING").trim()
        System.setProperty("nexora.baseUrl", baseUrl)
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        process = server
        return baseUrl
    }
}
