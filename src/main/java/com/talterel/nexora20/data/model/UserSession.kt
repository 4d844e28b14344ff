/*
 * Holds the signed-in user's profile fields and derives display text from them. Two computed flags
 * classify the user: isHopUser is set by role or workspace id, and isBdUser by role or by
 * workspace ownership outside the isHopUser check, so isBdUser depends on isHopUser. greetingName,
 * displayTitle and roleLabel turn these into greeting, heading and designation strings. roleLabel
 * tries MyDesignation first and then the fixed mapping in systemRoleLabel. All fields default to
 * null or false, so an empty session still yields fallback text.
 */
package com.talterel.nexora20.data.model

import com.talterel.nexora20.data.api.HopBusinessName
import com.talterel.nexora20.data.api.MyDesignation

data class UserSession(
    val userId: Long? = null,
    val username: String? = null,
    val fullName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val role: String? = null,
    val workspaceId: String? = null,
    val isWorkspaceOwner: Boolean = false
) {
    val isHopUser: Boolean
        get() = role == "hop_admin" || workspaceId == "house_of_prizm"

    /**
     * Ownership counts only outside the HOP check: an owner in workspace house_of_prizm is not a
     * BD user unless the role is sales_executive.
     */
    val isBdUser: Boolean
        get() = role == "sales_executive" || (isWorkspaceOwner && !isHopUser)

    /** Public-facing name: prefer [fullName], then email local part (capitalized when dotted), then username. */
    fun greetingName(): String {
        fullName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val localPart = email?.substringBefore("@")?.trim()?.takeIf { it.isNotEmpty() }
        fun capitalizeWord(part: String): String {
            if (part.isEmpty()) return part
            return part[0].toString().uppercase() + part.substring(1)
        }
        if (localPart != null && localPart.contains('.')) {
            // For example, "first.last@host" gives "First Last", while a local part without a dot
            // is returned as typed.
            return localPart.split('.').joinToString(" ") { capitalizeWord(it) }
        }
        if (localPart != null) return localPart
        val uname = username?.trim().orEmpty()
        if (uname.contains("@")) {
            val local = uname.substringBefore("@")
            return local.split('.').joinToString(" ") { capitalizeWord(it) }.ifBlank { uname }
        }
        if (uname.contains('_')) {
            val blocked = setOf("", "", "")
            return uname.split('_')
                .filter { it.isNotBlank() && it.lowercase() !in blocked }
                .joinToString(" ") { capitalizeWord(it) }
                .ifBlank { uname }
        }
        // Returns "there" when full name, email and username are all null or blank.
        return uname.ifBlank { "there" }
    }

    /** Company / workspace title. */
    fun displayTitle(): String = when {
        isHopUser -> HopBusinessName.label()
        isBdUser -> "Field workspace"
        else -> "Workspace"
    }

    /** Designation for this user, falling back to the system role. */
    fun roleLabel(): String {
        val my = MyDesignation.of(userId)
        if (my.isNotBlank()) return my
        return systemRoleLabel()
    }

    fun systemRoleLabel(): String = when (role) {
        "sales_executive" -> "Sales Executive"
        "retailer" -> "Retailer"
        "hop_admin" -> "Business admin"
        "distributor" -> "Distributor"
        else -> role ?: "User"
    }
}
