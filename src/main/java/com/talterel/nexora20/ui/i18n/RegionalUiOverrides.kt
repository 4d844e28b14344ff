package com.talterel.nexora20.ui.i18n

import com.talterel.nexora20.data.model.HelpLanguages

/**
 * Curated drawer / bottom-nav / common Settings strings for the supported regional UI languages
 * (bn, ta, te, kn, ml).
 */
object RegionalUiOverrides {
    /**
     * Each language map passes every navMap parameter by name, and navMap has no defaults. Adding
     * a new label therefore means adding it to all five maps, or the build fails. "Google Drive"
     * is the same in every map.
     */
    private val bn = navMap(
        myDay = "আমার দিন",
        orderDesk = "অর্ডার ডেস্ক",
        marketVisit = "বাজার পরিদর্শন",
        todo = "কাজের তালিকা",
        askNexora = "নেক্সোরাকে জিজ্ঞাসা করুন",
        target = "লক্ষ্য বনাম অর্জন",
        customers = "গ্রাহক",
        distZone = "ডিস্ট্রিবিউটর জোন",
        articles = "পণ্য মাস্টার",
        pjp = "স্থায়ী ভ্রমণ পরিকল্পনা (PJP)",
        callList = "কল তালিকা",
        settings = "সেটিংস",
        signOut = "সাইন আউট",
        paymentCollection = "ডিস্ট্রিবিউটর পেমেন্ট সংগ্রহ",
        distPayments = "ডিস্ট্রিবিউটর পেমেন্ট স্ট্যাটাস",
        soa = "অ্যাকাউন্ট বিবৃতি",
        secondarySale = "সেকেন্ডারি বিক্রয়",
        grievances = "অভিযোগ",
        profile = "আমার প্রোফাইল",
        profileSub = "ভূমিকা, কোম্পানি, GST, যোগাযোগ",
        gdrive = "Google Drive",
        gdriveConnected = "সংযুক্ত",
        gdriveNot = "সংযুক্ত নয়",
        customize = "অ্যাপ কাস্টমাইজেশন",
        customizeSub = "থিম · বুট শব্দ · মেনু ক্রম",
        updates = "আপডেট",
        updatesSub = "নতুন কী — তারিখসহ ফিচার লগ",
        notifications = "বিজ্ঞপ্তি ও রিমাইন্ডার",
        notificationsSub = "অ্যাপ বন্ধ থাকলেও To-Do রিমাইন্ডার",
        troubleshoot = "নেক্সোরা সমস্যা সমাধান",
        troubleshootSub = "যে প্রশ্নের উত্তর মেলেনি",
        langHint = "Interface language · Information language (ℹ️ help)",
        languageTitle = "ভাষা",
        chooseModule = "একটি মডিউল বেছে নিন",
        dzPaymentsSub = "সিজন · বিভাগ জমা বনাম SO মোট",
        dzSoaSub = "পার্টি GL আপলোড · পূর্ণ বিবৃতি · Excel",
        dzSecondarySub = "ডিস্ট্রিবিউটর অনুযায়ী মাসিক সেকেন্ডারি বিক্রয়",
        dzGrievancesSub = "ডিস্ট্রিবিউটর অভিযোগ লগ ও সমাধান",
    )

