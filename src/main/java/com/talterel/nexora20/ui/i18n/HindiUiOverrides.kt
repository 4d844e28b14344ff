package com.talterel.nexora20.ui.i18n

/** Devanagari UI label overrides; returns null for keys not listed here. */
internal object HindiUiOverrides {
    /**
     * Keys are BdUiKey constants, and several share the same Devanagari text, such as
     * BOTTOM_ORDER_DESK and TITLE_ORDER_DESK. With mapOf, a key listed twice keeps only its last
     * value and raises no error, so each key must appear once. An edit to one shared label must be
     * repeated on its twin to keep the screens consistent.
     */
    private val map: Map<BdUiKey, String> = mapOf(
        BdUiKey.BOTTOM_MY_DAY to "मेरा दिन",
        BdUiKey.BOTTOM_ORDER_DESK to "ऑर्डर डेस्क",
        BdUiKey.BOTTOM_MARKET_VISIT to "बाज़ार भ्रमण",
        BdUiKey.BOTTOM_TODO to "कार्य सूची",
        BdUiKey.DRAWER_ASK_NEXORA to "नेक्सोरा से पूछें",
        BdUiKey.DRAWER_TARGET to "लक्ष्य बनाम उपलब्धि",
        BdUiKey.DRAWER_CUSTOMERS to "ग्राहक",
        BdUiKey.DRAWER_DIST_ZONE to "वितरक क्षेत्र",
        BdUiKey.DRAWER_ARTICLES to "वस्तु मास्टर",
        BdUiKey.DRAWER_PJP to "स्थायी यात्रा योजना (PJP)",
        BdUiKey.DRAWER_CALL_LIST to "कॉल सूची",
        BdUiKey.DRAWER_SETTINGS to "सेटिंग्स",
        BdUiKey.DRAWER_SIGN_OUT to "बाहर निकलें",
        BdUiKey.TITLE_ORDER_DESK to "ऑर्डर डेस्क",
        BdUiKey.TITLE_PAYMENT_COLLECTION to "वितरक भुगतान संग्रह",
        BdUiKey.TITLE_CUSTOMERS to "ग्राहक",
        BdUiKey.TITLE_DIST_PAYMENTS to "वितरक भुगतान स्थिति",
        BdUiKey.TITLE_SOA to "खाता विवरण",
        BdUiKey.TITLE_SECONDARY_SALE to "द्वितीयक बिक्री",
        BdUiKey.TITLE_GRIEVANCES to "शिकायतें",
        BdUiKey.TITLE_DIST_ZONE to "वितरक क्षेत्र",
        BdUiKey.TITLE_ARTICLES to "वस्तु मास्टर",
        BdUiKey.TITLE_TARGET to "लक्ष्य बनाम उपलब्धि",
        BdUiKey.TITLE_MARKET_VISIT to "बाज़ार भ्रमण",
        BdUiKey.TITLE_MY_TODO to "मेरी कार्य सूची",
        BdUiKey.TITLE_PJP to "स्थायी यात्रा योजना",
        BdUiKey.TITLE_CALL_LIST to "कॉल सूची",
        BdUiKey.TITLE_SETTINGS to "सेटिंग्स",
        BdUiKey.TITLE_PROFILE to "मेरी प्रोफ़ाइल",
        BdUiKey.TITLE_GDRIVE to "गूगल ड्राइव",
        BdUiKey.TITLE_CUSTOMIZE to "ऐप अनुकूलन",
        BdUiKey.TITLE_UPDATES to "अपडेट",
        BdUiKey.TITLE_NOTIFICATIONS to "सूचनाएँ और अनुस्मारक",
        BdUiKey.TITLE_TROUBLESHOOT to "नेक्सोरा समस्या निवारण",
        BdUiKey.SETTINGS_CHOOSE_MODULE to "एक मॉड्यूल चुनें",
        BdUiKey.SETTINGS_UPDATES to "अपडेट",
        BdUiKey.SETTINGS_UPDATES_SUB to "क्या नया है — तिथि सहित फ़ीचर लॉग",
        BdUiKey.SETTINGS_PROFILE to "मेरी प्रोफ़ाइल",
        BdUiKey.SETTINGS_PROFILE_SUB to "भूमिका, कंपनी, जीएसटी, संपर्क",
        BdUiKey.SETTINGS_GDRIVE to "गूगल ड्राइव",
        BdUiKey.SETTINGS_GDRIVE_CONNECTED to "जुड़ा हुआ",
        BdUiKey.SETTINGS_GDRIVE_NOT to "जुड़ा नहीं",
        BdUiKey.SETTINGS_CUSTOMIZE to "ऐप अनुकूलन",
        BdUiKey.SETTINGS_CUSTOMIZE_SUB to "थीम · बूट ध्वनि · मेनू क्रम",
        BdUiKey.SETTINGS_LANGUAGE_SUB to "इंटरफ़ेस भाषा · जानकारी भाषा (ℹ️)",
        BdUiKey.SETTINGS_NOTIFICATIONS to "सूचनाएँ और अनुस्मारक",
        BdUiKey.SETTINGS_NOTIFICATIONS_SUB to "ऐप बंद होने पर भी कार्य सूची अनुस्मारक",
        BdUiKey.SETTINGS_TROUBLESHOOT to "नेक्सोरा समस्या निवारण",
        BdUiKey.SETTINGS_TROUBLESHOOT_SUB to "जिन प्रश्नों का उत्तर नहीं मिला",
        BdUiKey.LANG_SECTION_TITLE to "भाषा",
        BdUiKey.LANG_SECTION_HINT to "इंटरफ़ेस भाषा · जानकारी भाषा (ℹ️)",
        BdUiKey.SETTINGS_LANGUAGE to "भाषा",
        BdUiKey.TITLE_LANGUAGE to "भाषा",
        BdUiKey.DZ_CHOOSE_MODULE to "एक मॉड्यूल चुनें",
        BdUiKey.DZ_PAYMENTS to "वितरक भुगतान स्थिति",
        BdUiKey.DZ_PAYMENTS_SUB to "मौसम · श्रेणी जमा बनाम SO कुल",
        BdUiKey.DZ_SOA to "खाता विवरण",
        BdUiKey.DZ_SOA_SUB to "पार्टी GL अपलोड · पूरा विवरण · Excel",
        BdUiKey.DZ_SECONDARY to "द्वितीयक बिक्री",
        BdUiKey.DZ_SECONDARY_SUB to "वितरक अनुसार मासिक द्वितीयक बिक्री",
        BdUiKey.DZ_GRIEVANCES to "शिकायतें",
        BdUiKey.DZ_GRIEVANCES_SUB to "वितरक शिकायत दर्ज और निपटान",
    )

    /**
     * Any key not in the map returns null, so a BdUiKey added later shows no Hindi text until it
     * is listed here. Callers need their own fallback, such as English, for that null.
     */
    fun text(key: BdUiKey): String? = map[key]
}
