package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

// Role key to the label of the UI that role gets.
private val ROLE_UI: Map<String, String> = mapOf(
    "sales_executive" to "Executive UI",
    "hop_admin" to "Business UI",
    "distributor" to "Distributor UI",
    "retailer" to "Retailer UI",
    "admin" to "Admin",
)

// Lenient JSON field readers: a missing, null or non-primitive field
// yields the default value.
private fun JsonObject.getStringOrEmpty(k: String): String =
    (get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString) ?: ""
/**
 * A primitive that is not a boolean is read from its string form, so only "true" gives true.
 */
private fun JsonObject.getBooleanOrFalse(k: String): Boolean =
    (get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asBoolean) ?: false

@Composable
private fun Pill(text: String, bg: Color, fg: Color) {
    // RoundedCornerShape(50) is 50 percent, which gives fully rounded ends.
    Surface(shape = RoundedCornerShape(50), color = bg) {
        Text(
            text,
            color = fg,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
        )
    }
}

private fun seen(iso: String): String {
    // A blank value means the user has never signed in.
    if (iso.isBlank()) return "not signed in yet"
    // Any string neither parser accepts shows "—" instead of throwing.
    return runCatching {
        // accept either ISO-8601 OffsetDateTime ("...+00:00" / "...Z") or
        // a naive "yyyy-MM-dd HH:mm:ss", which is read as UTC
        val ms = runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
            ?: run {
                // Cuts a naive timestamp to "yyyy-MM-ddTHH:mm:ss" (19 chars), dropping any
                // fractional seconds or trailing text, and swaps the space for "T" so
                // LocalDateTime can parse it.
                val nl = LocalDateTime.parse(iso.replace(" ", "T").take(19))
                nl.toInstant(ZoneOffset.UTC).toEpochMilli()
            }
        // Whole minutes, truncated. A timestamp in the future gives a negative count and shows as
        // "just now".
        val mins = (System.currentTimeMillis() - ms) / 60_000
        when {
            mins < 2 -> "signed in just now"
            mins < 60 -> "signed in $mins min ago"
            // Integer division: 150 min shows "2 h ago", and 3000 min falls to the next branch as
            // "2 days ago".
            mins < 1_440 -> "signed in ${mins / 60} h ago"
            else -> "signed in ${mins / 1_440} days ago"
        }
    }.getOrElse { "—" }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeleteAccountDialog(
    name: String,
    lastSeen: String,
    loading: Boolean,
    blocker: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // A non-null blocker only disables the confirm button. Cancel still works.
    val blocked = blocker != null
    // While a delete is loading, back press, outside taps and Cancel are all ignored, so the
    // dialog stays open until the request ends.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = !loading, dismissOnBackPress = !loading),
        title = { Text("Delete $name’s account?", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Are you sure you want to permanently delete ${name}'s account?", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "This is destructive and can't be undone. Their sign-in is removed from the app; "
                        + "their account record (their sales & retains history) is kept for reporting.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text("Last signed in: $lastSeen", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (blocker != null) {
                    Text("Can't delete: $blocker", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !loading && !blocked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                // The spinner is added before the label, which stays, so the button keeps its text
                // while loading.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text("Delete account")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !loading) { Text("Cancel") } }
    )
}
