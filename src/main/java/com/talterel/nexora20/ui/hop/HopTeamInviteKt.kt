package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.R

// Builds the indented team tree from the staff list, placing each person under their
// manager and recording their depth for indentation.
@Composable
fun HopTeamTree(staff: List<JsonObject>) {
    val ids = staff.map { it.get("user_id").asLong }.toSet()
    // A missing, non-numeric or out-of-list reports_to files the person under 0L, so anyone whose
    // manager isn't in this list shows at the top level.
    val childrenOf = staff.groupBy { u ->
        val r = u.get("reports_to")
        (if (r != null && r.isJsonPrimitive) r.asLong.takeIf { it in ids } else null) ?: 0L
    }
    val ordered = mutableListOf<Pair<Int, JsonObject>>()
    val seen = mutableSetOf<Long>()
    fun walk(id: Long, depth: Int) {
        for (u in childrenOf[id] ?: emptyList()) {
            val uid = u.get("user_id").asLong
            // The seen set keeps each person to one row, and nobody deeper than level 10 is
            // listed.
            if (uid in seen || depth > 10) continue
            seen += uid
            ordered += depth to u
            walk(uid, depth + 1)
        }
    }
    // People in a reporting loop never hang from 0L, so they never appear.
    walk(0L, 0)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.team_tree_you), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        ordered.forEach { (depth, member) ->
            val roles = (member.getAsJsonArray("roles")?.joinToString(", ") { it.asString } ?: "")
                .ifBlank { stringResource(R.string.team_no_role) }
            // Indent grows 18dp per level: depth 2 pads 12 + 36 = 48dp.
            Text(
                text = (if (depth > 0) "└ " else "") + member.get("name").asString + "  ·  " + roles,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = (12 + depth * 18).dp),
            )
        }
    }
}
