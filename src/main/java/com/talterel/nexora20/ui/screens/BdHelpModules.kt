package com.talterel.nexora20.ui.screens


// ── Builder ───────────────────────────────────────────────────────────────────

fun helpContent(
    en: BdHelpLocale,
    hi: BdHelpLocale,
    bn: BdHelpLocale,
    ta: BdHelpLocale,
    te: BdHelpLocale,
    kn: BdHelpLocale,
    ml: BdHelpLocale,
) = BdHelpContent(
    mapOf(
        "en" to en, "hi" to hi, "bn" to bn, "ta" to ta, "te" to te, "kn" to kn, "ml" to ml,
    ),
)

/**
 * Holds the in-app help text for four screens as values built with helpContent. In each call the
 * first argument is written in English and given positionally, and the rest are passed by name
 * (hi, bn, ta, te, kn, ml). Because the arguments are named, their order here does not matter, but
 * a misspelled or missing name fails to compile, provided helpContent has no default for it. hi is
 * the only entry taken from HindiHelp rather than written inline, so a change to the English steps
 * is not picked up there automatically. Being a Kotlin object, all four values are created
 * together the first time BdHelpModules is accessed, not one at a time when each screen opens.
 * Words that match on-screen labels, such as To-Do, Save, Mark resolved and Tune icon, are left in
 * English inside the translated text, so renaming a label means searching every block, not just
 * the English one.
 */
object BdHelpModules {

