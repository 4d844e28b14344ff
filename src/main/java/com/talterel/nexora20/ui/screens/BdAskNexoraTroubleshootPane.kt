package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.theme.NxSurfaceCard
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/**
 * Settings → Ask Nexora Troubleshoot: the questions Nexora could not answer, with how often each was
 * asked and when last; a row can be deleted. The settings hub loads the list when the section opens.
 */
@Composable
fun BdAskNexoraTroubleshootPane(vm: AuthViewModel) {
    val questions by vm.askNexoraTroubleshoot.collectAsState()
    val loading by vm.isAskNexoraTroubleshootLoading.collectAsState()
    val error by vm.askNexoraTroubleshootError.collectAsState()
    Column(Modifier.fillMaxSize()) {
        if (loading && questions.isNotEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth().padding(horizontal = NxSpace.screen), verticalAlignment = Alignment.CenterVertically) {
            Text("Questions Nexora couldn't answer", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { vm.fetchAskNexoraTroubleshoot() }, enabled = !loading) { Text("Refresh") }
        }
        if (!DzListState(loading, error?.ifBlank { null }, questions.isEmpty(), "No unanswered questions.", { vm.fetchAskNexoraTroubleshoot() })) return@Column
        LazyColumn(
            contentPadding = PaddingValues(horizontal = NxSpace.screen, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(questions, key = { it.id ?: it.hashCode().toLong() }) { q ->
                NxSurfaceCard {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(q.queryText.orEmpty(), fontWeight = FontWeight.SemiBold)
                            Text(
                                "Asked ${q.hitCount ?: 1}× · last ${(q.lastSeenAt ?: q.createdAt).orEmpty().take(10)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        q.id?.let { id -> TextButton(onClick = { vm.deleteAskNexoraTroubleshoot(id) }) { Text("Delete") } }
                    }
                }
            }
        }
    }
}