    private val ta = navMap(
        myDay = "என் நாள்",
        orderDesk = "ஆர்டர் மேசை",
        marketVisit = "சந்தை வருகை",
        todo = "பணிப் பட்டியல்",
        askNexora = "நெக்சோராவிடம் கேளுங்கள்",
        target = "இலக்கு vs சாதனை",
        customers = "வாடிக்கையாளர்கள்",
        distZone = "விநியோகஸ்தர் மண்டலம்",
        articles = "பொருள் மாஸ்டர்",
        pjp = "நிரந்தர பயணத் திட்டம் (PJP)",
        callList = "அழைப்பு பட்டியல்",
        settings = "அமைப்புகள்",
        signOut = "வெளியேறு",
        paymentCollection = "விநியோகஸ்தர் கட்டண வசூல்",
        distPayments = "விநியோகஸ்தர் கட்டண நிலை",
        soa = "கணக்கு அறிக்கை",
        secondarySale = "இரண்டாம் நிலை விற்பனை",
        grievances = "புகார்கள்",
        profile = "என் சுயவிவரம்",
        profileSub = "பங்கு, நிறுவனம், GST, தொடர்பு",
        gdrive = "Google Drive",
        gdriveConnected = "இணைக்கப்பட்டது",
        gdriveNot = "இணைக்கப்படவில்லை",
        customize = "பயன்பாட்டு தனிப்பயனாக்கம்",
        customizeSub = "தீம் · தொடக்க ஒலி · மெனு வரிசை",
        updates = "புதுப்பிப்புகள்",
        updatesSub = "புதியவை — தேதியுடன் அம்ச பதிவு",
        notifications = "அறிவிப்புகள் & நினைவூட்டல்கள்",
        notificationsSub = "பயன்பாடு மூடியிருந்தாலும் To-Do நினைவூட்டல்கள்",
        troubleshoot = "நெக்சோரா சிக்கல் தீர்வு",
        troubleshootSub = "பதில் கிடைக்காத கேள்விகள்",
        langHint = "மெனுக்கள், தலைப்புகள், பொத்தான்கள், படிவங்கள் & ℹ️ உதவி",
        languageTitle = "மொழி",
        chooseModule = "ஒரு தொகுதியைத் தேர்வு செய்யுங்கள்",
        dzPaymentsSub = "பருவம் · வகை வைப்பு vs SO மொத்தம்",
        dzSoaSub = "Party GL பதிவேற்றம் · முழு அறிக்கை · Excel",
        dzSecondarySub = "விநியோகஸ்தர் அடிப்படையில் மாதாந்திர இரண்டாம் நிலை விற்பனை",
        dzGrievancesSub = "விநியோகஸ்தர் புகார் பதிவு & தீர்வு",
    )

    private val te = navMap(
        myDay = "నా రోజు",
        orderDesk = "ఆర్డర్ డెస్క్",
        marketVisit = "మార్కెట్ సందర్శన",
        todo = "పని జాబితా",
        askNexora = "నెక్సోరాను అడగండి",
        target = "లక్ష్యం vs సాధన",
        customers = "కస్టమర్లు",
        distZone = "డిస్ట్రిబ్యూటర్ జోన్",
        articles = "ఆర్టికల్ మాస్టర్",
        pjp = "శాశ్వత ప్రయాణ ప్రణాళిక (PJP)",
        callList = "కాల్ జాబితా",
        settings = "సెట్టింగ్స్",
        signOut = "సైన్ అవుట్",
        paymentCollection = "డిస్ట్రిబ్యూటర్ పేమెంట్ సేకరణ",
        distPayments = "డిస్ట్రిబ్యూటర్ పేమెంట్ స్థితి",
        soa = "ఖాతా వివరణ",
        secondarySale = "రెండవ స్థాయి అమ్మకం",
        grievances = "ఫిర్యాదులు",
        profile = "నా ప్రొఫైల్",
        profileSub = "పాత్ర, కంపెనీ, GST, సంప్రదింపు",
        gdrive = "Google Drive",
        gdriveConnected = "కనెక్ట్ అయింది",
        gdriveNot = "కనెక్ట్ కాలేదు",
        customize = "యాప్ అనుకూలీకరణ",
        customizeSub = "థీమ్ · బూట్ ధ్వని · మెనూ క్రమం",
        updates = "అప్\u200cడేట్స్",
        updatesSub = "కొత్తది ఏమిటి — తేదీతో ఫీచర్ లాగ్",
        notifications = "నోటిఫికేషన్లు & రిమైండర్లు",
        notificationsSub = "యాప్ మూసినప్పుడు కూడా To-Do రిమైండర్లు",
        troubleshoot = "నెక్సోరా ట్రబుల్\u200cషూట్",
        troubleshootSub = "సమాధానం రాని ప్రశ్నలు",
        langHint = "మెనూలు, శీర్షికలు, బటన్లు, ఫారమ్ & ℹ️ సహాయం",
        languageTitle = "భాష",
        chooseModule = "ఒక మాడ్యూల్ ఎంచukondi",
        dzPaymentsSub = "సీజన్ · కేటగిరీ డిపాజిట్ vs SO మొత్తం",
        dzSoaSub = "Party GL అప్\u200cలోడ్ · పూర్తి స్టేట్\u200cమెంట్ · Excel",
        dzSecondarySub = "డిస్ట్రిబ్యూటర్ వారీగా నెలవారీ రెండవ స్థాయి అమ్మకం",
        dzGrievancesSub = "డిస్ట్రిబ్యూటర్ ఫిర్యాదు లాగ్ & పరిష్కారం",
    )