    /**
     * My Day help: all six inline locales have six steps and one tip, matching the English entry.
     * The first step places My Day on the first bottom tab, and the shortcut chip examples name
     * Distributor payments and To-Do. Reordering the bottom tabs or the chips makes this text
     * wrong in every language at once. The tip tells users to switch tabs and come back when
     * numbers look stale, which describes how that screen reloads, so it must change along with
     * that screen.
     */
    val home = helpContent(
        BdHelpLocale(
            title = "How to use My Day",
            intro = "Your morning and evening review screen — see what needs attention today.",
            steps = listOf(
                "Open the app and land on My Day (first bottom tab).",
                "Scroll the home cards — targets, visits, pending items, and To-Do preview.",
                "Use the search bar at top to find a party, article, or order number quickly.",
                "Tap any shortcut chip (e.g. Distributor payments, To-Do) to jump to that module.",
                "Check the To-Do strip — open tasks also appear on the To-Do tab.",
                "End of day: revisit this page to see what is still pending for tomorrow."
            ),
            tips = listOf(
                "Pull down or switch tabs and come back if numbers look stale."
            )
        ),
        hi = HindiHelp.home,
        bn = BdHelpLocale(
            title = "My Day কীভাবে ব্যবহার করবেন",
            intro = "সকাল-সন্ধ্যার রিভিউ স্ক্রিন — আজ কী করতে হবে এখানে দেখুন।",
            steps = listOf(
                "অ্যাপ খুলুন এবং My Day-এ যান (নিচের প্রথম ট্যাব)।",
                "হোম কার্ড স্ক্রল করুন — টার্গেট, ভিজিট, pending আইটেম ও To-Do প্রিভিউ।",
                "উপরের সার্চ বার দিয়ে party, article বা order number দ্রুত খুঁজুন।",
                "শর্টকাট চিপ (যেমন Distributor payments, To-Do) ট্যাপ করে সেই মডিউলে যান।",
                "To-Do স্ট্রিপ দেখুন — খোলা কাজ To-Do ট্যাবেও থাকে।",
                "দিন শেষে আবার দেখুন — আগামীর জন্য কী বাকি আছে।"
            ),
            tips = listOf("ডেটা পুরনো লাগলে ট্যাব বদলিয়ে ফিরে আসুন।")
        ),
        ta = BdHelpLocale(
            title = "My Day-ஐ எப்படி பயன்படுத்துவது",
            intro = "காலை/மாலை மதிப்பீட்டுத் திரை — இன்று என்ன செய்ய வேண்டும் என்பது இங்கே.",
            steps = listOf(
                "ஆப்பைத் திறந்து My Day-க்குச் செல்லுங்கள் (கீழே முதல் டேப்).",
                "ஹோம் கார்டுகளை ஸ்க்ரோல் செய்யுங்கள் — targets, visits, pending, To-Do preview.",
                "மேலே search bar-ல் party, article அல்லது order number தேடுங்கள்.",
                "Shortcut chip (Distributor payments, To-Do) தட்டி module-க்குச் செல்லுங்கள்.",
                "To-Do strip பாருங்கள் — open tasks To-Do tab-லும் உள்ளன.",
                "நாள் முடிவில் மீண்டும் பாருங்கள் — நாளைக்கு என்ன pending உள்ளது."
            ),
            tips = listOf("எண்கள் பழையதாகத் தோன்றினால் tab மாற்றி மீண்டும் வாருங்கள்.")
        ),
        te = BdHelpLocale(
            title = "My Day ఎలా ఉపయోగించాలి",
            intro = "ఉదయ/సాయంత్రం review స్క్రీన్ — ఈరోజు ఏమి చేయాలో ఇక్కడ కనిపిస్తుంది.",
            steps = listOf(
                "యాప్ తెరిచి My Dayకు వెళ్లండి (కింద మొదటి tab).",
                "home cards scroll చేయండి — targets, visits, pending items, To-Do preview.",
                "పై search barలో party, article లేదా order number వెతకండి.",
                "shortcut chip (Distributor payments, To-Do) tap చేసి moduleకు వెళ్లండి.",
                "To-Do strip చూడండి — open tasks To-Do tabలో కూడా ఉంటాయి.",
                "రోజు చివరిలో మళ్లీ చూడండి — రేపటికి ఏమి pending ఉంది."
            ),
            tips = listOf("డేటా పాతదిగా అనిపిస్తే tab మార్చి తిరిగి రండి.")
        ),
        kn = BdHelpLocale(
            title = "My Day ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            intro = "ಬೆಳಿಗ್ಗೆ/ಸಂಜೆ review ಪರದೆ — ಇಂದು ಏನು ಮಾಡಬೇಕು ಎಂದು ಇಲ್ಲಿ ಕಾಣುತ್ತದೆ.",
            steps = listOf(
                "ಆ್ಯಪ್ ತೆರೆದು My Dayಗೆ ಹೋಗಿ (ಕೆಳಗಿನ ಮೊದಲ tab).",
                "home cards scroll ಮಾಡಿ — targets, visits, pending items, To-Do preview.",
                "ಮೇಲಿನ search barನಲ್ಲಿ party, article ಅಥವಾ order number ಹುಡುಕಿ.",
                "shortcut chip (Distributor payments, To-Do) tap ಮಾಡಿ moduleಗೆ ಹೋಗಿ.",
                "To-Do strip ನೋಡಿ — open tasks To-Do tabನಲ್ಲೂ ಇರುತ್ತವೆ.",
                "ದಿನದ ಅಂತ್ಯದಲ್ಲಿ ಮತ್ತೆ ಬನ್ನಿ — ನಾಳೆಗೆ ಏನು pending ಇದೆ ನೋಡಿ."
            ),
            tips = listOf("ಡೇಟಾ ಹಳೆಯದಾಗಿ ಕಾಣಿಸಿದರೆ tab ಬದಲಾಯಿಸಿ ಹಿಂದಿರುಗಿ.")
        ),
        ml = BdHelpLocale(
            title = "My Day എങ്ങനെ ഉപയോഗിക്കാം",
            intro = "രാവിലെ/വൈകുന്നേരം review സ്ക്രീൻ — ഇന്ന് എന്ത് ചെയ്യണം എന്ന് ഇവിടെ കാണാം.",
            steps = listOf(
                "ആപ്പ് തുറന്ന് My Day-ലേക്ക് പോകുക (താഴെയുള്ള ആദ്യ tab).",
                "home cards scroll ചെയ്യുക — targets, visits, pending items, To-Do preview.",
                "മുകളിലെ search bar-ൽ party, article അല്ലെങ്കിൽ order number തിരയുക.",
                "shortcut chip (Distributor payments, To-Do) tap ചെയ്ത് module-ിലേക്ക് പോകുക.",
                "To-Do strip നോക്കുക — open tasks To-Do tab-ilum ഉണ്ട്.",
                "ദിവസം അവസാനം വീണ്ടും നോക്കുക — നാളെയ്ക്ക് എന്ത് pending ഉണ്ട്."
            ),
            tips = listOf("ഡാറ്റ പഴയതായി തോന്നിയാൽ tab മാറ്റി തിരിച്ചുവരുക.")
        )
    )

