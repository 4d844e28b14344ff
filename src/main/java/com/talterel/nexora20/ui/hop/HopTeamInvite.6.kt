package com.talterel.nexora20.ui.hop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.R

/** One invite code: the code, its role, uses and expiry, its menu, and the share and copy buttons. */
@Composable
private fun InviteCodeRow(
    code: String,
    x: JsonObject,
    who: String,
    muted: Color,
    menuOf: MutableState<String?>,
    ask: MutableState<String?>,
    shareText: String,
    context: Context,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp, 12.dp, 4.dp, 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(code, color = Color(0xFF0F172A), fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                // Missing fields still give a readable line: no role shows the staff label, no
                // uses shows 0, and no max_uses shows 1 (e.g. "0/1").
                var line = stringResource(
                    R.string.team_code_line,
                    hopInviteString(x, "role_label") ?: stringResource(R.string.team_type_staff),
                    x.get("uses")?.asInt ?: 0,
                    x.get("max_uses")?.asInt ?: 1,
                )
                // The who and expiry parts are appended only when present, so no dangling " · "
                // separator appears.
                if (who.isNotBlank()) line = "$line \u00b7 $who"
                hopInviteDay(hopInviteString(x, "expires_at"))?.let {
                    line = line + " \u00b7 " + stringResource(R.string.team_code_till, it)
                }
                Text(line, color = muted, fontSize = 13.sp)
            }
            Box {
                IconButton({ menuOf.value = code }) {
                    Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.more))
                }
                // menuOf holds the code of the one row whose menu is open, so opening another
                // row's menu closes this one, and dismissing clears it for every row.
                DropdownMenu(menuOf.value == code, { menuOf.value = null }) {
                    DropdownMenuItem(
                        text = { Text("Revoke code") },
                        onClick = { menuOf.value = null; ask.value = code },
                    )
                }
            }
        }
        Row(
            modifier = Modifier.padding(top = 6.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(onClick = {
                try {
                    // The new-task flag lets this start from a context that may not be an
                    // Activity. Any failure, such as no app taking the share, is swallowed.
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, shareText)
                            },
                            context.getString(R.string.share),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Exception) { /* no app can take the share — stay silent */ }
            }) {
                // The icon carries no description because the Share text beside it already labels
                // the button.
                Icon(Icons.Default.Share, contentDescription = null)
                Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.share))
            }
            // Copy puts only the bare code on the clipboard, while Share sends the full shareText.
            OutlinedButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("code", code))
            }) {
                Text("Copy code")
            }
        }
    }
}
