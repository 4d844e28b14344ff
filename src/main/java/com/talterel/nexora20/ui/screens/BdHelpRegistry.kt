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
            screenTitle = context.screenTitle,
            registryKey = key,
        )
    }
}

/**
 * Generic help for a screen that has no guide of its own. Only the name changes between screens.
 * The intro, the five steps and the one language tip are the same everywhere. Each of the seven
 * step lists holds the same five steps in the same order, so adding, removing or reordering a step
 * in one list means doing the same in all of them, including HindiHelp.fallbackSteps. Every tips
 * slot except Hindi repeats the same English sentence, so a new tip has to be copied into each
 * slot. The trailing BdHelpLocale is built from the same four HindiHelp values that fill the Hindi
 * slots, so both must be edited together.
 */
internal fun fallbackHelp(screenTitle: String, registryKey: String): BdHelpContent {
    // ifBlank treats empty and whitespace-only titles the same way. For example, screenTitle "  "
    // with registryKey "orders" gives "How to use orders". registryKey itself is not checked, so
    // if both are blank the name stays blank in every title.
    val name = screenTitle.ifBlank { registryKey }
    // Order per locale set: English, Hindi, Bengali, Tamil, Telugu, Kannada, Malayalam.
    return sevenLocaleHelp(
        SevenStrings(
            "How to use ${name}",
            HindiHelp.fallbackTitle(name),
            "${name} কীভাবে ব্যবহার করবেন",
            "${name}-\u0b90 \u0b8e\u0baa\u0bcd\u0baa\u0b9f\u0bbf \u0baa\u0baf\u0ba9\u0bcd\u0baa\u0b9f\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1\u0bb5\u0ba4\u0bc1",
            "${name} \u0c0e\u0c32\u0c3e \u0c09\u0c2a\u0c2f\u0c4b\u0c17\u0c3f\u0c02\u0c1a\u0c3e\u0c32\u0c3f",
            "${name} \u0c85\u0ca8\u0ccd\u0ca8\u0cc1 \u0cb9\u0cc7\u0c97\u0cc6 \u0cac\u0cb3\u0cb8\u0cc1\u0cb5\u0cc1\u0ca6\u0cc1",
            "${name} \u0d0e\u0d19\u0d4d\u0d19\u0d28\u0d46 \u0d09\u0d2a\u0d2f\u0d4b\u0d17\u0d3f\u0d15\u0d4d\u0d15\u0d3e\u0d02",
        ),
        SevenStrings(
            "Step-by-step help for this screen is being expanded — use these basics for now.",
            HindiHelp.fallbackIntro,
            "এই screen-এর বিস্তারিত steps শীঘ্রই আসবে — এখন এই basic steps follow করুন।",
            "\u0b87\u0ba8\u0bcd\u0ba4 screen-\u0b95\u0bcd\u0b95\u0bbe\u0ba9 detailed steps \u0bb5\u0bbf\u0bb0\u0bc8\u0bb5\u0bbf\u0bb2\u0bcd \u2014 \u0b87\u0baa\u0bcd\u0baa\u0bcb\u0ba4\u0bc1 \u0b87\u0ba8\u0bcd\u0ba4 basic steps.",
            "\u0c08 screen detailed steps \u0c24\u0c4d\u0c35\u0c30\u0c32\u0c4b \u2014 ippudu ee basic steps follow cheyandi.",
            "\u0c88 screen detailed steps \u0cb6\u0cc0\u0c98\u0ccd\u0cb0\u0ca6\u0cb2\u0ccd\u0cb2\u0cbf \u2014 \u0c87\u0d2a\u0d4d\u0d2a\u0ca4\u0c95\u0ccd\u0c95\u0cc6 basic steps follow \u0cae\u0cbe\u0ca1\u0cbf.",
            "\u0d08 screen-\u0d28\u0d4d\u0d31\u0d46 detailed steps \u0d09\u0d1f\u0d7b \u2014 \u0d07\u0d2a\u0d4d\u0d2a\u0d4b\u0d7e basic steps follow cheyyuka.",
        ),
        SevenStringLists(
            listOf(
                "Look at buttons and chips on this screen — they show the main actions.",
                "Fill required fields; tap Save/Submit and wait for the success message.",
                "Do not mark work done until the server confirms (same as desktop Nexora).",
                "Use the back arrow or bottom tabs to navigate — saved data stays on the server.",
                "Tap ℹ️ again after app updates — new modules get full guides here.",
            ),
            HindiHelp.fallbackSteps,
            listOf(
                "Screen-\u098f\u09b0 buttons/chips \u09a6\u09c7\u0996\u09c1\u09a8 \u2014 main actions \u098f\u0996\u09be\u09a8\u09c7\u0987\u0964",
                "Required fields \u09aa\u09c2\u09b0\u09a3; Save/Submit \u2192 success message \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be\u0964",
                "Server confirm \u099b\u09be\u09a1\u09bc\u09be done \u09a7\u09b0\u09ac\u09c7\u09a8 \u09a8\u09be (desktop Nexora-\u09b0 \u09ae\u09a4\u09cb)\u0964",
                "Back arrow \u09ac\u09be bottom tabs \u2014 saved data server-\u098f \u09a5\u09be\u0995\u09c7\u0964",
                "App update-\u098f\u09b0 \u09aa\u09b0 \u0986\u09ac\u09be\u09b0 \u2139\ufe0f \u2014 \u09a8\u09a4\u09c1\u09a8 module-\u098f\u09b0 full guide \u098f\u0996\u09be\u09a8\u09c7\u0964",
            ),
            listOf(
                "Screen buttons/chips \u0baa\u0bbe\u0bb0\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u2014 main actions \u0b85\u0b99\u0bcd\u0b95\u0bc7.",
                "Required fields \u0ba8\u0bbf\u0bb0\u0baa\u0bcd\u0baa\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd; Save/Submit \u2192 success message \u0b95\u0bbe\u0ba4\u0bcd\u0ba4\u0bbf\u0bb0\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd.",
                "Server confirm \u0b87\u0bb2\u0bcd\u0bb2\u0bbe\u0bae done \u0b8e\u0ba9\u0bcd\u0bb1\u0bc1 \u0ba8\u0bbf\u0ba9\u0bc8\u0b95\u0bcd\u0b95 \u0bb5\u0bc7\u0ba3\u0bcd\u0b9f\u0bbe\u0bae\u0bcd.",
                "Back arrow / bottom tabs \u2014 saved data server-\u0bb2\u0bcd.",
                "App update-\u0b95\u0bcd\u0b95\u0bc1\u0baa\u0bcd \u0baa\u0bbf\u0bb1\u0b95\u0bc1 \u2139\ufe0f \u2014 \u0baa\u0bc1\u0ba4\u0bbf\u0baf module full guide \u0b87\u0b99\u0bcd\u0b95\u0bc7.",
            ),
            listOf(
                "Screen buttons/chips chudandi \u2014 main actions akkade.",
                "Required fields fill; Save/Submit \u2192 success message wait.",
                "Server confirm lekunda done anukokandi.",
                "Back arrow / bottom tabs \u2014 saved data server lo untundi.",
                "App update tarvata malli \u2139\ufe0f \u2014 kotha module full guide ikkada.",
            ),
            listOf(
                "Screen buttons/chips nodi \u2014 main actions alli.",
                "Required fields fill; Save/Submit \u2192 success message wait.",
                "Server confirm illade done anta bedi.",
                "Back arrow / bottom tabs \u2014 saved data server nalli.",
                "App update \u0ca8\u0c82\u0ca4\u0cb0 \u0cae\u0ca4\u0ccd\u0ca4\u0cc6 \u2139\ufe0f \u2014 \u0cb9\u0cca\u0cb8 module full guide illi.",
            ),
            listOf(
                "Screen buttons/chips nokku \u2014 main actions avide.",
                "Required fields fill; Save/Submit \u2192 success message wait.",
                "Server confirm illathe done ennu parayaruth.",
                "Back arrow / bottom tabs \u2014 saved data server-il.",
                "App update kazhinju veendum \u2139\ufe0f \u2014 putiya module full guide ivide.",
            ),
        ),
        SevenStringLists(
            listOf("Language: Settings \u2192 App customization \u2192 Language."),
            HindiHelp.fallbackTips,
            listOf("Language: Settings \u2192 App customization \u2192 Language."),
            listOf("Language: Settings \u2192 App customization \u2192 Language."),
            listOf("Language: Settings \u2192 App customization \u2192 Language."),
            listOf("Language: Settings \u2192 App customization \u2192 Language."),
            listOf("Language: Settings \u2192 App customization \u2192 Language."),
        ),
        BdHelpLocale(
            HindiHelp.fallbackTitle(name),
            HindiHelp.fallbackIntro,
            HindiHelp.fallbackSteps,
            HindiHelp.fallbackTips,
        ),
    )
}
