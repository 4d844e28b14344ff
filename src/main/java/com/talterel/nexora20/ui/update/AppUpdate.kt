package com.talterel.nexora20.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

private const val RECHECK_MS = 30L * 60_000 // also re-check every 30 min + on resume

// Shared helper OkHttp client, used for the update manifest/download.
private val http by lazy { RetrofitClient.helperClient(120) }
private fun baseUrl() = RetrofitClient.getBaseUrl().trimEnd(*charArrayOf())

/**
 * Asks the backend whether a NEWER release exists than the version
 * currently installed. Returns null when up to date (or any error —
 * the updater must never get in the way of using the app).
 */
suspend fun fetchNewerRelease(token: String): AppRelease? = withContext(Dispatchers.IO) {
    runCatching {
        val req = Request.Builder()
            .url("${baseUrl()}/api/v1/app/android/latest${ActiveUi.query()}")
            .header("Authorization", "Bearer $token")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val envelope = Gson().fromJson(resp.body?.string(), LatestEnvelope::class.java)
            val rel = envelope?.data ?: return@withContext null
            // Two independent signals:
            //  • strictly newer version than what's installed
            //  • the minimum-required code is above the installed
            //    build → the user must update to keep using the app,
            //    so the release is forced to mandatory here.
            // 489086 is the versionCode of this build.
            val code = rel.versionCode ?: return@withContext null
            if (rel.available != true || code <= 489086) {
                return@withContext null
            }
            val forced = (rel.minVersionCode ?: 0) > 489086
            if (forced) rel.copy(mandatory = true) else rel
        }
    }.getOrNull()
}

/**
 * Downloads the APK to app-private cache (clearing older downloads
 * first). Derives progress from Content-Length or the manifest's
 * sizeBytes.
 */
private suspend fun downloadRelease(
    context: Context,
    token: String,
    rel: AppRelease,
    onProgress: (Float) -> Unit,
): File = withContext(Dispatchers.IO) {
    val dir = File(context.cacheDir, "app-updates").apply { mkdirs() }
    // Keep only the file we're downloading — free space, no stale APKs.
    dir.listFiles()?.forEach { it.delete() }
    val out = File(dir, "nexora-${rel.versionCode}.apk")

    val req = Request.Builder()
        .url("${baseUrl()}${rel.downloadPath ?: "/api/v1/app/android/download"}")
        .header("Authorization", "Bearer $token")
        .build()

    // Stream to disk AND hash the bytes as they pass through, so the
    // integrity check costs no second read of the file.
    val digest = MessageDigest.getInstance("SHA-256")
    http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IllegalStateException(plainHttpError("Download failed", resp.code).toString())
        val body = resp.body ?: throw IllegalStateException("Empty download")
        val total = body.contentLength().takeIf { it > 0 } ?: rel.sizeBytes ?: -1L
        body.byteStream().use { input ->
            out.outputStream().use { sink ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    sink.write(buf, 0, read)
                    digest.update(buf, 0, read)
                    done += read
                    if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                }
            }
        }
    }
    // Integrity check against the build's SHA-256 from the manifest.
    // A mismatch means a corrupted or tampered download: delete it and stop,
    // never hand it to the installer. Skipped when the manifest carries
    // no checksum.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    val expected = rel.sha256?.lowercase(Locale.US).orEmpty()
    if (expected.isNotEmpty() && actual != expected) {
        out.delete()
        throw IllegalStateException("Downloaded file is damaged (checksum mismatch). Please try again.")
    }
    out
}

/** Whether the user has allowed installs from this source (API 26+). */
private fun canInstallPackages(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        context.packageManager.canRequestPackageInstalls()

/** Opens the system screen where "Allow from this source" is toggled. */
private fun openInstallPermissionSettings(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Hands the downloaded APK to the system installer via FileProvider. */
private fun launchInstaller(context: Context, apk: File) {
    val uri = FileProvider.getUriForFile(
        context,
        context.packageName + ".fileprovider",
        apk,
    )
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}

/** Splits release notes into bullet items. */
fun updateNotesAsPoints(notes: String?): List<String> = (notes ?: "")
    .split(Regex("\\r?\\n"))
    .map { it.trim().trimEnd(*charArrayOf()).trim() }
    .filter { it.length > 2 }

// ---------- Published release notes ----------
/**
 * Fetches the published releases. Unlike [fetchNewerRelease] this has
 * no running-version filter. Null on any error so the caller can show
 * a calm retry state.
 */
suspend fun fetchPublishedReleases(token: String, ui: String = ActiveUi.current): List<PublishedRelease>? =
    withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("${baseUrl()}/api/v1/app/android/releases${ActiveUi.query(ui)}")
                .header("Authorization", "Bearer $token")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                Gson().fromJson(resp.body?.string(), ReleasesEnvelope::class.java)?.data?.releases
            }
        }.getOrNull()
    }