    private val kn = navMap(
        myDay = "ನನ್ನ ದಿನ",
        orderDesk = "ಆರ್ಡರ್ ಡೆಸ್ಕ್",
        marketVisit = "ಮಾರ್ಕೆಟ್ ಭೇಟಿ",
        todo = "ಕೆಲಸ ಪಟ್ಟಿ",
        askNexora = "ನೆಕ್ಸೋರಾವನ್ನು ಕೇಳಿ",
        target = "ಗುರಿ vs ಸಾಧನೆ",
        customers = "ಗ್ರಾಹಕರು",
        distZone = "ವಿತರಕ ವಲಯ",
        articles = "ವಸ್ತು ಮಾಸ್ಟರ್",
        pjp = "ಶಾಶ್ವತ ಪ್ರಯಾಣ ಯೋಜನೆ (PJP)",
        callList = "ಕಾಲ್ ಪಟ್ಟಿ",
        settings = "ಸೆಟ್ಟಿಂಗ್ಸ್",
        signOut = "ಸೈನ್ ಔಟ್",
        paymentCollection = "ವಿತರಕ ಪಾವತಿ ಸಂಗ್ರಹ",
        distPayments = "ವಿತರಕ ಪಾವತಿ ಸ್ಥಿತಿ",
        soa = "ಖಾತೆ ವಿವರ",
        secondarySale = "ದ್ವಿತೀಯ ಮಾರಾಟ",
        grievances = "ದೂರುಗಳು",
        profile = "ನನ್ನ ಪ್ರೊಫೈಲ್",
        profileSub = "ಪಾತ್ರ, ಕಂಪನಿ, GST, ಸಂಪರ್ಕ",
        gdrive = "Google Drive",
        gdriveConnected = "ಸಂಪರ್ಕಿಸಲಾಗಿದೆ",
        gdriveNot = "ಸಂಪರ್ಕಿಸಲಾಗಿಲ್ಲ",
        customize = "ಆ್ಯಪ್ ಅನುಕೂಲನ",
        customizeSub = "ಥೀಮ್ · ಬೂಟ್ ಧ್ವನಿ · ಮೆನು ಕ್ರಮ",
        updates = "ಅಪ್\u200cಡೇಟ್\u200cಗಳು",
        updatesSub = "ಹೊಸತೇನು — ದಿನಾಂಕದೊಂದಿಗೆ ಫೀಚರ್ ಲಾಗ್",
        notifications = "ಅಧಿಸೂಚನೆಗಳು & ಜ್ಞಾಪನೆಗಳು",
        notificationsSub = "ಆ್ಯಪ್ ಮುಚ್ಚಿದರೂ To-Do ಜ್ಞಾಪನೆಗಳು",
        troubleshoot = "ನೆಕ್ಸೋರಾ Troubleshoot",
        troubleshootSub = "ಉತ್ತರ ಸಿಗದ ಪ್ರಶ್ನೆಗಳು",
        langHint = "ಮೆನು, ಶೀರ್ಷಿಕೆ, ಬಟನ್, ಫಾರ್ಮ್ & ℹ️ ಸಹಾಯ",
        languageTitle = "ಭಾಷೆ",
        chooseModule = "ಒಂದು ಮಾಡ್ಯೂಲ್ ಆಯ್ಕೆ ಮಾಡಿ",
        dzPaymentsSub = "ಸೀಸನ್ · category deposit vs SO total",
        dzSoaSub = "Party GL upload · full statement · Excel",
        dzSecondarySub = "ವಿತರಕ ಪ್ರಕಾರ ಮಾಸಿಕ ದ್ವಿತೀಯ ಮಾರಾಟ",
        dzGrievancesSub = "ವಿತರಕ ದೂರು ದಾಖಲು & ಪರಿಹಾರ",
    )