    /**
     * To-Do help: all six inline locales have seven steps and two tips, matching the English
     * entry. The filter chips are named the same way in every language (All, Today, Overdue,
     * Upcoming, Hold, Done), so renaming a chip means editing all six lists as well as hi. The
     * last two steps describe the Grievance exception: the checkbox opens a Solution box instead
     * of marking the item done, and saving it closes the item under Grievances too. Keep this
     * wording in step with the resolve step in grievances.
     */
    val todo = helpContent(
        BdHelpLocale(
            title = "How to use My To-Do",
            intro = "Personal work diary — capture notes and follow up until done.",
            steps = listOf(
                "Quick capture: type in the top box and tap Send (or Done on keyboard).",
                "Full entry: tap the Tune icon → fill title, category, person, due date, reminder.",
                "Filter with chips: All, Today, Overdue, Upcoming, Hold, Done.",
                "Search by name or keyword; use Type dropdown to filter by category.",
                "Tap a card to view details; ⋮ menu for Edit, Hold, or Delete.",
                "Checkbox marks done — except Grievance items: those open a Solution box first.",
                "For Grievance tasks: write what was done → Save → item closes in Grievances too."
            ),
            tips = listOf(
                "The capture box grows as you type — read full text before saving.",
                "Set a reminder in the full form if you need an alert on due time."
            )
        ),
        hi = HindiHelp.todo,
        bn = BdHelpLocale(
            title = "My To-Do কীভাবে ব্যবহার করবেন",
            intro = "ব্যক্তিগত কাজের ডায়েরি — নোট লিখুন এবং শেষ না হওয়া পর্যন্ত follow up করুন।",
            steps = listOf(
                "দ্রুত যোগ: উপরের বক্সে লিখুন এবং Send/chapun (কীবোর্ডে Done ও চলে)।",
                "সম্পূর্ণ entry: Tune icon → title, category, person, due date, reminder পূরণ করুন।",
                "Chip দিয়ে filter: All, Today, Overdue, Upcoming, Hold, Done.",
                "নাম/keyword দিয়ে search; Type dropdown দিয়ে category filter.",
                "Card tap = detail; ⋮ menu থেকে Edit, Hold, Delete.",
                "Checkbox done — Grievance ছাড়া; Grievance-এ আগে Solution box খুলবে।",
                "Grievance task: solution লিখুন → Save → Grievances-এও close হবে।"
            ),
            tips = listOf(
                "Capture box লেখার সাথে বড় হয় — save-এর আগে পুরো পড়ুন।",
                "সময়মতো alert চাইলে full form-এ reminder set করুন।"
            )
        ),
        ta = BdHelpLocale(
            title = "My To-Do-வை எப்படி பயன்படுத்துவது",
            intro = "தனிப்பட்ட வேலை diary — குறிப்புகள் எழுதி முடிக்கும் வரை follow up செய்யுங்கள்.",
            steps = listOf(
                "விரைவு capture: மேலே box-ல் type செய்து Send (keyboard Done) அழுத்துங்கள்.",
                "முழு entry: Tune icon → title, category, person, due date, reminder நிரப்புங்கள்.",
                "Chips filter: All, Today, Overdue, Upcoming, Hold, Done.",
                "பெயர்/keyword search; Type dropdown-ல் category filter.",
                "Card tap = detail; ⋮ menu-ல் Edit, Hold, Delete.",
                "Checkbox done — Grievance தவிர; Grievance-க்கு முதலில் Solution box திறக்கும்.",
                "Grievance task: solution எழுதுங்கள் → Save → Grievances-லும் close ஆகும்."
            ),
            tips = listOf(
                "Capture box type செய்யும்போது வளரும் — save-க்கு முன் முழுவதும் படியுங்கள்.",
                "நேர alert வேண்டுமென்றால் full form-ல் reminder set செய்யுங்கள்."
            )
        ),
        te = BdHelpLocale(
            title = "My To-Do ఎలా ఉపయోగించాలి",
            intro = "వ్యక్తిగత పని diary — notes రాసి పూర్తి అయ్యే వరకు follow up చేయండి.",
            steps = listOf(
                "త్వరిత capture: పై boxలో type చేసి Send (keyboard Done) నొక్కండి.",
                "పూర్తి entry: Tune icon → title, category, person, due date, reminder నింపండి.",
                "Chips filter: All, Today, Overdue, Upcoming, Hold, Done.",
                "పేరు/keyword search; Type dropdownతో category filter.",
                "Card tap = detail; ⋮ menuలో Edit, Hold, Delete.",
                "Checkbox done — Grievance తప్ప; Grievanceకు ముందు Solution box తెరుచుకుంటుంది.",
                "Grievance task: solution రాయండి → Save → Grievancesలో కూడా close అవుతుంది."
            ),
            tips = listOf(
                "Capture box type చేస్తే పెరుగుతుంది — save చేసే ముందు పూర్తిగా చదవండి.",
                "సమయానికి alert కావాలంటే full formలో reminder set చేయండి."
            )
        ),
        kn = BdHelpLocale(
            title = "My To-Do ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            intro = "ವೈಯಕ್ತಿಕ ಕೆಲಸ diary — notes ಬರೆದು ಮುಗಿಯುವವರೆಗೆ follow up ಮಾಡಿ.",
            steps = listOf(
                "Quick capture: ಮೇಲಿನ boxನಲ್ಲಿ type ಮಾಡಿ Send (keyboard Done) ಒತ್ತಿ.",
                "Full entry: Tune icon → title, category, person, due date, reminder ತುಂಬಿ.",
                "Chips filter: All, Today, Overdue, Upcoming, Hold, Done.",
                "ಹೆಸರು/keyword search; Type dropdownನಿಂದ category filter.",
                "Card tap = detail; ⋮ menuದಿಂದ Edit, Hold, Delete.",
                "Checkbox done — Grievance ಹೊರತು; Grievanceಗೆ ಮೊದಲು Solution box ತೆರೆಯುತ್ತದೆ.",
                "Grievance task: solution ಬರೆಯಿರಿ → Save → Grievancesನಲ್ಲೂ close ಆಗುತ್ತದೆ."
            ),
            tips = listOf(
                "Capture box type ಮಾಡುವಾಗ ಬೆಳೆಯುತ್ತದೆ — save ಮೊದಲು ಪೂರ್ಣವಾಗಿ ಓದಿ.",
                "ಸಮಯ alert ಬೇಕಾದರೆ full formನಲ್ಲಿ reminder set ಮಾಡಿ."
            )
        ),
        ml = BdHelpLocale(
            title = "My To-Do എങ്ങനെ ഉപയോഗിക്കാം",
            intro = "വ്യക്തിഗത ജോലി diary — notes എഴുതി പൂർത്തിയാകുന്ന വരെ follow up ചെയ്യുക.",
            steps = listOf(
                "Quick capture: മുകളിലെ box-ൽ type ചെയ്ത് Send (keyboard Done) അമർത്തുക.",
                "Full entry: Tune icon → title, category, person, due date, reminder നിറയ്ക്കുക.",
                "Chips filter: All, Today, Overdue, Upcoming, Hold, Done.",
                "പേര്/keyword search; Type dropdown-ൽ category filter.",
                "Card tap = detail; ⋮ menu-ൽ Edit, Hold, Delete.",
                "Checkbox done — Grievance ഒഴികെ; Grievance-ന് ആദ്യം Solution box തുറക്കും.",
                "Grievance task: solution എഴുതുക → Save → Grievances-ILum close ആകും."
            ),
            tips = listOf(
                "Capture box type ചെയ്യുമ്പോൾ വളരും — save ചെയ്യുന്നതിന് മുമ്പ് മുഴുവൻ വായിക്കുക.",
                "സമയത്ത് alert വേണമെങ്കിൽ full form-ൽ reminder set ചെയ്യുക."
            )
        )
    )

