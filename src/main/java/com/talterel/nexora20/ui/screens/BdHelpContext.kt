package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.i18n.BdUiKey
import com.talterel.nexora20.ui.i18n.BdUiStrings

data class BdHelpContext(
    val currentView: String,
    val distributorZoneSection: String? = null,
    /** Settings hub section: profile | gdrive | customize | updates | notifications | nexora-troubleshoot */
    val settingsSection: String? = null,
    /** Party tab index (0–2). */
    val partySection: Int = 0,
    /** Call list inside batch view. */
    val callListInBatch: Boolean = false,
    val showAskNexora: Boolean = false,
    /** Localized fallback when key has no help (e.g. "Party" / "पार्टी"). */
    val screenTitle: String = "This screen",
) {
    fun registryKey(): String {
        // Ask Nexora overlays any screen, so it takes precedence over currentView and every
        // section field.
        if (showAskNexora) return "ask_nexora"
        return when (currentView) {
            "party" -> when (partySection) {
                1 -> "party/retailers"
                2 -> "party/approach"
                else -> "party"
            }
            "distributor_zone", "distributor_payments", "statement_of_account" -> {
                // An explicit section wins. Otherwise the payments and SOA views map to zone
                // subsections, e.g. "distributor_payments" gives "distributor_zone/payments".
                val section = distributorZoneSection ?: when (currentView) {
                    "distributor_payments" -> "payments"
                    "statement_of_account" -> "soa"
                    else -> null
                }
                if (section != null) "distributor_zone/$section" else "distributor_zone"
            }
            "call_list" -> if (callListInBatch) "call_list/batch" else "call_list"
            "settings" -> when (settingsSection) {
                null -> "settings"
                "boot" -> "settings/customize"
                else -> "settings/${settingsSection}"
            }
            else -> currentView
        }
    }
}

fun bdHelpScreenTitle(
    currentView: String,
    distributorZoneSection: String?,
    settingsSection: String?,
    partySection: Int,
    showAskNexora: Boolean,
    orderDeskTab: Int,
    language: String = "en",
): String {
    if (showAskNexora) return BdUiStrings.text(BdUiKey.DRAWER_ASK_NEXORA, language)
    val key = BdUiStrings.topBarTitleKey(currentView, distributorZoneSection, settingsSection, orderDeskTab)
    if (key != null) return BdUiStrings.text(key, language)
    // Last resort when no title key exists, e.g. "call_list" becomes "Call list".
    return currentView.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
