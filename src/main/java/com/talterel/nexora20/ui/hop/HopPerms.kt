package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.mutableStateOf
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.util.HopSettingsSync

/**
 * Mobile permission switchboard.
 *
 * Loads GET /api/v1/hop/my-permissions once per token: owner flag + area keys.
 * canOpen(viewKey) decides whether an item is visible. View keys not in AREA fall
 * back to the 'crm' area, and an area missing from the response counts as open;
 * the owner-only list is always closed for staff.
 */
object HopPerms {

    /**
     * Token of the last successful my-permissions parse. It is set only after a good response, so
     * a failed call is retried on the next load with the same token.
     */
    private var loadedFor: String? = null

    /** area -> "none" | "view" | "edit" (team var permissions) */
    val areas = mutableStateOf<Map<String, String>>(emptyMap())
    /**
     * A failed or unreadable my-permissions response turns this off and leaves every other field
     * below unchanged.
     */
    val owner = mutableStateOf(true) // default open until my-permissions answers

    // Whether backup is allowed (my-permissions can_backup).
    val canBackup = mutableStateOf(false)

    // Active document chips from my-permissions.
    val docChips = mutableStateOf<List<String>>(emptyList())

    // Last document chip the user had open.
    val docSeen = mutableStateOf("")
    // Team UI prefs from my-permissions: per-item key prefs (default ON) + level.
    val teamUi = mutableStateOf<Map<String, Boolean>>(emptyMap())

    /**
     * True when the per-item key is on (default ON when no team pref exists).
     * Outside the business UI every key counts as on.
     */
    fun team(flag: String): Boolean {
        // A blank ActiveUi counts as the business UI.
        if (ActiveUi.current.ifBlank { "business" } != "business") return true
        return teamUi.value[flag] ?: true
    }
    val workLevel = mutableStateOf("")
    // Work module keys switched off (/api/v1/hop/work/modules).
    val modulesOff = mutableStateOf<Set<String>>(emptySet())

    // work-module key per module screen - a module switched OFF there closes
    // these screens.
    private val MODULE_PAGE = mapOf(
        "of_samples" to "samples",
        "samples" to "samples",
        "of_movements" to "office_register"
    )

    // Screens staff can never open.
    private val OWNER_ONLY = setOf(
        "wipe_data", "vyapar_import", "staff_permissions", "change_passcode"
    )
    // Item -> area.
    private val AREA = mapOf(
        // Parties
        "parties" to "parties", "notes" to "crm",
        // Bikri
        "invoices" to "sales", "commission" to "sales", "sale_estimates" to "sales",
        "sale_proforma" to "sales", "payments" to "sales",
        // Orders and challans - also gated by their Settings switches below.
        "sale_orders" to "sales", "sale_challan" to "sales", "sale_returns" to "sales",
        // Fixed assets (sale side)
        "sale_fa" to "sales",
        // Khareed
        "purchase_bills" to "purchase", "purchase_payment_out" to "purchase",
        "purchase_expenses" to "purchase", "other_income" to "purchase",
        "purchase_orders" to "purchase", "purchase_returns" to "purchase",
        "purchase_fa" to "purchase",
        // Stock
        "products" to "items", "stock" to "items", "godowns" to "items",
        "manufacture" to "items",
        // Vasooli
        "reminders" to "sales",
        // Bahi Khaata
        "banking" to "money", "journal_entries" to "money",
        "chart_of_accounts" to "money", "account_statements" to "money",
        "loans" to "money", "fixed_assets" to "money",
        // Reports
        "gst_reports" to "reports", "books" to "reports", "receivables" to "reports",
        "overdue_bills" to "reports",
        "profit" to "costs",
        "tally_export" to "reports",
        "bulk_bills" to "reports",

        // Distributor ERP
        "dist_orders" to "purchase", "dist_ledger" to "purchase",
        "dist_companies" to "purchase", "dist_brand_desk" to "purchase",
        "dist_terms_book" to "costs", "dist_price_calc" to "costs",
        "dist_goods_received" to "purchase",
        "dist_company_report" to "costs",
        "dist_category_gst" to "items",
        "dist_bulk_import" to "purchase",
        "dist_retailer_goods" to "sales",
        "dist_articles" to "items",
        "dist_price_changes" to "items", "dist_retailer_dues" to "sales",
        // Salary
        "salary" to "salary",
        "dist_staff" to "settings",
        "dist_profit" to "costs",
        "dist_warehouse" to "items",
        "dist_forecast" to "items",

        // Settings
        "company_profile" to "settings", "app_settings" to "settings",
        "audit_log" to "settings", "print_theme" to "settings",
        "recycle_bin" to "settings", "financial_year" to "settings",
        "hop_drive" to "settings",

        // Tools
        "hop_brochures" to "items", "fabric_library" to "items",
        "repeat_bills" to "sales", "utilities" to "items",
        "currencies" to "settings",

        // Business Rules / Parameters
        "business_rules" to "policies"
    )