/**
 * Self-contained update flow: place once at the root. Checks quietly
 * on launch and whenever the app resumes; offers via dialog; downloads
 * with an animated progress; checks the install permission and
 * launches the system installer. Silent whenever there's no update.
 */
@Composable
fun AppUpdateGate(tokenProvider: () -> String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var ui by remember { mutableStateOf<UpdateUi>(UpdateUi.Hidden) }
    // Remember the version the user waved off, so a dismissed dialog
    // doesn't reappear on the next resume. (A MANDATORY offer has no
    // "Later", so it is never dismissed this way.)
    var dismissedCode by remember { mutableStateOf(0) }
    var checking by remember { mutableStateOf(false) }

    // Initial check + a periodic recheck for the whole time the app
    // is open — so a version published while it stays in the foreground
    // still shows up. checkForUpdate bails out while ui isn't Hidden.
    LaunchedEffect(Unit) {
        // Wait for login (token present), up to ~10 min so a late login
        // still gets an update prompt.
        var waited = 0
        while (tokenProvider().isNullOrBlank() && waited < 600) {
            kotlinx.coroutines.delay(2_000); waited += 2
        }
        kotlinx.coroutines.delay(4_000)
        while (true) {
            checkForUpdate(tokenProvider, scope, { checking }, { checking = it }, { ui }, { ui = it }, { dismissedCode }, { dismissedCode = it })
            kotlinx.coroutines.delay(RECHECK_MS)
        }
    }
    // Manual check requests.
    LaunchedEffect(Unit) {
        AppUpdateRequests.openRequests.collect {
            checkForUpdate(tokenProvider, scope, { checking }, { checking = it }, { ui }, { ui = it }, { dismissedCode }, { dismissedCode = it })
        }
    }
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                checkForUpdate(tokenProvider, scope, { checking }, { checking = it }, { ui }, { ui = it }, { dismissedCode }, { dismissedCode = it })
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Display name of a release: its version name, else its version code.
    fun AppRelease.name() = versionName ?: versionCode.toString()

    when (val s = ui) {
        UpdateUi.Hidden -> {}
        is UpdateUi.Offer -> UpdateOfferDialog(
            version = s.rel.name(),
            sizeBytes = s.rel.sizeBytes,
            points = updateNotesAsPoints(s.rel.notes),
            // Mandatory — the dialog becomes impossible to dismiss.
            mandatory = s.rel.mandatory == true,
            onUpdate = {
                startDownload(tokenProvider, scope, { ui = it }, context, s.rel)
            },
            onLater = {
                dismissedCode = s.rel.versionCode ?: 0
                ui = UpdateUi.Hidden
            },
        )
        is UpdateUi.Downloading -> UpdateDownloadingDialog(
            version = s.rel.name(),
            progress = s.progress,
            sizeBytes = s.rel.sizeBytes,
        )
        is UpdateUi.NeedsPermission -> {
            // A required update can't be waved off here either — the
            // user must allow the install source, then finish installing.
            val mandatory = s.rel.mandatory == true
            // Downloaded but installs aren't allowed yet — guide the
            // user to settings, then let them retry.
            AlertDialog(
                onDismissRequest = { if (!mandatory) ui = UpdateUi.Hidden },
                confirmButton = {
                    TextButton(onClick = {
                        if (canInstallPackages(context)) {
                            launchInstaller(context, s.apk)
                            ui = UpdateUi.Hidden
                        } else {
                            openInstallPermissionSettings(context)
                        }
                    }) { Text(if (canInstallPackages(context)) "Install" else "Open settings") }
                },
                dismissButton = if (mandatory) null else {
                    { TextButton(onClick = { ui = UpdateUi.Hidden }) { Text("Later") } }
                },
                title = { Text("Allow installs to continue") },
                text = { Text("The update has downloaded. Allow \"Install unknown apps\" for NEXORA in the settings that open, then tap Install again.") },
            )
        }
        is UpdateUi.Failed -> {
            val mandatory = s.rel.mandatory == true
            AlertDialog(
                onDismissRequest = { if (!mandatory) ui = UpdateUi.Hidden },
                confirmButton = {
                    TextButton(onClick = {
                        startDownload(tokenProvider, scope, { ui = it }, context, s.rel)
                    }) { Text("Retry") }
                },
                dismissButton = if (mandatory) null else {
                    { TextButton(onClick = { ui = UpdateUi.Hidden }) { Text("Cancel") } }
                },
                title = { Text("Download failed") },
                text = { Text(s.message) },
            )
        }
    }
}

