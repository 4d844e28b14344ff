package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * Renders the login row at an index; tapping a non-founder row stores its object in editState.
 */
class LoginItemContent(
    private val items: List<Any?>,
    private val scheme: ColorScheme,
    private val editState: MutableState<JsonObject?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // ADMIN LOGINS — colored, rounded cards; taps open the edit dialog.
        val l = items[itemIndex] as JsonObject
        // A missing "is_founder" field counts as not a founder.
        val isFounder = l.get("is_founder")?.asBoolean == true
        Surface(
            // Founder logins can't be picked for editing.
            onClick = { if (!isFounder) editState.value = l },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(14.dp),
            color = scheme.surfaceVariant.copy(alpha = 0.35f)
        ) {
            Column(
                Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Falls back to the username when full_name is blank.
                val name = txt(l, "full_name").ifBlank { txt(l, "username") }
                Text(
                    name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold
                )
                // Blank parts are dropped, so " · " only joins present values: company "X" with
                // blank email and username gives just "X".
                val sub = listOf(txt(l, "company"), txt(l, "email").ifBlank { txt(l, "username") })
                    .filter { it.isNotBlank() }.joinToString(" · ")
                // Skipped when neither company nor email/username is present.
                if (sub.isNotBlank()) {
                    Text(
                        sub,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurface.copy(alpha = .60f)
                    )
                }
                // Founders have no device limit, so no allowance is shown for them.
                Text(
                    if (isFounder) "Founder — no limit" else allowanceText(int(l, "phones"), int(l, "computers")),
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.primary
                )
                // A missing "devices" array yields an empty list.
                DeviceLines(l.getAsJsonArray("devices")?.map { it.asJsonObject } ?: emptyList())
            }
        }
    }
}
