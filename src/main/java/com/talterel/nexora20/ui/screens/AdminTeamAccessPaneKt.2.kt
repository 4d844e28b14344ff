package com.talterel.nexora20.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Member UI role labels. */
private val ROLE_UI = mapOf(
    "sales_executive" to "Executive UI",
    "hop_admin"       to "Business UI",
    "distributor"     to "Distributor UI",
    "retailer"        to "Retailer UI",
    "admin"           to "Admin"
)

/** Header row of a team member; tapping it toggles the member's details below. */
@Composable
private fun teamMemberRow(
    member: JsonObject,
    id: String,
    name: String,
    err: MutableState<String?>,
    msg: MutableState<String?>,
    resetFor: MutableState<String?>,
    open: MutableState<String?>,
    token: String,
    reload: MutableState<Int>,
    scheme: ColorScheme,
    isOpen: Boolean,
    protectedLogin: Boolean,
    scope: CoroutineScope
) {
    Column {
        // The open state holds a single member id, so opening this row closes any other, and
        // tapping an open row sets it to null.
        Row(
            Modifier.fillMaxWidth()
                .clickable { open.value = if (isOpen) null else id }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.width(42.dp).height(42.dp).background(scheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name yields an empty string, so the avatar stays blank
                // instead of throwing.
                Text(
                    name.take(1).uppercase(),
                    color = scheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the text take the leftover width, keeping the pill and arrow at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    fontWeight = FontWeight.SemiBold
                )
                // A known role shows its label and an unknown one shows the raw value. Blank parts
                // are dropped so no stray separator appears, e.g. designation "Manager" with role
                // "retailer" gives "Manager · Retailer UI", and both blank gives an empty line.
                val sub = listOf(
                    member.s("designation"),
                    ROLE_UI[member.s("role")] ?: member.s("role")
                )
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(
                    sub,
                    color = scheme.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    seen(member.s("last_active")),
                    color = scheme.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            when {
                // Checked in this order so a blocked member shows "Off" even if also owner or the
                // current user; only one pill is ever shown.
                member.b("blocked") ->
                    Pill("Off", Color(0xFFFEE2E2), Color(0xFF991B1B))
                member.b("is_owner") ->
                    Pill("Owner", Color(0xFFDBEAFE), Color(0xFF1E40AF))
                member.b("is_me") ->
                    Pill("You", Color(0xFFDBEAFE), Color(0xFF1E40AF))
                else ->
                    Pill("Active", Color(0xFFDCFCE7), Color(0xFF166534))
            }
            Icon(
                if (isOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.padding(start = 6.dp)
            )
        }
        // The details are composed only while this row is the open one.
        AnimatedVisibility(visible = isOpen) {
            teamMemberDetails(
                member = member,
                id = id,
                protectedLogin = protectedLogin,
                scope = scope,
                scheme = scheme,
                token = token,
                msg = msg,
                err = err,
                reload = reload,
                resetFor = resetFor
            )
        }
    }
}