    private val ml = navMap(
        myDay = "എന്റെ ദിവസം",
        orderDesk = "ഓർഡർ ഡെസ്ക്",
        marketVisit = "മാർക്കറ്റ് സന്ദർശനം",
        todo = "ജോലി പട്ടിക",
        askNexora = "നെക്സോരയോട് ചോദിക്കുക",
        target = "ലക്ഷ്യം vs നേട്ടം",
        customers = "ഉപഭോക്താക്കൾ",
        distZone = "ഡിസ്ട്രിബ്യൂട്ടർ സോൺ",
        articles = "ആർട്ടിക്കിൾ മാസ്റ്റർ",
        pjp = "സ്ഥിരമായ യാത്രാ പദ്ധതി (PJP)",
        callList = "കോൾ ലിസ്റ്റ്",
        settings = "സെറ്റിംഗ്സ്",
        signOut = "സൈൻ ഔട്ട്",
        paymentCollection = "ഡിസ്ട്രിബ്യൂട്ടർ പേയ്\u200cമെന്റ് ശേഖരണം",
        distPayments = "ഡിസ്ട്രിബ്യൂട്ടർ പേയ്\u200cമെന്റ് നില",
        soa = "അക്കൗണ്ട് സ്റ്റേറ്റ്\u200cമെന്റ്",
        secondarySale = "സെക്കൻഡറി സെയിൽ",
        grievances = "പരാതികൾ",
        profile = "എന്റെ പ്രൊഫൈൽ",
        profileSub = "റോൾ, കമ്പനി, GST, ബന്ധം",
        gdrive = "Google Drive",
        gdriveConnected = "ബന്ധിപ്പിച്ചു",
        gdriveNot = "ബന്ധിപ്പിച്ചിട്ടില്ല",
        customize = "ആപ്പ് ഇഷ്ടാനുസൃതീകരണം",
        customizeSub = "തീം · ബൂട്ട് ശബ്ദം · മെനു ക്രമം",
        updates = "അപ്\u200cഡേറ്റുകൾ",
        updatesSub = "പുതിയത് എന്ത് — തീയതിയോടെ feature log",
        notifications = "അറിയിപ്പുകൾ & റിമൈൻഡറുകൾ",
        notificationsSub = "ആപ്പ് അടച്ചാലും To-Do റിമൈൻഡറുകൾ",
        troubleshoot = "നെക്സോര ട്രബിൾഷൂട്ട്",
        troubleshootSub = "ഉത്തരം ലഭിക്കാത്ത ചോദ്യങ്ങൾ",
        langHint = "മെനു, ശീർഷകം, ബട്ടൺ, ഫോം & ℹ️ സഹായം",
        languageTitle = "ഭാഷ",
        chooseModule = "ഒരു മൊഡ്യുൾ തിരഞ്ഞെടുക്കുക",
        dzPaymentsSub = "സീസൺ · category deposit vs SO total",
        dzSoaSub = "Party GL upload · full statement · Excel",
        dzSecondarySub = "ഡിസ്ട്രിബ്യൂട്ടർ അനുസരിച്ച് monthly secondary sale",
        dzGrievancesSub = "ഡിസ്ട്രിബ്യൂട്ടർ പരാതി log & resolve",
    )

    /**
     * Returns null in two cases: for any language whose HelpLanguages.normalize result is not bn,
     * ta, te, kn or ml, and for any BdUiKey that navMap never puts. A null result alone does not
     * tell which case applied. The five maps are built once, with the object, and each call does
     * only a map lookup.
     */
    fun text(key: BdUiKey, lang: String): String? =
        when (HelpLanguages.normalize(lang)) {
            "bn" -> bn[key]
            "ta" -> ta[key]
            "te" -> te[key]
            "kn" -> kn[key]
            "ml" -> ml[key]
            else -> null
        }

