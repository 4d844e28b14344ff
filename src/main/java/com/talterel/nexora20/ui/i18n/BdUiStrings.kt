package com.talterel.nexora20.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.talterel.nexora20.data.model.HelpLanguages

/**
 * The default "en" applies wherever no provider sets a language.
 */
val LocalAppLanguage: ProvidableCompositionLocal<String> = compositionLocalOf { "en" }

/**
 * Reading .current makes callers recompose when the language changes.
 */
@Composable
fun ui(key: BdUiKey): String = BdUiStrings.text(key, LocalAppLanguage.current)

/**
 * EN/HI/BN/TA/TE/KN/ML labels for the app shell: bottom bar, drawer, top-bar
 * titles, settings and Distributor Zone tiles. Hindi and regional overrides
 * win over this table; unknown keys fall back to the key name.
 */
internal object BdUiStrings {

    /**
     * This holds one label in seven languages. The fields are all non-null Strings, so every key
     * has text for each of the six listed codes plus English.
     */
    private data class L7(
        val en: String,
        val hi: String,
        val bn: String,
        val ta: String,
        val te: String,
        val kn: String,
        val ml: String,
    ) {
        /**
         * Any normalized code other than the six listed falls through to the English column, so an
         * unsupported language gets English and never an empty string.
         */
        fun pick(lang: String): String = when (HelpLanguages.normalize(lang)) {
            "hi" -> hi
            "bn" -> bn
            "ta" -> ta
            "te" -> te
            "kn" -> kn
            "ml" -> ml
            else -> en
        }
    }