internal fun checkForUpdate(
    tokenProvider: () -> String?,
    scope: kotlinx.coroutines.CoroutineScope,
    getChecking: () -> Boolean,
    setChecking: (Boolean) -> Unit,
    getUi: () -> UpdateUi,
    setUi: (UpdateUi) -> Unit,
    getDismissed: () -> Int,
    setDismissed: (Int) -> Unit,
) {
    if (getChecking() || getUi() !is UpdateUi.Hidden) return // not while a dialog is up
    val token = tokenProvider() ?: return
    setChecking(true)
    scope.launch {
        try {
            val rel = fetchNewerRelease(token)
            // A release marked not relevant here is skipped unless mandatory.
            if (rel != null && (rel.relevant != false || rel.mandatory == true)) {
                val code = rel.versionCode ?: 0
                // Only versions newer than the one the user waved off are offered.
                if (code > getDismissed() && getUi() is UpdateUi.Hidden) {
                    setUi(UpdateUi.Offer(rel))
                }
            }
        } finally { setChecking(false) }
    }
}

private fun startDownload(
    tokenProvider: () -> String?,
    scope: kotlinx.coroutines.CoroutineScope,
    setUi: (UpdateUi) -> Unit,
    context: Context,
    rel: AppRelease,
) {
    val token = tokenProvider() ?: return
    setUi(UpdateUi.Downloading(rel, 0f))
    scope.launch {
        try {
            val apk = downloadRelease(context, token, rel) { p ->
                setUi(UpdateUi.Downloading(rel, p))
            }
            if (canInstallPackages(context)) {
                launchInstaller(context, apk)
                setUi(UpdateUi.Hidden)
            } else {
                setUi(UpdateUi.NeedsPermission(rel, apk))
            }
        } catch (e: Exception) {
            setUi(UpdateUi.Failed(rel, e.message ?: "Download failed"))
        }
    }
}

// ---------- Download-progress dialog ----------
@Composable
private fun UpdateDownloadingDialog(version: String, progress: Float, sizeBytes: Long?) {
    val scheme = MaterialTheme.colorScheme
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f), label = "update-progress",
    )
    Dialog(
        onDismissRequest = { /* cannot dismiss mid-download */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.9f),
            shape = RoundedCornerShape(24.dp),
            color = scheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column {
                // Gradient header
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Brush.linearGradient(listOf(Color(0xFF6D28D9), Color(0xFF2563EB), Color(0xFF06B6D4))))
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                ) {
                    Column {
                        Text("⬇ Updating", color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(4.dp))
                        Text("NEXORA $version", color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold)
                    }
                }
                Column(modifier = Modifier.padding(20.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            "${(animated * 100).toInt()}%",
                            color = scheme.primary,
                            style = MaterialTheme.typography.displaySmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.weight(1f))
                        sizeBytes?.takeIf { it > 0 }?.let { total ->
                            Text(
                                "%.1f / %.1f MB".format(
                                    total * animated / 1_048_576.0,
                                    total / 1_048_576.0,
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                                color = scheme.onSurfaceVariant,
                                modifier = Modifier.padding(bottom = 6.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator(
                        progress = { animated },
                        modifier = Modifier.fillMaxWidth().height(10.dp)
                            .clip(RoundedCornerShape(50)),
                        color = scheme.primary,
                        trackColor = scheme.primary.copy(alpha = 0.15f),
                        strokeCap = StrokeCap.Round,
                        gapSize = 0.dp,
                        drawStopIndicator = {},
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        if (animated >= 0.99f) "Almost done — the installer opens next."
                        else "Please keep NEXORA open. Your data stays safe on the server.",
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

// ---------- Offer dialog with formatted release notes ----------
@Composable
private fun UpdateOfferDialog(
    version: String,
    sizeBytes: Long?,
    points: List<String>,
    mandatory: Boolean,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Dialog(
        onDismissRequest = { if (!mandatory) onLater() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.9f),
            shape = RoundedCornerShape(24.dp),
            color = scheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Brush.linearGradient(listOf(Color(0xFF6D28D9), Color(0xFF2563EB), Color(0xFF06B6D4))))
                        .padding(20.dp),
                ) {
                    Column {
                        Text("✨ New update", color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(4.dp))
                        Text("NEXORA $version", color = Color.White,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold)
                        sizeBytes?.takeIf { it > 0 }?.let {
                            Text("%.0f MB · installs in a minute".format(it / 1_048_576.0),
                                color = Color.White.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("What's new", style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    val bullets = points.ifEmpty { listOf("Improvements and fixes") }
                    bullets.take(6).forEach { p ->
                        Row(modifier = Modifier.padding(bottom = 6.dp)) {
                            Text("• ", color = scheme.primary,
                                fontWeight = FontWeight.Bold)
                            Text(p, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("Your data is safe — it stays on the server.",
                        style = MaterialTheme.typography.labelSmall,
                        color = scheme.onSurface.copy(alpha = 0.55f))
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = onUpdate,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Update now", fontWeight = FontWeight.SemiBold) }
                    // A required update can't be postponed — only one choice.
                    if (!mandatory) {
                        TextButton(onClick = onLater, modifier = Modifier.fillMaxWidth()) {
                            Text("Later")
                        }
                    }
                }
            }
        }
    }
}
