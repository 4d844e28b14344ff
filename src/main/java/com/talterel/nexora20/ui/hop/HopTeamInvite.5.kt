package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talterel.nexora20.R

// ────────────────────────────────────────────────────────────────────────────
//  Invite codes: the open codes, each with its joiner usernames, and the
//  used_up / expired / stopped past codes in a collapsible list.
// ────────────────────────────────────────────────────────────────────────────

/* ── 邀请码（已开的码 + 历史） ── */
@Composable
private fun HopInviteCodes(onAdd: (() -> Unit)? = null) {
    // String value of a primitive field, or null.
    fun str(o: JsonObject, k: String): String? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    val muted = Dk.TextMid
    val context = LocalContext.current
    var firm by remember { mutableStateOf("") }
    // Null until the codes call returns. A null or empty array gives no open codes, so the "none"
    // text and the add link also show while loading.
    val codes = remember { mutableStateOf<JsonArray?>(null) }
    // Saveable, so the open menu and pending prompt survive recreation. Both are handed to
    // inviteCard for every open code.
    var menuOf by rememberSaveable { mutableStateOf<String?>(null) }
    var ask by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the past list collapses again after recreation.
    var showPast by remember { mutableStateOf(false) }
    HopTeamHereCall {
        val r = nexoraApiRequest("/api/hop/team/here", null, "GET", true)
        // A missing or non-primitive firm_name leaves firm blank, and share text built before this
        // call returns uses that blank name.
        firm = r.asJsonObject.get("firm_name")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    }
    HopTeamHereCall {
        val r = nexoraApiRequest("/api/hop/team/codes", null, "GET", true)
        val o = r.asJsonObject
        codes.value = o.getAsJsonArray("codes")
    }

    // The two filters are complements, so each code lands in exactly one list. A code with no
    // status goes to past.
    val open = codes.value?.map { it.asJsonObject }?.filter { it.get("status")?.asString == "active" }.orEmpty()
    // 历史（stopped / used_up / expired 的码）
    val past =
        codes.value?.map { it.asJsonObject }?.filter { it.get("status")?.asString != "active" }.orEmpty()

    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column {
                Text(
                    stringResource(R.string.team_codes_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    stringResource(R.string.team_codes_sub), color = muted,
                    fontSize = 13.sp, lineHeight = 18.sp
                )
            }

            if (open.isEmpty()) {
                Text(stringResource(R.string.team_codes_none), color = muted, fontSize = 13.sp)
                // The add link appears only when there are no open codes and the caller supplied
                // onAdd.
                if (onAdd != null) TextButton(
                    onClick = onAdd, contentPadding = PaddingValues(0.dp)
                ) {
                    Text(
                        stringResource(R.string.hop_company_code_add_link), color = Sage, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            open.forEach { o ->
                val code = str(o, "code") ?: ""
                // Joiners without a primitive username are skipped. A missing or empty joined
                // array yields an empty string.
                val usernames = o.getAsJsonArray("joined")
                    ?.mapNotNull { it.asJsonObject.get("username")?.takeIf { n -> n.isJsonPrimitive }?.asString }
                    ?.joinToString(", ")
                    .orEmpty()
                // The firm name and the code fill the share string's two format arguments, in that
                // order.
                val share = context.getString(R.string.team_share_text, firm, code)
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFF8FAFC),
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                ) {
                    inviteCard(code, o, usernames, muted, menuOf, ask, share, context)
                }
            }
            // The divider and toggle are omitted entirely when no past codes exist.
            if (past.isNotEmpty()) {
                HorizontalDivider(color = Color(0xFFE2E8F0))
                TextButton(
                    onClick = { showPast = !showPast },
                    contentPadding = PaddingValues(0.dp)
                ) { pastHeader(past, muted, showPast) }
                // Past rows are composed only while expanded.
                if (showPast) past.forEach { o ->
                    val st = str(o, "status") ?: ""
                    val usernames = o.getAsJsonArray("joined")
                        ?.mapNotNull { it.asJsonObject.get("username")?.takeIf { n -> n.isJsonPrimitive }?.asString }
                        ?.joinToString(", ")
                        .orEmpty()
                    // Any status other than used_up or expired, including a missing one, is
                    // labelled stopped.
                    val (label, fg, bg) = when (st) {
                        "used_up" -> Triple(
                            R.string.team_code_used, Color(0xFF334155), Color(0xFFE2E8F0)
                        )
                        "expired" -> Triple(
                            R.string.team_code_expired, Color(0xFF92400E), Color(0xFFFEF3C7)
                        )
                        else -> Triple(
                            R.string.team_code_stopped, Color(0xFF991B1B), Color(0xFFFEE2E2)
                        )
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                str(o, "code") ?: "",
                                color = muted,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.sp
                            )
                            // role_label falls back to the staff label. A missing uses reads as 0
                            // and a missing max_uses as 1, so a bare code shows 0 and 1. Joiners
                            // are appended after " · " only when there are any.
                            Text(
                                stringResource(
                                    R.string.team_code_line,
                                    str(o, "role_label")
                                        ?: stringResource(R.string.team_type_staff),
                                    o.get("uses")?.asInt ?: 0,
                                    o.get("max_uses")?.asInt ?: 1
                                ) + (if (usernames.isNotBlank()) " · $usernames" else ""),
                                color = muted, fontSize = 12.sp
                            )
                        }
                        Surface(shape = RoundedCornerShape(999.dp), color = bg) {
                            Text(
                                stringResource(label),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}