    /**
     * Each L7 row is positional, in the order en, hi, bn, ta, te, kn, ml. Putting two values in
     * the wrong order still compiles but shows one language's text under another. Where a column
     * repeats the English text, that language shows English for the key. If a key is listed twice,
     * mapOf keeps the later entry.
     */
    private val table = mapOf(
        BdUiKey.BOTTOM_MY_DAY to L7("My Day", "My Day", "My Day", "My Day", "My Day", "My Day", "My Day"),
        BdUiKey.BOTTOM_ORDER_DESK to L7("Order Desk", "ऑर्डर डेस्क", "অর্ডার ডেস্ক", "ஆர்டர் டெஸ்க்", "ఆర్డర్ డెస్క్", "ಆರ್ಡರ್ ಡೆಸ್ಕ್", "ഓർഡർ ഡെസ്ക്"),
        BdUiKey.BOTTOM_MARKET_VISIT to L7("Market Visit", "मार्केट विज़िट", "মার্কেট ভিজিট", "சந்தை வருகை", "మార్కెట్ విజిట్", "ಮಾರ್ಕೆಟ್ ವಿಸಿಟ್", "മാർക്കറ്റ് വിസിറ്റ്"),
        BdUiKey.BOTTOM_TODO to L7("To-Do", "टू-डू", "টু-ডু", "To-Do", "To-Do", "To-Do", "To-Do"),

        BdUiKey.DRAWER_ASK_NEXORA to L7("Ask Nexora", "Ask Nexora", "Ask Nexora", "Ask Nexora", "Ask Nexora", "Ask Nexora", "Ask Nexora"),
        BdUiKey.DRAWER_TARGET to L7("Target vs Achievement", "टारगेट vs Achievement", "টার্গেট vs Achievement", "Target vs Achievement", "Target vs Achievement", "Target vs Achievement", "Target vs Achievement"),
        BdUiKey.DRAWER_CUSTOMERS to L7("Customers", "ग्राहक", "গ্রাহক", "வாடிக்கையாளர்கள்", "కస్టమర్లు", "ಗ್ರಾಹಕರು", "ഉപഭോക്താക്കൾ"),
        BdUiKey.DRAWER_DIST_ZONE to L7("Distributor Zone", "डिस्ट्रीब्यूटर ज़ोन", "ডিস্ট্রিবিউটর জোন", "Distributor Zone", "Distributor Zone", "Distributor Zone", "Distributor Zone"),
        BdUiKey.DRAWER_ARTICLES to L7("Article Master", "Article Master", "Article Master", "Article Master", "Article Master", "Article Master", "Article Master"),
        BdUiKey.DRAWER_PJP to L7("Permanent Journey Plan (PJP)", "Permanent Journey Plan (PJP)", "Permanent Journey Plan (PJP)", "Permanent Journey Plan (PJP)", "Permanent Journey Plan (PJP)", "Permanent Journey Plan (PJP)", "Permanent Journey Plan (PJP)"),
        BdUiKey.DRAWER_CALL_LIST to L7("Call List", "कॉल लिस्ट", "কল লিস্ট", "Call List", "Call List", "Call List", "Call List"),
        BdUiKey.DRAWER_SETTINGS to L7("Settings", "सेटिंग्स", "সেটিংস", "அமைப்புகள்", "సెట్టింగ్స్", "ಸೆಟ್ಟಿಂಗ್ಸ್", "സെറ്റിംഗ്സ്"),
        BdUiKey.DRAWER_SIGN_OUT to L7("Sign out", "लॉग आउट", "সাইন আউট", "வெளியேறு", "సైన్ అవుట్", "ಸೈನ್ ಔಟ್", "സൈൻ ഔട്ട്"),

        BdUiKey.TITLE_ORDER_DESK to L7("Order Desk", "ऑर्डर डेस्क", "অর্ডার ডেস্ক", "ஆர்டர் டெஸ்க்", "ఆర్డర్ డెస్క్", "ಆರ್ಡರ್ ಡೆಸ್ಕ್", "ഓർഡർ ഡെസ്ക്"),
        BdUiKey.TITLE_PAYMENT_COLLECTION to L7("Distributor's Payment Collection", "Distributor's Payment Collection", "Distributor's Payment Collection", "Distributor's Payment Collection", "Distributor's Payment Collection", "Distributor's Payment Collection", "Distributor's Payment Collection"),
        BdUiKey.TITLE_CUSTOMERS to L7("Customers", "ग्राहक", "গ্রাহক", "வாடிக்கையாளர்கள்", "కస్టమర్లు", "ಗ್ರಾಹಕರು", "ഉപഭോക്താക്കൾ"),
        BdUiKey.TITLE_DIST_PAYMENTS to L7("Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status"),
        BdUiKey.TITLE_SOA to L7("Statement of Account", "Statement of Account", "Statement of Account", "Statement of Account", "Statement of Account", "Statement of Account", "Statement of Account"),
        BdUiKey.TITLE_SECONDARY_SALE to L7("Secondary Sale", "Secondary Sale", "Secondary Sale", "Secondary Sale", "Secondary Sale", "Secondary Sale", "Secondary Sale"),
        BdUiKey.TITLE_GRIEVANCES to L7("Grievances", "शिकायत", "অভিযোগ", "புகார்கள்", "ఫిర్యాదులు", "ದೂರುಗಳು", "പരാതികൾ"),
        BdUiKey.TITLE_DIST_ZONE to L7("Distributor Zone", "Distributor Zone", "Distributor Zone", "Distributor Zone", "Distributor Zone", "Distributor Zone", "Distributor Zone"),
        BdUiKey.TITLE_ARTICLES to L7("Article Master", "Article Master", "Article Master", "Article Master", "Article Master", "Article Master", "Article Master"),
        BdUiKey.TITLE_TARGET to L7("Target vs Achievement", "Target vs Achievement", "Target vs Achievement", "Target vs Achievement", "Target vs Achievement", "Target vs Achievement", "Target vs Achievement"),
        BdUiKey.TITLE_MARKET_VISIT to L7("Market Visit", "मार्केट विज़िट", "মার্কেট ভিজিট", "சந்தை வருகை", "మార్కెట్ విజిట్", "ಮಾರ್ಕೆಟ್ ವಿಸಿಟ್", "മാർക്കറ്റ് വിസിറ്റ്"),
        BdUiKey.TITLE_MY_TODO to L7("My To-Do", "My To-Do", "My To-Do", "My To-Do", "My To-Do", "My To-Do", "My To-Do"),
        BdUiKey.TITLE_PJP to L7("Permanent Journey Plan", "Permanent Journey Plan", "Permanent Journey Plan", "Permanent Journey Plan", "Permanent Journey Plan", "Permanent Journey Plan", "Permanent Journey Plan"),
        BdUiKey.TITLE_CALL_LIST to L7("Call List", "Call List", "Call List", "Call List", "Call List", "Call List", "Call List"),
        BdUiKey.TITLE_SETTINGS to L7("Settings", "सेटिंग्स", "সেটিংস", "அமைப்புகள்", "సెట్టింగ్స్", "ಸೆಟ್ಟಿಂಗ್ಸ್", "സെറ്റിംഗ്സ്"),
        BdUiKey.TITLE_PROFILE to L7("My profile", "मेरी प्रोफ़ाइल", "আমার প্রোফাইল", "என் சுயவிவரம்", "నా ప్రొఫైల్", "ನನ್ನ ಪ್ರೊಫೈಲ್", "എന്റെ പ്രൊഫൈൽ"),
        BdUiKey.TITLE_GDRIVE to L7("Google Drive", "Google Drive", "Google Drive", "Google Drive", "Google Drive", "Google Drive", "Google Drive"),
        BdUiKey.TITLE_CUSTOMIZE to L7("App customization", "App customization", "App customization", "App customization", "App customization", "App customization", "App customization"),
        BdUiKey.TITLE_UPDATES to L7("Updates", "अपडेट", "আপডেট", "புதுப்பிப்புகள்", "అప్‌డేట్స్", "ಅಪ್‌ಡೇಟ್‌ಗಳು", "അപ്‌ഡേറ്റുകൾ"),
        BdUiKey.TITLE_NOTIFICATIONS to L7("Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders"),
        BdUiKey.TITLE_TROUBLESHOOT to L7("Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot"),

        BdUiKey.SETTINGS_CHOOSE_MODULE to L7("Choose a module", "Module choose karein", "Module বেছে নিন", "Module தேர்வு செய்யுங்கள்", "Module ఎంచukondi", "Module ಆಯ್ಕೆ ಮಾಡಿ", "Module തിരഞ്ഞെടുക്കുക"),
        BdUiKey.SETTINGS_UPDATES to L7("Updates", "Updates", "Updates", "Updates", "Updates", "Updates", "Updates"),
        BdUiKey.SETTINGS_UPDATES_SUB to L7("What's new — dated feature log", "Kya naya hai — feature log", "What's new — feature log", "What's new — feature log", "What's new — feature log", "What's new — feature log", "What's new — feature log"),
        BdUiKey.SETTINGS_PROFILE to L7("My profile", "My profile", "My profile", "My profile", "My profile", "My profile", "My profile"),
        BdUiKey.SETTINGS_PROFILE_SUB to L7("Role, company, GST, contact", "Role, company, GST, contact", "Role, company, GST, contact", "Role, company, GST, contact", "Role, company, GST, contact", "Role, company, GST, contact", "Role, company, GST, contact"),
        BdUiKey.SETTINGS_GDRIVE to L7("Google Drive", "Google Drive", "Google Drive", "Google Drive", "Google Drive", "Google Drive", "Google Drive"),
        BdUiKey.SETTINGS_GDRIVE_CONNECTED to L7("Connected", "Connected", "Connected", "Connected", "Connected", "Connected", "Connected"),
        BdUiKey.SETTINGS_GDRIVE_NOT to L7("Not connected", "Not connected", "Not connected", "Not connected", "Not connected", "Not connected", "Not connected"),
        BdUiKey.SETTINGS_CUSTOMIZE to L7("App customization", "App customization", "App customization", "App customization", "App customization", "App customization", "App customization"),
        BdUiKey.SETTINGS_CUSTOMIZE_SUB to L7("Theme · boot volume · drawer order", "थीम · बूट ध्वनि · मेनू क्रम", "Theme · boot volume · drawer order", "Theme · boot volume · drawer order", "Theme · boot volume · drawer order", "Theme · boot volume · drawer order", "Theme · boot volume · drawer order"),
        BdUiKey.SETTINGS_NOTIFICATIONS to L7("Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders", "Notifications & Reminders"),
        BdUiKey.SETTINGS_NOTIFICATIONS_SUB to L7("To-Do reminders when app is closed", "App band ho to bhi To-Do reminders", "App band thakleo To-Do reminders", "App close-லும் To-Do reminders", "App close unnapudu To-Do reminders", "App close iddaga To-Do reminders", "App close ayalum To-Do reminders"),
        BdUiKey.SETTINGS_TROUBLESHOOT to L7("Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot", "Ask Nexora Troubleshoot"),
        BdUiKey.SETTINGS_TROUBLESHOOT_SUB to L7("Questions Nexora couldn't answer", "Jin sawalon ka jawab nahi mila", "যে প্রশ্নের উত্তর মেলেনি", "பதில் கிடைக்காத கேள்விகள்", "సమాధానం రాని ప్రశ్నలు", "ಉತ್ತರ ಸಿಗದ ಪ್ರಶ್ನೆಗಳು", "ഉത്തരം ലഭിക്കാത്ത ചോദ്യങ്ങൾ"),

        BdUiKey.LANG_SECTION_TITLE to L7("Language", "भाषा", "ভাষা", "மொழி", "భాష", "ಭಾಷೆ", "ഭാഷ"),
        BdUiKey.LANG_SECTION_HINT to L7(
            "Menus, titles, buttons, forms and ℹ️ help",
            "मेनू, शीर्षक, बटन, फ़ॉर्म और ℹ️ सहायता",
            "Menus, titles, buttons, forms & ℹ️ help",
            "Menus, titles, buttons, forms & ℹ️ help",
            "Menus, titles, buttons, forms & ℹ️ help",
            "Menus, titles, buttons, forms & ℹ️ help",
            "Menus, titles, buttons, forms & ℹ️ help",
        ),
        BdUiKey.SETTINGS_LANGUAGE to L7("Language", "भाषा", "ভাষা", "மொழி", "భాష", "ಭಾಷೆ", "ഭാഷ"),
        BdUiKey.SETTINGS_LANGUAGE_SUB to L7(
            "Menus, titles, buttons, forms and ℹ️ help",
            "मेनू, शीर्षक, बटन, फ़ॉर्म और ℹ️ सहायता",
            "Menus, titles, buttons, forms & ℹ️ help",
            "Menus, titles, buttons, forms & ℹ️ help",
            "Menus, titles, buttons, forms & ℹ️ help",
            "Menus, titles, buttons, forms & ℹ️ help",
            "Menus, titles, buttons, forms & ℹ️ help",
        ),
        BdUiKey.TITLE_LANGUAGE to L7("Language", "भाषा", "ভাষা", "மொழி", "భాష", "ಭಾಷೆ", "ഭാഷ"),

        BdUiKey.DZ_CHOOSE_MODULE to L7("Choose a module", "Module choose karein", "Module বেছে নিন", "Module தேர்வு செய்யுங்கள்", "Module ఎంచukondi", "Module ಆಯ್ಕೆ ಮಾಡಿ", "Module തിരഞ്ഞെടുക്കുക"),
        BdUiKey.DZ_PAYMENTS to L7("Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status", "Distributors Payment Status"),
        BdUiKey.DZ_PAYMENTS_SUB to L7("Season · category deposits against SO totals", "Season · category deposits vs SO totals", "Season · category deposits vs SO totals", "Season · category deposits vs SO totals", "Season · category deposits vs SO totals", "Season · category deposits vs SO totals", "Season · category deposits vs SO totals"),
        BdUiKey.DZ_SOA to L7("Statement of Account", "Statement of Account", "Statement of Account", "Statement of Account", "Statement of Account", "Statement of Account", "Statement of Account"),
        BdUiKey.DZ_SOA_SUB to L7("Upload party GL · full statement · optional Excel", "Party GL upload · full statement · Excel", "Party GL upload · full statement · Excel", "Party GL upload · full statement · Excel", "Party GL upload · full statement · Excel", "Party GL upload · full statement · Excel", "Party GL upload · full statement · Excel"),
        BdUiKey.DZ_SECONDARY to L7("Secondary Sale", "Secondary Sale", "Secondary Sale", "Secondary Sale", "Secondary Sale", "Secondary Sale", "Secondary Sale"),
        BdUiKey.DZ_SECONDARY_SUB to L7("Monthly secondary sales by distributor", "Distributor wise monthly secondary sale", "Distributor wise monthly secondary sale", "Distributor wise monthly secondary sale", "Distributor wise monthly secondary sale", "Distributor wise monthly secondary sale", "Distributor wise monthly secondary sale"),
        BdUiKey.DZ_GRIEVANCES to L7("Grievances", "Grievances", "Grievances", "Grievances", "Grievances", "Grievances", "Grievances"),
        BdUiKey.DZ_GRIEVANCES_SUB to L7("Log & resolve distributor complaints", "Distributor complaint log aur resolve", "Distributor complaint log ও resolve", "Distributor complaint log & resolve", "Distributor complaint log & resolve", "Distributor complaint log & resolve", "Distributor complaint log & resolve"),
    )