    /**
     * Customers help: all six inline locales have seven steps and one tip. The steps refer to
     * three tabs (Distributors, Retailers, Approach) and to the ↑ upload and ↓ download icons in
     * the top bar. They also say a party counts as saved only after the server confirms, and that
     * inactive parties stay out of active workflows. These are statements about the party screens,
     * not checks done here. The tip names Call List, Market Visit and Grievances as sharing the
     * same party master, so a module renamed or added there is not reflected until this text is
     * edited.
     */
    val party = helpContent(
        BdHelpLocale(
            title = "How to use Customers",
            intro = "Party Master — your distributors and retailers list for the whole app.",
            steps = listOf(
                "Pick a tab: Distributors, Retailers, or Approach (prospect list).",
                "Search by name, city, or code in the search field.",
                "Tap a row to open Party 360 — visits, notes, and linked data.",
                "Add new: use the + or Add button on the list (fields vary by party type).",
                "Fill firm name, contact, location, GST, and status — Save only after server confirms.",
                "Top bar ↑ upload icon: bulk Excel upload; ↓ download icon: export current list.",
                "Keep inactive parties marked inactive so they do not appear in active workflows."
            ),
            tips = listOf("Same party used in Call List, Market Visit, and Grievances — accurate master helps everywhere.")
        ),
        hi = HindiHelp.party,
        bn = BdHelpLocale(
            title = "Customers কীভাবে ব্যবহার করবেন",
            intro = "Party Master — পুরো অ্যাপের distributor ও retailer তালিকা।",
            steps = listOf(
                "Tab বেছে নিন: Distributors, Retailers, বা Approach (prospect list).",
                "Search field-এ নাম, city বা code দিয়ে খুঁজুন।",
                "Row tap → Party 360 — visits, notes, linked data.",
                "নতুন যোগ: list-এ + / Add button (party type অনুযায়ী fields)।",
                "Firm name, contact, location, GST, status পূরণ — server success-এর পরেই saved.",
                "Top bar ↑ = bulk Excel upload; ↓ = list download.",
                "Inactive party inactive রাখুন যাতে active workflow-তে না আসে।"
            ),
            tips = listOf("একই master Call List, Market Visit, Grievances-এ ব্যবহৃত — সঠিক data রাখুন।")
        ),
        ta = BdHelpLocale(
            title = "Customers-ஐ எப்படி பயன்படுத்துவது",
            intro = "Party Master — முழு app-க்கான distributor மற்றும் retailer பட்டியல்.",
            steps = listOf(
                "Tab தேர்வு: Distributors, Retailers, அல்லது Approach (prospect list).",
                "Search field-ல் பெயர், city அல்லது code தேடுங்கள்.",
                "Row tap → Party 360 — visits, notes, linked data.",
                "புதிய சேர்ப்பு: list-ல் + / Add button (party type படி fields).",
                "Firm name, contact, location, GST, status நிரப்புங்கள் — server success-க்குப் பிறகே saved.",
                "Top bar ↑ = bulk Excel upload; ↓ = list download.",
                "Inactive party inactive-ஆக வைத்திருங்கள் — active workflow-ல் வராது."
            ),
            tips = listOf("இதே master Call List, Market Visit, Grievances-ல் — சரியான data வைத்திருங்கள்.")
        ),
        te = BdHelpLocale(
            title = "Customers ఎలా ఉపయోగించాలి",
            intro = "Party Master — మొత్తం appకు distributor మరియు retailer జాబితా.",
            steps = listOf(
                "Tab ఎంచుకోండి: Distributors, Retailers, లేదా Approach (prospect list).",
                "Search fieldలో పేరు, city లేదా code వెతకండి.",
                "Row tap → Party 360 — visits, notes, linked data.",
                "కొత్తది: listలో + / Add button (party type ప్రకారం fields).",
                "Firm name, contact, location, GST, status నింపండి — server success తర్వాతే saved.",
                "Top bar ↑ = bulk Excel upload; ↓ = list download.",
                "Inactive party inactiveగా ఉంచండి — active workflowలో రాకుండా."
            ),
            tips = listOf("అదే master Call List, Market Visit, Grievancesలో — సరైన data ఉంచండి.")
        ),
        kn = BdHelpLocale(
            title = "Customers ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            intro = "Party Master — ಇಡೀ appಗೆ distributor ಮತ್ತು retailer ಪಟ್ಟಿ.",
            steps = listOf(
                "Tab ಆಯ್ಕೆ: Distributors, Retailers, ಅಥವಾ Approach (prospect list).",
                "Search fieldನಲ್ಲಿ ಹೆಸರು, city ಅಥವಾ code ಹುಡುಕಿ.",
                "Row tap → Party 360 — visits, notes, linked data.",
                "ಹೊಸ ಸೇರ್ಪಡೆ: listನಲ್ಲಿ + / Add button (party type ಪ್ರಕಾರ fields).",
                "Firm name, contact, location, GST, status ತುಂಬಿ — server success ನಂತರ saved.",
                "Top bar ↑ = bulk Excel upload; ↓ = list download.",
                "Inactive party inactive ಇರಿಸಿ — active workflowನಲ್ಲಿ ಬರದಂತೆ."
            ),
            tips = listOf("ಅದೇ master Call List, Market Visit, Grievancesನಲ್ಲಿ — ಸರಿಯಾದ data ಇರಿಸಿ.")
        ),
        ml = BdHelpLocale(
            title = "Customers എങ്ങനെ ഉപയോഗിക്കാം",
            intro = "Party Master — മുഴുവൻ app-നുള്ള distributor, retailer list.",
            steps = listOf(
                "Tab തിരഞ്ഞെടുക്കുക: Distributors, Retailers, അല്ലെങ്കിൽ Approach (prospect list).",
                "Search field-ൽ പേര്, city അല്ലെങ്കിൽ code തിരയുക.",
                "Row tap → Party 360 — visits, notes, linked data.",
                "പുതിയത്: list-ൽ + / Add button (party type അനുസരിച്ച് fields).",
                "Firm name, contact, location, GST, status നിറയ്ക്കുക — server success ശേഷം saved.",
                "Top bar ↑ = bulk Excel upload; ↓ = list download.",
                "Inactive party inactive ആയി വയ്ക്കുക — active workflow-ൽ വരാതെ."
            ),
            tips = listOf("അതേ master Call List, Market Visit, Grievances-ൽ — ശരിയായ data സൂക്ഷിക്കുക.")
        )
    )

