package com.talterel.nexora20.ui.screens

object BdHelpRegistry {
    /**
     * Keys must match the strings BdHelpContext.registryKey() builds; an unmatched key falls
     * through in resolve.
     */
    private val byKey: Map<String, BdHelpContent> = buildMap {
        put("home", BdHelpModules.home)
        put("todo", BdHelpModules.todo)
        put("party", BdHelpModules.party)
        put("party/retailers", BdHelpModulesSettings.partyRetailers)
        put("party/approach", BdHelpModulesSettings.partyApproach)
        put("so", BdHelpModulesMore.orderDesk)
        put("market", BdHelpModulesMore.marketVisit)
        put("articles", BdHelpModulesMore.articles)
        put("target", BdHelpModulesMore.target)
        put("pjp", BdHelpModulesMore.pjp)
        put("call_list", BdHelpModulesMore.callList)
        put("call_list/batch", BdHelpModulesSettings.callListBatch)
        put("distributor_zone", BdHelpModulesMore.distributorZoneHub)
        put("distributor_zone/payments", BdHelpModulesMore.payments)
        put("distributor_zone/soa", BdHelpModulesMore.soa)
        put("distributor_zone/secondary_sale", BdHelpModulesMore.secondarySale)
        put("distributor_zone/grievances", BdHelpModules.grievances)
        put("settings", BdHelpModulesSettings.settingsHub)
        put("settings/profile", BdHelpModulesSettings.profile)
        put("settings/gdrive", BdHelpModulesSettings.gdrive)
        put("settings/customize", BdHelpModulesSettings.customize)
        // Language settings reuse the customize help instead of having their own entry.
        put("settings/language", BdHelpModulesSettings.customize)
        put("settings/updates", BdHelpModulesSettings.updates)
        put("settings/notifications", BdHelpModulesSettings.notifications)
        put("settings/nexora-troubleshoot", BdHelpModulesSettings.troubleshoot)
        put("ask_nexora", BdHelpModulesSettings.askNexora)
    }

    fun resolve(context: BdHelpContext): BdHelpContent {
        val key = context.registryKey()
        // Tries the exact key, then the bare view name, so an unknown settings section falls back
        // to the settings hub. Otherwise it builds generic help from the screen title.
        return byKey[key] ?: byKey[context.currentView] ?: fallbackHelp(
            screenName = context.screenTitle,
            viewName = key,
        )
    }
}