    // Feature tiles -> Settings switch keys that must ALL be ON (na ho to band).
    private val SWITCH = mapOf(
        "sale_estimates" to listOf("doc_estimate_on"),
        "sale_proforma" to listOf("doc_proforma_on"),
        "sale_orders" to listOf("doc_orders_on"),
        "purchase_orders" to listOf("doc_orders_on"),
        "sale_challan" to listOf("doc_challan_on"),
        "other_income" to listOf("doc_other_income_on"),
        "sale_fa" to listOf("doc_fa_on"),
        "purchase_fa" to listOf("doc_fa_on"),
        "fixed_assets" to listOf("doc_fa_on"),
        "journal_entries" to listOf("accounting_on", "journal_entries_on"),
        "chart_of_accounts" to listOf("accounting_on"),
        "account_statements" to listOf("accounting_on")
    )

    /**
     * Keys with no SWITCH entry give an empty list, and all() on an empty list is true, so they
     * are always switched on.
     */
    fun switchedOn(viewKey: String): Boolean =
        SWITCH[viewKey].orEmpty().all { HopSettingsSync.on(it) }

    /**
     * Order matters: the Settings switches and work modules close a screen even for the owner, and
     * only after them does the owner flag open everything.
     */
    fun canOpen(viewKey: String): Boolean {
        // Switches rule first - applies to owner too; switch-off = band.
        if (!switchedOn(viewKey)) return false
        // A work module switched off closes its screens, for the owner too.
        MODULE_PAGE[viewKey]?.let { if (it in modulesOff.value) return false }
        if (owner.value) return true
        if (viewKey == "app_updates") return true // always open
        if (viewKey == "app_lock") return true    // always open
        if (viewKey == "feedback") return true    // always open
        when (viewKey) {
            "my_claims" -> return true            // switch-gated above
            "approvals" -> return true            // switch-gated above
            "work_calendar" -> return true        // switch-gated above
            "my_work" -> return true              // switch-gated above
        }
        // Work screens skip the area check for staff, but work modules above can still close them.
        if (viewKey.startsWith("of_") || viewKey == "work_management") return true // work screens
        if (viewKey in OWNER_ONLY) return false
        if (viewKey == "employees") {
            // Unlike the general rule, a missing area counts as "none" here. So staff need a
            // salary or team_admin entry to see employees.
            return (areas.value["salary"] ?: "none") != "none" ||
                (areas.value["team_admin"] ?: "none") != "none"
        }
        // Unknown view keys fall back to "crm". With areas {"crm":"none"}, both "notes" and any
        // unmapped key are closed.
        val area = AREA[viewKey] ?: "crm"
        // An area missing from the response reads as "edit", so it stays open.
        return (areas.value[area] ?: "edit") != "none"
    }

    suspend fun load(token: String, force: Boolean = false) {
        if (!force && loadedFor == token) return
        runCatching { HopJsonApi.get(token, "/api/v1/hop/my-permissions").asJsonObject }.getOrNull()?.let { d ->
            owner.value = d.get("owner")?.asBoolean == true
            canBackup.value = d.get("can_backup")?.asBoolean == true
            // The whole map is replaced, so areas absent from this response lose any earlier
            // value.
            areas.value = d.getAsJsonObject("areas")?.entrySet()
                ?.associate { it.key to it.value.asString } ?: emptyMap()
            // A missing or malformed doc_chips gives an empty list.
            docChips.value = runCatching {
                d.getAsJsonArray("doc_chips").map { it.asString }
            }.getOrDefault(emptyList())
            // Drop a stale docSeen that is no longer among the chips.
            if (docSeen.value !in docChips.value) {
                // With no chips this resets docSeen to "".
                docSeen.value = docChips.value.lastOrNull().orEmpty()
            }
            // Team UI prefs, when present.
            runCatching { d.getAsJsonObject("team_ui") }.getOrNull()?.let { tu ->
                teamUi.value = tu.entrySet()
                    .filter {
                        // Non-boolean entries such as "level" are left out of the per-item prefs.
                        // Level is read separately below.
                        it.value.isJsonPrimitive && it.value.asJsonPrimitive.isBoolean
                    }
                    .associate { it.key to it.value.asBoolean }
                // When team_ui is absent, teamUi and workLevel keep their previous values.
                workLevel.value = tu.get("level")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: ""
            }
            // Reached only when my-permissions parsed. The early return above means work modules
            // are refetched only when permissions are reloaded.
            loadedFor = token
        } ?: run { owner.value = false }
        // Outside the business UI no work modules are closed.
        if (ActiveUi.current.ifBlank { "business" } != "business") {
            // The work/modules call is skipped entirely here.
            modulesOff.value = emptySet()
            return
        }
        // Only modules whose "on" is a primitive reading false count as off. For example,
        // [{"key":"samples","on":false},{"key":"x","on":true}] gives {"samples"}, which closes
        // "samples" and "of_samples". A failed call keeps the previous set.
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/modules").asJsonObject }.getOrNull()?.let { d ->
            modulesOff.value = d.get("modules")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                ?.filter { it.get("on")?.let { v -> v.isJsonPrimitive && !v.asBoolean } == true }
                ?.mapNotNull { it.get("key")?.asString }?.toSet()
                ?: emptySet()
        }
    }
}