    val grievances = helpContent(
        BdHelpLocale(
            title = "How to log a Grievance",
            intro = "Track distributor complaints until resolved — open items sync to My To-Do.",
            steps = listOf(
                "Tap the + button (bottom right) to open Log distributor grievance.",
                "Distributor: open dropdown → Active list (A–Z) then Inactive list (A–Z) → pick one.",
                "Problem / complaint: describe the issue clearly (box expands as you type).",
                "Problem date: tap the date field → mini calendar → pick date → OK.",
                "Email sent?: choose No to skip, or Yes to show extra fields.",
                "If Yes: pick Email sent date (calendar) and optional Email subject → Save.",
                "Open tab shows pending issues; Closed tab shows resolved history with solution text.",
                "To resolve: tap Mark resolved (here or from My To-Do) → write Solution → Save & close."
            ),
            tips = listOf(
                "Only distributors with at least one grievance get their own tab at the top.",
                "Tapping outside the form does not close it — use Cancel or Save."
            )
        ),
        hi = HindiHelp.grievances,
        bn = BdHelpLocale(
            title = "Grievance কীভাবে log করবেন",
            intro = "Distributor অভিযোগ track করুন — open items My To-Do-তেও sync হবে।",
            steps = listOf(
                "নিচে ডান + চাপুন → Log distributor grievance form খুলবে।",
                "Distributor: dropdown → প্রথমে Active (A–Z), তারপর Inactive (A–Z) → select.",
                "Problem / complaint: সমস্যা স্পষ্ট লিখুন (box লেখার সাথে বড় হয়)।",
                "Problem date: date field tap → calendar → date → OK.",
                "Email sent?: No = এগিয়ে যান; Yes = extra fields দেখাবে।",
                "Yes হলে: Email sent date (calendar) ও optional subject → Save.",
                "Open = pending; Closed = solution সহ history.",
                "Resolve: Mark resolved (এখানে বা My To-Do) → Solution লিখুন → Save & close."
            ),
            tips = listOf(
                "যাদের complaint আছে শুধু তাদের tab উপরে দেখা যায়।",
                "Form-এর বাইরে tap করলে বন্ধ হয় না — Cancel বা Save ব্যবহার করুন।"
            )
        ),
        ta = BdHelpLocale(
            title = "Grievance-ஐ எப்படி log செய்வது",
            intro = "Distributor புகார்களை track செய்யுங்கள் — open items My To-Do-விலும் sync ஆகும்.",
            steps = listOf(
                "கீழே வலது + அழுத்துங்கள் → Log distributor grievance form திறக்கும்.",
                "Distributor: dropdown → முதலில் Active (A–Z), பின்னர் Inactive (A–Z) → select.",
                "Problem / complaint: issue தெளிவாக எழுதுங்கள் (box type செய்யும்போது வளரும்).",
                "Problem date: date field tap → calendar → date → OK.",
                "Email sent?: No = தொடருங்கள்; Yes = extra fields காட்டும்.",
                "Yes ஆனால்: Email sent date (calendar) மற்றும் optional subject → Save.",
                "Open = pending; Closed = solution உடன் history.",
                "Resolve: Mark resolved (இங்கே அல்லது My To-Do) → Solution எழுதுங்கள் → Save & close."
            ),
            tips = listOf(
                "Complaint உள்ள distributors-க்கு மட்டும் tab மேலே.",
                "Form வெளியே tap செய்தால் close ஆகாது — Cancel அல்லது Save."
            )
        ),
        te = BdHelpLocale(
            title = "Grievance ఎలా log చేయాలి",
            intro = "Distributor complaints track చేయండి — open items My To-Doకు sync అవుతాయి.",
            steps = listOf(
                "కింద కుడి + నొక్కండి → Log distributor grievance form తెరుచుకుంటుంది.",
                "Distributor: dropdown → ముందు Active (A–Z), తర్వాత Inactive (A–Z) → select.",
                "Problem / complaint: issue స్పష్టంగా రాయండి (box type చేస్తే పెరుగుతుంది).",
                "Problem date: date field tap → calendar → date → OK.",
                "Email sent?: No = ముందుకు; Yes = extra fields చూపిస్తుంది.",
                "Yes అయితే: Email sent date (calendar) మరియు optional subject → Save.",
                "Open = pending; Closed = solutionతో history.",
                "Resolve: Mark resolved (ఇక్కడ లేదా My To-Do) → Solution రాయండి → Save & close."
            ),
            tips = listOf(
                "Complaint ఉన్న distributorsకు మాత్రమే tab పైన.",
                "Form వెలుపల tap చేస్తే close కాదు — Cancel లేదా Save."
            )
        ),
        kn = BdHelpLocale(
            title = "Grievance ಅನ್ನು ಹೇಗೆ log ಮಾಡುವುದು",
            intro = "Distributor complaint track ಮಾಡಿ — open items My To-Doಗೂ sync ಆಗುತ್ತದೆ.",
            steps = listOf(
                "ಕೆಳಗೆ ಬಲ + ಒತ್ತಿ → Log distributor grievance form ತೆರೆಯುತ್ತದೆ.",
                "Distributor: dropdown → ಮೊದಲು Active (A–Z), ನಂತರ Inactive (A–Z) → select.",
                "Problem / complaint: issue ಸ್ಪಷ್ಟವಾಗಿ ಬರೆಯಿರಿ (box type ಮಾಡುವಾಗ ಬೆಳೆಯುತ್ತದೆ).",
                "Problem date: date field tap → calendar → date → OK.",
                "Email sent?: No = ಮುಂದೆ; Yes = extra fields ತೋರಿಸುತ್ತದೆ.",
                "Yes ಆದರೆ: Email sent date (calendar) ಮತ್ತು optional subject → Save.",
                "Open = pending; Closed = solution ಜೊತೆ history.",
                "Resolve: Mark resolved (ಇಲ್ಲಿ ಅಥವಾ My To-Do) → Solution ಬರೆಯಿರಿ → Save & close."
            ),
            tips = listOf(
                "Complaint ಇರುವ distributorsಗೆ ಮಾತ್ರ tab ಮೇಲೆ.",
                "Form ಹೊರಗೆ tap ಮಾಡಿದರೆ close ಆಗುವುದಿಲ್ಲ — Cancel ಅಥವಾ Save."
            )
        ),
        ml = BdHelpLocale(
            title = "Grievance എങ്ങനെ log ചെയ്യാം",
            intro = "Distributor complaints track ചെയ്യുക — open items My To-Do-യിലേക്ക് sync ചെയ്യും.",
            steps = listOf(
                "താഴെ വലത് + അമർത്തുക → Log distributor grievance form തുറക്കും.",
                "Distributor: dropdown → ആദ്യം Active (A–Z), പിന്നെ Inactive (A–Z) → select.",
                "Problem / complaint: issue വ്യക്തമായി എഴുതുക (box type ചെയ്യുമ്പോൾ വളരും).",
                "Problem date: date field tap → calendar → date → OK.",
                "Email sent?: No = മുന്നോട്ട്; Yes = extra fields കാണിക്കും.",
                "Yes ആണെങ്കിൽ: Email sent date (calendar) ഉം optional subject → Save.",
                "Open = pending; Closed = solution ഉള്ള history.",
                "Resolve: Mark resolved (ഇവിടെ അല്ലെങ്കിൽ My To-Do) → Solution എഴുതുക → Save & close."
            ),
            tips = listOf(
                "Complaint ഉള്ള distributors-ന് മാത്രം tab മുകളിൽ.",
                "Form-ന് പുറത്ത് tap ചെയ്താൽ close ആകില്ല — Cancel അല്ലെങ്കിൽ Save."
            )
        )
    )
}