    /**
     * Lookup order is Hindi overrides, then regional overrides, then this table, then the key's
     * own name, and the first non-null result wins. A key missing everywhere comes back as its
     * enum name, for example "TITLE_SOA", so a gap shows up on screen and not as a crash.
     */
    fun text(key: BdUiKey, lang: String): String {
        // The code is normalized once so both override checks use the same value that pick later
        // computes for the table.
        val norm = HelpLanguages.normalize(lang)
        // The Hindi override table is only consulted for "hi". When it returns null for a key,
        // lookup still goes on to the regional overrides and the table below.
        if (norm == "hi") HindiUiOverrides.text(key)?.let { return it }
        // This runs for every normalized language, including "hi" and any code that ends up on the
        // English column. Anything it returns beats this table, so an edit to a row below has no
        // effect for a language where an override covers that key.
        RegionalUiOverrides.text(key, norm)?.let { return it }
        // This passes the raw lang, not norm. That works because pick normalizes it again itself,
        // so both paths see the same code.
        return table[key]?.pick(lang) ?: key.name
    }

    /**
     * This maps a drawer destination id to its label key. "party" maps to the Customers label. Any
     * id not listed returns null, so callers need their own text for such entries.
     */
    fun drawerKey(destId: String): BdUiKey? = when (destId) {
        "ask_nexora" -> BdUiKey.DRAWER_ASK_NEXORA
        "target" -> BdUiKey.DRAWER_TARGET
        "party" -> BdUiKey.DRAWER_CUSTOMERS
        "distributor_zone" -> BdUiKey.DRAWER_DIST_ZONE
        "articles" -> BdUiKey.DRAWER_ARTICLES
        "pjp" -> BdUiKey.DRAWER_PJP
        "call_list" -> BdUiKey.DRAWER_CALL_LIST
        else -> null
    }

