package com.talterel.nexora20.data.model

/**
 * Ignores role entirely.
 */
fun UserSession.usesFounderShellHub(): Boolean = isWorkspaceOwner

/** Subscriber app home shell derived from role/workspace. */
fun UserSession.defaultSubscriberShell(): NexoraShell? {
    return when (role) {
        "admin" -> NexoraShell.ADMIN
        "distributor" -> NexoraShell.DISTRIBUTOR
        "sales_executive" -> NexoraShell.EXECUTIVE
        "retailer" -> NexoraShell.RETAILER
        "hop_admin" -> NexoraShell.BUSINESS
        else -> when {
            // Unlisted roles in house_of_prizm get BUSINESS; any other unlisted role gets null.
            workspaceId == "house_of_prizm" -> NexoraShell.BUSINESS
            else -> null
        }
    }
}