    /** Spreads one set of labels over all keys that share it (bottom nav, drawer, titles, settings, DZ menu). */
    private fun navMap(
        myDay: String,
        orderDesk: String,
        marketVisit: String,
        todo: String,
        askNexora: String,
        target: String,
        customers: String,
        distZone: String,
        articles: String,
        pjp: String,
        callList: String,
        settings: String,
        signOut: String,
        paymentCollection: String,
        distPayments: String,
        soa: String,
        secondarySale: String,
        grievances: String,
        profile: String,
        profileSub: String,
        gdrive: String,
        gdriveConnected: String,
        gdriveNot: String,
        customize: String,
        customizeSub: String,
        updates: String,
        updatesSub: String,
        notifications: String,
        notificationsSub: String,
        troubleshoot: String,
        troubleshootSub: String,
        langHint: String,
        languageTitle: String,
        chooseModule: String,
        dzPaymentsSub: String,
        dzSoaSub: String,
        dzSecondarySub: String,
        dzGrievancesSub: String,
    ): Map<BdUiKey, String> {
        // NavLabels is built positionally. All 38 fields are String, so a change in the order of
        // either this list or the NavLabels declaration still compiles. It would silently put
        // labels under the wrong keys, so both must keep the same order as the navMap parameters.
        val l = NavLabels(
            myDay, orderDesk, marketVisit, todo, askNexora, target, customers, distZone, articles, pjp,
            callList, settings, signOut, paymentCollection, distPayments, soa, secondarySale, grievances,
            profile, profileSub, gdrive, gdriveConnected, gdriveNot, customize, customizeSub, updates,
            updatesSub, notifications, notificationsSub, troubleshoot, troubleshootSub, langHint,
            languageTitle, chooseModule, dzPaymentsSub, dzSoaSub, dzSecondarySub, dzGrievancesSub,
        )
        // One parameter can fill several keys (bottom nav, drawer, screen title, settings row, DZ
        // menu). Editing a parameter's text changes every key listed below that reads it. Each key
        // is put once, and keys absent here have no regional text in any of the five languages.
        return buildMap {
            // BOTTOM_MY_DAY is the only key that reads myDay. No TITLE_ or SETTINGS_ key uses it.
            put(BdUiKey.BOTTOM_MY_DAY, l.myDay)
            put(BdUiKey.BOTTOM_ORDER_DESK, l.orderDesk)
            put(BdUiKey.BOTTOM_MARKET_VISIT, l.marketVisit)
            put(BdUiKey.BOTTOM_TODO, l.todo)
            // askNexora and signOut are used only by their drawer keys.
            put(BdUiKey.DRAWER_ASK_NEXORA, l.askNexora)
            put(BdUiKey.DRAWER_TARGET, l.target)
            put(BdUiKey.DRAWER_CUSTOMERS, l.customers)
            put(BdUiKey.DRAWER_DIST_ZONE, l.distZone)
            put(BdUiKey.DRAWER_ARTICLES, l.articles)
            put(BdUiKey.DRAWER_PJP, l.pjp)
            put(BdUiKey.DRAWER_CALL_LIST, l.callList)
            // settings fills both DRAWER_SETTINGS and TITLE_SETTINGS.
            put(BdUiKey.DRAWER_SETTINGS, l.settings)
            put(BdUiKey.DRAWER_SIGN_OUT, l.signOut)
            // TITLE_ORDER_DESK reuses the bottom-nav label, so the screen title always matches the
            // tab that opens it.
            put(BdUiKey.TITLE_ORDER_DESK, l.orderDesk)
            // paymentCollection is used only for this title. It has no drawer or DZ menu entry
            // here.
            put(BdUiKey.TITLE_PAYMENT_COLLECTION, l.paymentCollection)
            put(BdUiKey.TITLE_CUSTOMERS, l.customers)
            // distPayments also fills DZ_PAYMENTS below, so the DZ menu item and the screen title
            // read the same.
            put(BdUiKey.TITLE_DIST_PAYMENTS, l.distPayments)
            put(BdUiKey.TITLE_SOA, l.soa)
            put(BdUiKey.TITLE_SECONDARY_SALE, l.secondarySale)
            put(BdUiKey.TITLE_GRIEVANCES, l.grievances)
            put(BdUiKey.TITLE_DIST_ZONE, l.distZone)
            put(BdUiKey.TITLE_ARTICLES, l.articles)
            put(BdUiKey.TITLE_TARGET, l.target)
            put(BdUiKey.TITLE_MARKET_VISIT, l.marketVisit)
            put(BdUiKey.TITLE_MY_TODO, l.todo)
            put(BdUiKey.TITLE_PJP, l.pjp)
            put(BdUiKey.TITLE_CALL_LIST, l.callList)
            put(BdUiKey.TITLE_SETTINGS, l.settings)
            // profile, gdrive, customize, updates, notifications and troubleshoot each fill both a
            // TITLE_ key and the matching SETTINGS_ row. Their *Sub texts are used only by the
            // settings rows.
            put(BdUiKey.TITLE_PROFILE, l.profile)
            put(BdUiKey.TITLE_GDRIVE, l.gdrive)
            put(BdUiKey.TITLE_CUSTOMIZE, l.customize)
            put(BdUiKey.TITLE_UPDATES, l.updates)
            put(BdUiKey.TITLE_NOTIFICATIONS, l.notifications)
            put(BdUiKey.TITLE_TROUBLESHOOT, l.troubleshoot)
            // languageTitle fills three keys: TITLE_LANGUAGE, LANG_SECTION_TITLE and
            // SETTINGS_LANGUAGE.
            put(BdUiKey.TITLE_LANGUAGE, l.languageTitle)
            // chooseModule fills both SETTINGS_CHOOSE_MODULE and DZ_CHOOSE_MODULE.
            put(BdUiKey.SETTINGS_CHOOSE_MODULE, l.chooseModule)
            put(BdUiKey.SETTINGS_UPDATES, l.updates)
            put(BdUiKey.SETTINGS_UPDATES_SUB, l.updatesSub)
            put(BdUiKey.SETTINGS_PROFILE, l.profile)
            put(BdUiKey.SETTINGS_PROFILE_SUB, l.profileSub)
            put(BdUiKey.SETTINGS_GDRIVE, l.gdrive)
            put(BdUiKey.SETTINGS_GDRIVE_CONNECTED, l.gdriveConnected)
            put(BdUiKey.SETTINGS_GDRIVE_NOT, l.gdriveNot)
            put(BdUiKey.SETTINGS_CUSTOMIZE, l.customize)
            put(BdUiKey.SETTINGS_CUSTOMIZE_SUB, l.customizeSub)
            put(BdUiKey.SETTINGS_NOTIFICATIONS, l.notifications)
            put(BdUiKey.SETTINGS_NOTIFICATIONS_SUB, l.notificationsSub)
            put(BdUiKey.SETTINGS_TROUBLESHOOT, l.troubleshoot)
            put(BdUiKey.SETTINGS_TROUBLESHOOT_SUB, l.troubleshootSub)
            put(BdUiKey.LANG_SECTION_TITLE, l.languageTitle)
            // langHint is both the language section hint and the Settings language row subtitle
            // (SETTINGS_LANGUAGE_SUB). It should read sensibly in both places.
            put(BdUiKey.LANG_SECTION_HINT, l.langHint)
            put(BdUiKey.SETTINGS_LANGUAGE, l.languageTitle)
            put(BdUiKey.SETTINGS_LANGUAGE_SUB, l.langHint)
            // In the DZ menu, only the four *Sub lines have their own parameters. The item titles
            // reuse distPayments, soa, secondarySale and grievances, which are also the screen
            // titles.
            put(BdUiKey.DZ_CHOOSE_MODULE, l.chooseModule)
            put(BdUiKey.DZ_PAYMENTS, l.distPayments)
            put(BdUiKey.DZ_PAYMENTS_SUB, l.dzPaymentsSub)
            put(BdUiKey.DZ_SOA, l.soa)
            put(BdUiKey.DZ_SOA_SUB, l.dzSoaSub)
            put(BdUiKey.DZ_SECONDARY, l.secondarySale)
            put(BdUiKey.DZ_SECONDARY_SUB, l.dzSecondarySub)
            put(BdUiKey.DZ_GRIEVANCES, l.grievances)
            put(BdUiKey.DZ_GRIEVANCES_SUB, l.dzGrievancesSub)
        }
    }

    /**
     * NavLabels only carries navMap's arguments into the buildMap block. Its field order must
     * match the positional call in navMap exactly.
     */
    private data class NavLabels(
        val myDay: String,
        val orderDesk: String,
        val marketVisit: String,
        val todo: String,
        val askNexora: String,
        val target: String,
        val customers: String,
        val distZone: String,
        val articles: String,
        val pjp: String,
        val callList: String,
        val settings: String,
        val signOut: String,
        val paymentCollection: String,
        val distPayments: String,
        val soa: String,
        val secondarySale: String,
        val grievances: String,
        val profile: String,
        val profileSub: String,
        val gdrive: String,
        val gdriveConnected: String,
        val gdriveNot: String,
        val customize: String,
        val customizeSub: String,
        val updates: String,
        val updatesSub: String,
        val notifications: String,
        val notificationsSub: String,
        val troubleshoot: String,
        val troubleshootSub: String,
        val langHint: String,
        val languageTitle: String,
        val chooseModule: String,
        val dzPaymentsSub: String,
        val dzSoaSub: String,
        val dzSecondarySub: String,
        val dzGrievancesSub: String,
    )
}
