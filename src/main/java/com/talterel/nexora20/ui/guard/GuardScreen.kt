package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph

/**
 * The Guard inbox of [business] as a screen, for a host that shows it in its own dialog. It hands
 * the stored access token and the business down to [GuardInbox]; with no token it shows nothing.
 */
@Composable
fun GuardScreen(business: String, onClose: () -> Unit) {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        CompositionLocalProvider(LocalToken provides token, LocalBusiness provides business) {
            GuardInbox(returnKey = "dashboard", onClose = onClose)
        }
    }
}
