package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.data.model.Customer

// Parties tab — one card. When `selection` is non-null the page is in
// "manage parties" mode: a checkbox column appears and the call-buttons get
// hidden. In the normal tab the row exposes Call / WhatsApp / Edit.
@Composable
fun HopPartyRow(
    customer: Customer,
    bal: Double,
    tint: Color,
    role: String,
    rs: (Double) -> String,                       // formats an amount for display
    selection: Set<Long>?,
    picked: Boolean,
    onSelection: (Set<Long>) -> Unit,
    ownerOf: Map<Long, String>,                   // party id -> assigned owner name
    canAssign: Boolean,
    sup: Boolean,
    onEdit: (Customer) -> Unit,
    onAssign: () -> Unit,
    context: Context,
) {
    // Takes the first non-blank entry when several numbers share the field, e.g. " , 98765 /
    // 12345" gives "98765". A null or all-blank mobile gives null, which hides Call and WhatsApp.
    val phone = customer.mobile?.split('/', ',', ';')?.map { it.trim() }?.firstOrNull { it.isNotBlank() }
    Row(Modifier.padding(14.dp)) {
        // Manage-mode checkbox, only shown while selecting.
        if (selection != null) {
            Checkbox(
                checked = picked,
                onCheckedChange = HopPartiesToggle(customer, onSelection, selection),
            )
        }

        Box(
            Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.10f))
            , contentAlignment = Alignment.Center
        ) {
            // A null company falls back to "?" here and to "Unknown party" in the title.
            Text(initials(customer.company ?: "?"), color = tint, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(customer.company ?: "Unknown party",
                color = P_INK, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Chips + location on one row. A blank city is left out.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (role == "Supplier" || role == "Both") {
                    Text(role,
                        color = Color(if (role == "Both") 0xFF5B21B6 else 0xFF92400E), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(if (role == "Both") 0xFFF5F3FF else 0xFFFFFBEB)).padding(horizontal = 9.dp, vertical = 2.dp),
                        maxLines = 1)
                }
                // Sub-group / type chip. Suppressed when it is "Supplier" or
                // duplicates the role label so the same word doesn't render twice.
                customer.customerType?.takeIf {
                    // Both checks ignore case, so "supplier" or "BOTH" are also suppressed.
                    it.isNotBlank() && !it.equals("Supplier", true) && !it.equals(role, true)
                }?.let {
                    Text(it,
                        color = tint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(tint.copy(alpha = 0.09f)).padding(horizontal = 9.dp, vertical = 2.dp),
                        maxLines = 1)
                }
                // City (location), only when one is set.
                customer.city?.takeIf { it.isNotBlank() }?.let { city ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.LocationOn, null, Modifier.size(14.dp), tint = P_FAINT)
                        Text(city, color = P_MUTED, fontSize = 13.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Balance chip — colored by the sign of the balance, not by the
            // role of the party.
            when {
                // Amounts within half a unit of zero count as settled, so 0.4 or -0.3 shows
                // "Settled". rs gets the signed balance, so a negative value reaches it unchanged.
                bal >  0.5 -> Pill("You'll get ${rs(bal)}",  Color(0xFF166534), Color(0xFFF0FDF4))
                bal < -0.5 -> Pill("You'll give ${rs(bal)}", Color(0xFF991B1B), Color(0xFFFEF2F2))
                else       -> Pill("● Settled",              Color(0xFF047857), Color(0xFFECFDF5))
            }
            // "Assigned to" line, shown only when assigning is allowed and the
            // party has an entry in the owner map. Outside selection mode the
            // line is tappable and opens the assignment.
            if (canAssign && !sup && customer.id != null && ownerOf.containsKey(customer.id)) {
                // containsKey decides whether the line shows at all. A party mapped to a blank
                // name still shows, as "Unassigned" in amber.
                val assignedTo = ownerOf[customer.id] ?: ""
                val tappable = selection == null
                val label = assignedTo.ifBlank { "Unassigned" }
                val text = if (tappable) "👤 $label · Assign" else "👤 $label"
                val color = if (assignedTo.isBlank()) Color(0xFFB45309) else P_MUTED
                // The clip comes before clickable so the ripple keeps the rounded shape. The
                // padding comes after so the touch area includes it.
                val mod = if (tappable) Modifier.clickable(onClick = onAssign) else Modifier
                Text(text, modifier = Modifier.clip(RoundedCornerShape(8.dp)).then(mod).padding(vertical = 2.dp),
                    color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // In manage mode hide the per-row Call/WhatsApp/Edit buttons.
        if (selection == null) {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton(onClick = HopPartiesEditAction(onEdit, customer), modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Outlined.Edit, "Edit", tint = P_FAINT, modifier = Modifier.size(18.dp))
                }
                if (phone != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // ACTION_DIAL only fills in the dialer and places no call; WhatsApp opens wa.me/91 and the
                        // number's last 10 digits.
                        RoundIcon(Icons.Outlined.Call, "Call", Color(0xFF334155), Color(0xFFF8FAFC), HopPartiesDialAction(context, phone))
                        RoundIcon(Icons.Outlined.Chat, "WhatsApp", Color(0xFF25D366), Color(0xFFECFDF5), HopPartiesWhatsAppAction(context, phone))
                    }
                }
            }
        }
    }
}

// Ink of the party card: name, secondary lines and faint icons.
private val P_INK = Color(0xFF0F172A)
private val P_MUTED = Color(0xFF475569)
private val P_FAINT = Color(0xFF94A3B8)

private fun initials(name: String): String = com.talterel.nexora20.ui.util.FirmInitials.of(name, "?")

/** A rounded pill of text in the given colours. */
@Composable
private fun Pill(text: String, fg: Color, bg: Color) {
    Text(
        text,
        color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 9.dp, vertical = 2.dp),
    )
}

/** A round tinted icon button. */
@Composable
private fun RoundIcon(icon: androidx.compose.ui.graphics.vector.ImageVector, desc: String, fg: Color, bg: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(34.dp).clip(CircleShape).background(bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, desc, tint = fg, modifier = Modifier.size(18.dp))
    }
}