    /**
     * This maps the current screen to its top-bar title key and returns null for an unlisted view.
     */
    fun topBarTitleKey(
        currentView: String,
        distributorZoneSection: String?,
        settingsSection: String?,
        orderDeskTab: Int,
    ): BdUiKey? = when (currentView) {
        "so" -> if (orderDeskTab == 3) BdUiKey.TITLE_PAYMENT_COLLECTION else BdUiKey.TITLE_ORDER_DESK
        "party" -> BdUiKey.TITLE_CUSTOMERS
        "articles" -> BdUiKey.TITLE_ARTICLES
        "target" -> BdUiKey.TITLE_TARGET
        "market" -> BdUiKey.TITLE_MARKET_VISIT
        "todo" -> BdUiKey.TITLE_MY_TODO
        "pjp" -> BdUiKey.TITLE_PJP
        "call_list" -> BdUiKey.TITLE_CALL_LIST
        "home" -> BdUiKey.BOTTOM_MY_DAY
        // All Distributor Zone views take their title from the open section
        "distributor_zone", "distributor_payments", "statement_of_account" -> when (distributorZoneSection) {
            "payments" -> BdUiKey.TITLE_DIST_PAYMENTS
            "soa" -> BdUiKey.TITLE_SOA
            "secondary_sale" -> BdUiKey.TITLE_SECONDARY_SALE
            "grievances" -> BdUiKey.TITLE_GRIEVANCES
            else -> BdUiKey.TITLE_DIST_ZONE
        }
        "settings" -> when (settingsSection) {
            "profile" -> BdUiKey.TITLE_PROFILE
            "gdrive" -> BdUiKey.TITLE_GDRIVE
            "customize" -> BdUiKey.TITLE_CUSTOMIZE
            "boot" -> BdUiKey.TITLE_CUSTOMIZE
            "notifications" -> BdUiKey.TITLE_NOTIFICATIONS
            "nexora-troubleshoot" -> BdUiKey.TITLE_TROUBLESHOOT
            "updates" -> BdUiKey.TITLE_UPDATES
            "language" -> BdUiKey.TITLE_LANGUAGE
            else -> BdUiKey.TITLE_SETTINGS
        }
        else -> null
    }
}
