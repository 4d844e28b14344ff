package com.talterel.nexora20.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which help the BD shell's ℹ️ opens for a screen, and in which language. */
@RunWith(RobolectricTestRunner::class)
class BdHelpRegistryTest {

    @Test
    fun theHelpLanguageSettingPicksTheTextAndUnknownCodesFallBackToEnglish() {
        val help = bdHelpFor(BdHelpContext("settings", settingsSection = "language"))
        // The language section reuses the customization guide.
        assertSame(bdHelpFor(BdHelpContext("settings", settingsSection = "customize")), help)
        assertEquals("How to customize the app", help.title("en"))
        assertEquals("App customization কীভাবে ব্যবহার করবেন", help.title("bn"))
        // Hindi shows its own Devanagari text over the romanized slot.
        assertEquals("ऐप अनुकूलन कैसे उपयोग करें", help.title("hi"))
        assertEquals("How to customize the app", help.title("fr"))
    }

    @Test
    fun sectionsMapToTheirGuidesAndUnknownOnesFallBack() {
        assertSame(bdHelpFor(BdHelpContext("distributor_zone", distributorZoneSection = "payments")),
            bdHelpFor(BdHelpContext("distributor_payments")))
        assertSame(bdHelpFor(BdHelpContext("settings", settingsSection = "customize")),
            bdHelpFor(BdHelpContext("settings", settingsSection = "boot")))
        assertSame(bdHelpFor(BdHelpContext("ask_nexora")), bdHelpFor(BdHelpContext("party", showAskNexora = true)))
        // An unknown settings section falls back to the settings hub.
        assertEquals("How to use Settings", bdHelpFor(BdHelpContext("settings", settingsSection = "beta")).title("en"))

        // A screen with no guide gets the generic help named after its title, or its key.
        val generic = bdHelpFor(BdHelpContext("party_ledger", screenTitle = "Party Ledger"))
        assertEquals("How to use Party Ledger", generic.title("en"))
        assertEquals("Party Ledger कैसे उपयोग करें", generic.title("hi"))
        assertEquals("How to use party_ledger", bdHelpFor(BdHelpContext("party_ledger", screenTitle = " ")).title("en"))
    }
}
