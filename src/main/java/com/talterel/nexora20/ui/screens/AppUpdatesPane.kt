package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.update.AppUpdateRequests
import com.talterel.nexora20.ui.update.PublishedRelease
import com.talterel.nexora20.ui.update.fetchPublishedReleases
import com.talterel.nexora20.ui.update.ShareApp
import com.talterel.nexora20.ui.updates.AppChangelog
import kotlinx.coroutines.launch

/** Settings → Updates: this build, a check for a newer release, the app's APK to share, and what each release brought. */
@Composable
internal fun AppUpdatesPane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The releases published on the server, newest first; null while loading or when they could not be read.
    val published = remember { mutableStateOf<List<PublishedRelease>?>(null) }
    var publishedLoaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        NexoraAppGraph.tokenManager(ctx).peekAccessToken()?.let { published.value = fetchPublishedReleases(it) }
        publishedLoaded = true
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("NEXORA 2.0.489086", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { AppUpdateRequests.openUpdate() }) { Text("Check for updates") }
            OutlinedButton(onClick = { scope.launch { ShareApp.prepare(ctx)?.let { ShareApp.open(ctx, it) } } }) { Text("Share the app") }
        }
        Text("Published releases", fontWeight = FontWeight.SemiBold)
        val list = published.value
        if (list == null) {
            if (publishedLoaded) Text("Couldn't read the published releases.")
        } else {
            if (list.isEmpty()) Text("No release is published yet.")
            list.forEach { r -> Text("${r.versionName ?: r.versionCode ?: "—"} · ${r.publishedAt.orEmpty().take(10)}" + (r.notes?.let { " · $it" } ?: "")) }
        }
        AppChangelog.releases.forEach { r ->
            Text("${r.dateLabel} · ${r.title}", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            r.bullets.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
