package com.talterel.nexora20.ui.screens


// ── Batch helper: one locale per language, optional Hindi override ───────────

fun sevenLocaleHelp(
    titles: SevenStrings,
    intros: SevenStrings,
    steps: SevenStringLists,
    tips: SevenStringLists = SevenStringLists.empty(),
    hindi: BdHelpLocale? = null,
): BdHelpContent = helpContent(
    en = BdHelpLocale(titles.en, intros.en, steps.en, tips.en),
    hi = hindi ?: BdHelpLocale(titles.hi, intros.hi, steps.hi, tips.hi),
    bn = BdHelpLocale(titles.bn, intros.bn, steps.bn, tips.bn),
    ta = BdHelpLocale(titles.ta, intros.ta, steps.ta, tips.ta),
    te = BdHelpLocale(titles.te, intros.te, steps.te, tips.te),
    kn = BdHelpLocale(titles.kn, intros.kn, steps.kn, tips.kn),
    ml = BdHelpLocale(titles.ml, intros.ml, steps.ml, tips.ml),
)

// A null notes list means no notes.
@JvmName("sevenLocaleHelpOrEmptyTips")
fun sevenLocaleHelp(
    titles: SevenStrings,
    intros: SevenStrings,
    steps: SevenStringLists,
    tips: SevenStringLists?,
    hindi: BdHelpLocale?,
): BdHelpContent = sevenLocaleHelp(titles, intros, steps, tips ?: SevenStringLists.empty(), hindi)

/**
 * Each property here is one screen's help content, built by sevenLocaleHelp from the same five
 * positional arguments: title, one-line summary, step list, an optional list of extra notes, and
 * the screen's HindiHelp entry. Kotlin builds every property of an object together on first
 * access, so reading any one of them builds all nine at once. The HindiHelp entries are read
 * during that step, so they must not read back from this object while they are being built.
 */
object BdHelpModulesMore {
    /**
     * Inside every SevenStrings and SevenStringLists the order is English, romanized Hindi,
     * Bengali, Tamil, Telugu, Kannada, Malayalam. The slots are positional and every slot has the
     * same type, so a string placed in the wrong slot still compiles and then shows up under the
     * wrong language. Each language gets seven steps here, in the same order, so step n means the
     * same thing in every locale. The fourth argument is a one-item notes list about slow large
     * Excel uploads. Only this screen and callList pass a list there; the other seven pass null.
     * The steps name the three tabs (FO, Sales Orders, CI), Upload FO, Upload SO Pack, refresh
     * icons, long-press or select-mode delete, and row tap to detail. If any of those labels or
     * flows change on the screen, edit all seven step lists together so the locales stay in line.
     */
    val orderDesk = sevenLocaleHelp(
        SevenStrings(
            "How to use Order Desk", "Order Desk kaise use karein",
            "Order Desk কীভাবে ব্যবহার করবেন", "Order Desk-ஐ எப்படி பயன்படுத்துவது",
            "Order Desk ఎలా ఉపయోగించాలి", "Order Desk ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Order Desk എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Upload FO / SO Pack / CI files, track matches, and open order details.",
            "FO / SO Pack / CI upload karo, matches dekho, order detail kholo.",
            "FO / SO Pack / CI upload করুন, match দেখুন, order detail খুলুন।",
            "FO / SO Pack / CI upload செய்து, matches பார்த்து, order detail திறக்கவும்.",
            "FO / SO Pack / CI upload చేసి, matches చూడండి, order detail తెరవండి.",
            "FO / SO Pack / CI upload ಮಾಡಿ, matches ನೋಡಿ, order detail ತೆರೆಯಿರಿ.",
            "FO / SO Pack / CI upload ചെയ്ത്, matches നോക്കി, order detail തുറക്കുക.",
        ),
        SevenStringLists(
            listOf(
                "Three tabs: Distributor filled orders (FO), Sales Orders, Commercial Invoices (CI).",
                "FO tab: tap Upload FO → pick Excel → confirm distributor, qty column, season → Save.",
                "Sales Orders tab: Upload SO Pack to analyze & auto-match with FO; tap a row for detail.",
                "CI tab: Upload CI Excel; rows group by distributor — tap to drill into invoices.",
                "Use refresh icons on each tab after new uploads from desktop or email.",
                "Long-press or select mode to delete wrong uploads (confirm in dialog).",
                "Tap any order row to open tracking / match detail and preview linked documents.",
            ),
            listOf(
                "Teen tabs: FO (filled orders), Sales Orders, Commercial Invoices (CI).",
                "FO tab: Upload FO → Excel choose → distributor, qty column, season confirm → Save.",
                "Sales Orders: SO Pack upload → analyze & FO se auto-match; row tap = detail.",
                "CI tab: CI Excel upload; distributor ke hisaab se group — tap karke invoices dekho.",
                "Har tab pe refresh icon — naya upload ke baad data lao.",
                "Galat upload delete: long-press / select mode → dialog me confirm.",
                "Order row tap → tracking / match detail aur linked documents.",
            ),
            listOf(
                "তিনটি tab: FO, Sales Orders, Commercial Invoices (CI).",
                "FO tab: Upload FO → Excel → distributor, qty column, season → Save.",
                "Sales Orders: SO Pack upload → analyze & FO match; row tap = detail.",
                "CI tab: CI Excel upload; distributor অনুযায়ী group — tap করে invoices.",
                "প্রতিটি tab-এ refresh — নতুন upload-এর পর data আনুন।",
                "ভুল upload মুছুন: long-press / select → confirm dialog.",
                "Order row tap → tracking / match detail ও documents.",
            ),
            listOf(
                "மூன்று tabs: FO, Sales Orders, Commercial Invoices (CI).",
                "FO tab: Upload FO → Excel → distributor, qty column, season → Save.",
                "Sales Orders: SO Pack upload → analyze & FO match; row tap = detail.",
                "CI tab: CI Excel upload; distributor group — tap → invoices.",
                "ஒவ்வொரு tab-லும் refresh — புதிய upload-க்குப் பிறகு data.",
                "தவறான upload நீக்க: long-press / select → confirm.",
                "Order row tap → tracking / match detail & documents.",
            ),
            listOf(
                "మూడు tabs: FO, Sales Orders, Commercial Invoices (CI).",
                "FO tab: Upload FO → Excel → distributor, qty column, season → Save.",
                "Sales Orders: SO Pack upload → analyze & FO match; row tap = detail.",
                "CI tab: CI Excel upload; distributor group — tap → invoices.",
                "ప్రతి tabలో refresh — కొత్త upload తర్వాత data.",
                "తప్పు upload delete: long-press / select → confirm.",
                "Order row tap → tracking / match detail & documents.",
            ),
            listOf(
                "ಮೂರು tabs: FO, Sales Orders, Commercial Invoices (CI).",
                "FO tab: Upload FO → Excel → distributor, qty column, season → Save.",
                "Sales Orders: SO Pack upload → analyze & FO match; row tap = detail.",
                "CI tab: CI Excel upload; distributor group — tap → invoices.",
                "ಪ್ರತಿ tabನಲ್ಲಿ refresh — ಹೊಸ upload ನಂತರ data.",
                "ತಪ್ಪು upload delete: long-press / select → confirm.",
                "Order row tap → tracking / match detail & documents.",
            ),
            listOf(
                "മൂന്ന് tabs: FO, Sales Orders, Commercial Invoices (CI).",
                "FO tab: Upload FO → Excel → distributor, qty column, season → Save.",
                "Sales Orders: SO Pack upload → analyze & FO match; row tap = detail.",
                "CI tab: CI Excel upload; distributor group — tap → invoices.",
                "ഓരോ tab-ILum refresh — പുതിയ upload ശേഷം data.",
                "തെറ്റായ upload delete: long-press / select → confirm.",
                "Order row tap → tracking / match detail & documents.",
            ),
        ),
        SevenStringLists(
            listOf("Large Excel uploads can take a minute — wait for the success snackbar."),
            listOf("Bade Excel upload me time lag sakta hai — success snackbar ka wait karo."),
            listOf("বড় Excel upload-এ সময় লাগতে পারে — success snackbar অপেক্ষা করুন।"),
            listOf("பெரிய Excel upload-க்கு நேரம் ஆகலாம் — success snackbar காத்திருங்கள்."),
            listOf("పెద్ద Excel uploadకు సమయం పడవచ్చు — success snackbar కోసం వేచి ఉండండి."),
            listOf("ದೊಡ್ಡ Excel uploadಗೆ ಸಮಯ ಬೇಕಾಗಬಹುದು — success snackbarಗಾಗಿ ಕಾಯಿರಿ."),
            listOf("വലിയ Excel upload-ന് സമയം എടുത്തേക്കാം — success snackbar കാത്തിരിക്കുക."),
        ),
        HindiHelp.orderDesk,
    )

    /**
     * Same argument layout as orderDesk. Each language has seven steps, and null is passed for the
     * notes slot. The steps tell users that a save counts only after the server confirms it, and
     * that a draft may be restored when they come back to the same date. Keep that wording in step
     * with how the screen actually behaves on save and on return. A change to only some locales
     * would leave the languages giving different instructions.
     */
    val marketVisit = sevenLocaleHelp(
        SevenStrings(
            "How to use Market Visit", "Market Visit kaise use karein",
            "Market Visit কীভাবে ব্যবহার করবেন", "Market Visit-ஐ எப்படி பயன்படுத்துவது",
            "Market Visit ఎలా ఉపయోగించాలి", "Market Visit ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Market Visit എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Log daily market visits (DSR) — retailer calls, stock, competitors, and issues.",
            "Roz market visit (DSR) log karo — retailer, stock, competitor, issues.",
            "দৈনিক market visit (DSR) লগ করুন — retailer, stock, competitor, issues.",
            "தினசரி market visit (DSR) பதிவு — retailer, stock, competitor, issues.",
            "రోజువారీ market visit (DSR) log — retailer, stock, competitor, issues.",
            "ದೈನಂದಿನ market visit (DSR) log — retailer, stock, competitor, issues.",
            "ദൈനംദിന market visit (DSR) log — retailer, stock, competitor, issues.",
        ),
        SevenStringLists(
            listOf(
                "Pick visit date at top — today or past open dates show saved visits.",
                "Tap + or Add visit to open the DSR form for that date.",
                "Select retailer/distributor, location, brands seen, stock level, and visit outcome.",
                "Add competitor brands, low-stock reasons, or issues from dropdowns where shown.",
                "Save — success only after server confirms (do not assume saved offline).",
                "Export: use download icon to get Excel for the selected date/range.",
                "Drafts: if you leave mid-form, draft may restore when you return to the same date.",
            ),
            listOf(
                "Upar visit date choose karo — aaj ya past open dates pe saved visits dikhte hain.",
                "+ / Add visit dabao → us date ka DSR form khulega.",
                "Retailer/distributor, location, brands, stock level, outcome bharo.",
                "Competitor brands, low-stock reasons, issues — dropdown se add karo.",
                "Save — server confirm ke baad hi success (offline assume mat karo).",
                "Export: download icon se Excel nikalo selected date/range ke liye.",
                "Draft: form beech me chhodo to wapas aane pe restore ho sakta hai.",
            ),
            listOf(
                "উপরে visit date বেছে নিন — আজ বা past open dates-এ saved visits।",
                "+ / Add visit → সেই date-এর DSR form।",
                "Retailer/distributor, location, brands, stock level, outcome পূরণ করুন।",
                "Competitor brands, low-stock reasons, issues — dropdown থেকে যোগ করুন।",
                "Save — server confirm-এর পরেই success।",
                "Export: download icon → Excel selected date/range-এর জন্য।",
                "Draft: form মাঝখানে ছেড়ে দিলে ফিরে এলে restore হতে পারে।",
            ),
            listOf(
                "மேலே visit date தேர்வு — இன்று அல்லது past open dates-ல் saved visits.",
                "+ / Add visit → அந்த date DSR form.",
                "Retailer/distributor, location, brands, stock level, outcome நிரப்புங்கள்.",
                "Competitor brands, low-stock reasons, issues — dropdown-ல் சேர்க்கவும்.",
                "Save — server confirm-க்குப் பிறகே success.",
                "Export: download icon → Excel selected date/range.",
                "Draft: form நடுவில் விட்டால் திரும்ப வந்தால் restore ஆகலாம்.",
            ),
            listOf(
                "పై visit date ఎంచుకోండి — ఈరోజు లేదా past open datesలో saved visits.",
                "+ / Add visit → ఆ date DSR form.",
                "Retailer/distributor, location, brands, stock level, outcome నింపండి.",
                "Competitor brands, low-stock reasons, issues — dropdown నుండి జోడించండి.",
                "Save — server confirm తర్వాతే success.",
                "Export: download icon → Excel selected date/range.",
                "Draft: form మధ్యలో వదిలితే తిరిగి వచ్చినప్పుడు restore అవ్వచ్చు.",
            ),
            listOf(
                "ಮೇಲೆ visit date ಆಯ್ಕೆ — ಇಂದು ಅಥವಾ past open datesನಲ್ಲಿ saved visits.",
                "+ / Add visit → ಆ date DSR form.",
                "Retailer/distributor, location, brands, stock level, outcome ತುಂಬಿ.",
                "Competitor brands, low-stock reasons, issues — dropdownನಿಂದ ಸೇರಿಸಿ.",
                "Save — server confirm ನಂತರ success.",
                "Export: download icon → Excel selected date/range.",
                "Draft: form ನಡುವೆ ಬಿಟ್ಟರೆ ಹಿಂದಿರುಗಿದಾಗ restore ಆಗಬಹುದು.",
            ),
            listOf(
                "മുകളിൽ visit date തിരഞ്ഞെടുക്കുക — ഇന്ന് അല്ലെങ്കിൽ past open dates-ൽ saved visits.",
                "+ / Add visit → ആ date DSR form.",
                "Retailer/distributor, location, brands, stock level, outcome നിറയ്ക്കുക.",
                "Competitor brands, low-stock reasons, issues — dropdown-ൽ നിന്ന് ചേർക്കുക.",
                "Save — server confirm ശേഷം success.",
                "Export: download icon → Excel selected date/range.",
                "Draft: form നടുക്ക് വിട്ടാൽ തിരിച്ചുവന്നാൽ restore ആകാം.",
            ),
        ),
        null,
        HindiHelp.marketVisit,
    )

    /**
     * Same layout, with five steps per language and null for the notes slot. The first step in
     * every locale tells users that typing two or more characters switches to global search. If
     * the search screen's character threshold changes, that number has to change in all seven
     * lists. Otherwise the help will state the wrong threshold. The upload step points to an
     * up-arrow icon in the top bar, so it depends on that icon staying where it is.
     */
    val articles = sevenLocaleHelp(
        SevenStrings(
            "How to use Article Master", "Article Master kaise use karein",
            "Article Master কীভাবে ব্যবহার করবেন", "Article Master-ஐ எப்படி பயன்படுத்துவது",
            "Article Master ఎలా ఉపయోగించాలి", "Article Master ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Article Master എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Search and browse your product catalog — prices, seasons, and history.",
            "Product catalog search karo — price, season, history.",
            "Product catalog খুঁজুন — price, season, history.",
            "Product catalog தேடுங்கள் — price, season, history.",
            "Product catalog వెతకండి — price, season, history.",
            "Product catalog ಹುಡುಕಿ — price, season, history.",
            "Product catalog തിരയുക — price, season, history.",
        ),
        SevenStringLists(
            listOf(
                "Scroll the list or type in search (2+ characters uses global search).",
                "Tap an article row to open detail — MRP, categories, price history.",
                "Top bar ↑ upload: bulk Excel upload for Article Master.",
                "After upload, wait for server processing — refresh if list looks old.",
                "Use article detail to check season-wise pricing before quoting to retailers.",
            ),
            listOf(
                "List scroll karo ya search me type karo (2+ chars = global search).",
                "Article row tap → detail — MRP, categories, price history.",
                "Top bar ↑ upload: Article Master bulk Excel upload.",
                "Upload ke baad server processing wait karo — purana lage to refresh.",
                "Retailer ko quote se pehle season-wise price detail me dekho.",
            ),
            listOf(
                "List scroll বা search-এ type (2+ chars = global search).",
                "Article row tap → detail — MRP, categories, price history.",
                "Top bar ↑ upload: Article Master bulk Excel.",
                "Upload-এর পর server processing অপেক্ষা — পুরনো লাগলে refresh.",
                "Retailer quote-এর আগে season-wise price detail দেখুন.",
            ),
            listOf(
                "List scroll அல்லது search type (2+ chars = global search).",
                "Article row tap → detail — MRP, categories, price history.",
                "Top bar ↑ upload: Article Master bulk Excel.",
                "Upload-க்குப் பிறகு server processing — பழையதாகத் தோன்றினால் refresh.",
                "Retailer quote-க்கு முன் season-wise price detail பாருங்கள்.",
            ),
            listOf(
                "List scroll లేదా search type (2+ chars = global search).",
                "Article row tap → detail — MRP, categories, price history.",
                "Top bar ↑ upload: Article Master bulk Excel.",
                "Upload తర్వాత server processing — పాతదిగా అనిపిస్తే refresh.",
                "Retailer quote ముందు season-wise price detail చూడండి.",
            ),
            listOf(
                "List scroll ಅಥವಾ search type (2+ chars = global search).",
                "Article row tap → detail — MRP, categories, price history.",
                "Top bar ↑ upload: Article Master bulk Excel.",
                "Upload ನಂತರ server processing — ಹಳೆಯದಾಗಿ ಕಾಣಿಸಿದರೆ refresh.",
                "Retailer quote ಮೊದಲು season-wise price detail ನೋಡಿ.",
            ),
            listOf(
                "List scroll അല്ലെങ്കിൽ search type (2+ chars = global search).",
                "Article row tap → detail — MRP, categories, price history.",
                "Top bar ↑ upload: Article Master bulk Excel.",
                "Upload ശേഷം server processing — പഴയതായി തോന്നിയാൽ refresh.",
                "Retailer quote-ന് മുമ്പ് season-wise price detail നോക്കുക.",
            ),
        ),
        null,
        HindiHelp.articles,
    )

    /**
     * Same layout, with seven steps per language and null for the notes slot. Amounts in the steps
     * are marked with the rupee sign in every locale. The steps describe one card per financial
     * year, distributor rows that expand on tap, "Others" lines for targets that are not tied to a
     * distributor, and creating a new year with +. Rows are saved one at a time, and users are
     * told to wait for server success before closing the form. Check each of these against the
     * screen before changing any one locale.
     */
    val target = sevenLocaleHelp(
        SevenStrings(
            "How to use Target vs Achievement", "Target vs Achievement kaise use karein",
            "Target vs Achievement কীভাবে ব্যবহার করবেন", "Target vs Achievement-ஐ எப்படி பயன்படுத்துவது",
            "Target vs Achievement ఎలా ఉపయోగించాలి", "Target vs Achievement ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Target vs Achievement എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Set FY targets and record distributor-wise achievement by season.",
            "FY target set karo aur distributor-wise achievement season ke hisaab se likho.",
            "FY target সেট করুন ও distributor-wise achievement season অনুযায়ী লিখুন।",
            "FY target set செய்து distributor-wise achievement season படி பதிவு செய்யுங்கள்.",
            "FY target set చేసి distributor-wise achievement season ప్రకారం రాయండి.",
            "FY target set ಮಾಡಿ distributor-wise achievement season ಪ್ರಕಾರ ದಾಖಲಿಸಿ.",
            "FY target set ചെയ്ത് distributor-wise achievement season അനുസരിച്ച് രേഖപ്പെടുത്തുക.",
        ),
        SevenStringLists(
            listOf(
                "Each card is a financial year — tap to expand distributor rows.",
                "Add or edit distributor target (₹) and achievement (₹) for that year.",
                "Optional nickname helps spot distributors quickly in long lists.",
                "Others lines: add non-distributor target lines if your plan uses them.",
                "Create new FY year from + when a new season cycle starts.",
                "Save each row — wait for server success before closing the form.",
                "Pull to refresh or use refresh if numbers look stale after desktop edits.",
            ),
            listOf(
                "Har card ek financial year — tap karke distributor rows expand karo.",
                "Us year ke liye distributor target (₹) aur achievement (₹) add/edit karo.",
                "Nickname optional — lambi list me distributor pehchanne ke liye.",
                "Others lines: agar plan me ho to non-distributor lines add karo.",
                "Naya season cycle: + se naya FY year banao.",
                "Har row Save — server success ke baad hi form band karo.",
                "Desktop edit ke baad stale lage to refresh karo.",
            ),
            listOf(
                "প্রতিটি card একটি financial year — tap করে distributor rows expand.",
                "সেই year-এ distributor target (₹) ও achievement (₹) add/edit.",
                "Nickname optional — দীর্ঘ list-এ দ্রুত চেনার জন্য.",
                "Others lines: প্রয়োজন হলে non-distributor lines যোগ করুন.",
                "নতুন season: + দিয়ে নতুন FY year.",
                "প্রতিটি row Save — server success-এর পর form বন্ধ করুন.",
                "Desktop edit-এর পর stale লাগলে refresh.",
            ),
            listOf(
                "ஒவ்வொரு card ஒரு financial year — tap → distributor rows expand.",
                "அந்த year-க்கு distributor target (₹) & achievement (₹) add/edit.",
                "Nickname optional — நீண்ட list-ல் விரைவாக அடையாளம்.",
                "Others lines: தேவையெனில் non-distributor lines சேர்க்கவும்.",
                "புதிய season: + மூலம் புதிய FY year.",
                "ஒவ்வொரு row Save — server success-க்குப் பிறகு form close.",
                "Desktop edit-க்குப் பிறகு stale ஆனால் refresh.",
            ),
            listOf(
                "ప్రతి card ఒక financial year — tap → distributor rows expand.",
                "ఆ yearకు distributor target (₹) & achievement (₹) add/edit.",
                "Nickname optional — పొడవైన listలో త్వరగా గుర్తించడానికి.",
                "Others lines: అవసరమైతే non-distributor lines జోడించండి.",
                "కొత్త season: + తో కొత్త FY year.",
                "ప్రతి row Save — server success తర్వాత form close.",
                "Desktop edit తర్వాత stale అయితే refresh.",
            ),
            listOf(
                "ಪ್ರತಿ card ಒಂದು financial year — tap → distributor rows expand.",
                "ಆ yearಗೆ distributor target (₹) & achievement (₹) add/edit.",
                "Nickname optional — ಉದ್ದ listನಲ್ಲಿ ಬೇಗ ಗುರುತಿಸಲು.",
                "Others lines: ಬೇಕಾದರೆ non-distributor lines ಸೇರಿಸಿ.",
                "ಹೊಸ season: + ನಿಂದ ಹೊಸ FY year.",
                "ಪ್ರತಿ row Save — server success ನಂತರ form close.",
                "Desktop edit ನಂತರ stale ಆದರೆ refresh.",
            ),
            listOf(
                "ഓരോ card ഒരു financial year — tap → distributor rows expand.",
                "ആ year-ന് distributor target (₹) & achievement (₹) add/edit.",
                "Nickname optional — നീണ്ട list-ിൽ വേഗം തിരിച്ചറിയാൻ.",
                "Others lines: ആവശ്യമെങ്കിൽ non-distributor lines ചേർക്കുക.",
                "പുതിയ season: + വഴി പുതിയ FY year.",
                "ഓരോ row Save — server success ശേഷം form close.",
                "Desktop edit ശേഷം stale ആണെങ്കിൽ refresh.",
            ),
        ),
        null,
        HindiHelp.target,
    )

    /**
     * Same layout, with six steps per language and null for the notes slot. The English title
     * spells out "Permanent Journey Plan", while the romanized Hindi title uses only "PJP". The
     * other locales use both forms. The steps refer to the ◀ ▶ month controls, editing from a day
     * cell, Excel import from the top bar, and a link from the My Day home card. Any change to
     * those entry points needs the matching edit in all seven lists.
     */
    val pjp = sevenLocaleHelp(
        SevenStrings(
            "How to use Permanent Journey Plan", "PJP kaise use karein",
            "Permanent Journey Plan (PJP) কীভাবে ব্যবহার করবেন", "Permanent Journey Plan (PJP)-ஐ எப்படி பயன்படுத்துவது",
            "Permanent Journey Plan (PJP) ఎలా ఉపయోగించాలి", "Permanent Journey Plan (PJP) ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Permanent Journey Plan (PJP) എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Monthly visit plan — which parties to call on which day.",
            "Mahine ka visit plan — kaunse din kaunsi party visit.",
            "মাসিক visit plan — কোন দিন কোন party visit.",
            "மாதாந்திர visit plan — எந்த நாளில் எந்த party.",
            "నెలవారీ visit plan — ఏ రోజు ఏ party.",
            "ಮಾಸಿಕ visit plan — ಯಾವ ದಿನ ಯಾವ party.",
            "മാസിക visit plan — ഏത് ദിവസം ഏത് party.",
        ),
        SevenStringLists(
            listOf(
                "Use ◀ ▶ to move between months — plan loads for the visible month.",
                "Each day cell shows planned visits — tap a day to see or edit entries.",
                "Add visit: pick party type (distributor/retailer), party name, and purpose.",
                "Import Excel from top bar if your team shares a standard PJP template.",
                "Completed visits from Market Visit may reflect here — keep PJP updated weekly.",
                "From My Day home card you can jump here for the current week overview.",
            ),
            listOf(
                "◀ ▶ se month badlo — visible month ka plan load hota hai.",
                "Har din ki cell me planned visits — day tap karke entries dekho/edit karo.",
                "Visit add: party type (distributor/retailer), naam, purpose choose karo.",
                "Top bar se Excel import — agar team standard PJP template share kare.",
                "Market Visit se complete visits yahan reflect ho sakti hain — weekly update rakho.",
                "My Day home card se current week overview ke liye yahan aa sakte ho.",
            ),
            listOf(
                "◀ ▶ দিয়ে month বদলান — visible month-এর plan load।",
                "প্রতিদিনের cell-এ planned visits — day tap → entries দেখুন/edit।",
                "Visit add: party type, নাম, purpose বেছে নিন।",
                "Top bar থেকে Excel import — standard PJP template থাকলে।",
                "Market Visit complete visits এখানে reflect হতে পারে — সাপ্তাহিক update।",
                "My Day home card থেকে current week overview-এ আসতে পারেন।",
            ),
            listOf(
                "◀ ▶ மூலம் month மாற்றுங்கள் — visible month plan load.",
                "ஒவ்வொரு day cell-ல் planned visits — day tap → entries view/edit.",
                "Visit add: party type, பெயர், purpose தேர்வு.",
                "Top bar Excel import — standard PJP template இருந்தால்.",
                "Market Visit complete visits இங்கே reflect ஆகலாம் — வாராந்திர update.",
                "My Day home card-லிருந்து current week overview-க்கு வரலாம்.",
            ),
            listOf(
                "◀ ▶ తో month మార్చండి — visible month plan load.",
                "ప్రతి day cellలో planned visits — day tap → entries view/edit.",
                "Visit add: party type, పేరు, purpose ఎంచుకోండి.",
                "Top bar Excel import — standard PJP template ఉంటే.",
                "Market Visit complete visits ఇక్కడ reflect అవ్వచ్చు — weekly update.",
                "My Day home card నుండి current week overviewకు రావచ్చు.",
            ),
            listOf(
                "◀ ▶ ನಿಂದ month ಬದಲಾಯಿಸಿ — visible month plan load.",
                "ಪ್ರತಿ day cellನಲ್ಲಿ planned visits — day tap → entries view/edit.",
                "Visit add: party type, ಹೆಸರು, purpose ಆಯ್ಕೆ.",
                "Top bar Excel import — standard PJP template ಇದ್ದರೆ.",
                "Market Visit complete visits ಇಲ್ಲಿ reflect ಆಗಬಹುದು — weekly update.",
                "My Day home cardನಿಂದ current week overviewಗೆ ಬರಬಹುದು.",
            ),
            listOf(
                "◀ ▶ ഉപയോഗിച്ച് month മാറ്റുക — visible month plan load.",
                "ഓരോ day cell-ILum planned visits — day tap → entries view/edit.",
                "Visit add: party type, പേര്, purpose തിരഞ്ഞെടുക്കുക.",
                "Top bar Excel import — standard PJP template ഉണ്ടെങ്കിൽ.",
                "Market Visit complete visits ഇവിടെ reflect ചെയ്യാം — weekly update.",
                "My Day home card-IL നിന്ന് current week overview-IL എത്താം.",
            ),
        ),
        null,
        HindiHelp.pjp,
    )

    /**
     * Same layout, with seven steps per language. The notes slot holds a one-item list saying Call
     * List is kept separate from Party Master. This is one of only two screens here that fill that
     * slot. The status names in the steps (Called, Follow up, Deal done) are left in English in
     * every locale. They should match the status labels the screen shows. The steps also say notes
     * are saved to the server when the status changes, and that export writes the batch Excel to
     * Downloads.
     */
    val callList = sevenLocaleHelp(
        SevenStrings(
            "How to use Call List", "Call List kaise use karein",
            "Call List কীভাবে ব্যবহার করবেন", "Call List-ஐ எப்படி பயன்படுத்துவது",
            "Call List ఎలా ఉపయోగించాలి", "Call List ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Call List എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "CFO / MBO outreach lists — upload Excel, call, and track status per row.",
            "CFO / MBO outreach — Excel upload, call karo, har row ka status track karo.",
            "CFO / MBO outreach — Excel upload, call করুন, প্রতি row-এর status track।",
            "CFO / MBO outreach — Excel upload, call செய்து, row-wise status track.",
            "CFO / MBO outreach — Excel upload, call చేసి, row status track.",
            "CFO / MBO outreach — Excel upload, call ಮಾಡಿ, row status track.",
            "CFO / MBO outreach — Excel upload, call ചെയ്ത്, row status track.",
        ),
        SevenStringLists(
            listOf(
                "Home shows batches — tap a batch to open its call rows.",
                "Upload new list: + or Upload → pick Excel → confirm column mapping if asked.",
                "Each row: tap phone icon to dial; update status (Called, Follow up, Deal done, etc.).",
                "Add notes on difficult calls — saved to server on status change.",
                "Filter chips narrow rows by status when list is long.",
                "Export / download icon saves current batch Excel to Downloads.",
                "Back arrow returns to batch list without losing saved row updates.",
            ),
            listOf(
                "Home pe batches — batch tap karke call rows kholo.",
                "Nayi list: + / Upload → Excel → column mapping confirm (agar pooche).",
                "Har row: phone icon se dial; status update (Called, Follow up, Deal done…).",
                "Mushkil calls pe notes add karo — status change pe server pe save.",
                "Filter chips se lambi list ko status se narrow karo.",
                "Export / download icon se batch Excel Downloads me save.",
                "Back arrow se batch list — saved updates safe rehte hain.",
            ),
            listOf(
                "Home-এ batches — batch tap → call rows।",
                "নতুন list: + / Upload → Excel → column mapping confirm।",
                "প্রতি row: phone icon dial; status update (Called, Follow up…).",
                "কঠিন call-এ notes — status change-এ server save।",
                "Filter chips দীর্ঘ list status দিয়ে narrow।",
                "Export / download → batch Excel Downloads-এ।",
                "Back arrow → batch list — saved updates safe।",
            ),
            listOf(
                "Home-ல் batches — batch tap → call rows.",
                "புதிய list: + / Upload → Excel → column mapping confirm.",
                "ஒவ்வொரு row: phone icon dial; status update (Called, Follow up…).",
                "கடினமான call-ல் notes — status change-ல் server save.",
                "Filter chips நீண்ட list-ஐ status-ஆல் narrow.",
                "Export / download → batch Excel Downloads.",
                "Back arrow → batch list — saved updates safe.",
            ),
            listOf(
                "Homeలో batches — batch tap → call rows.",
                "కొత్త list: + / Upload → Excel → column mapping confirm.",
                "ప్రతి row: phone icon dial; status update (Called, Follow up…).",
                "కష్టమైన callలో notes — status changeపై server save.",
                "Filter chips పొడవైన listను statusతో narrow.",
                "Export / download → batch Excel Downloads.",
                "Back arrow → batch list — saved updates safe.",
            ),
            listOf(
                "Homeನಲ್ಲಿ batches — batch tap → call rows.",
                "ಹೊಸ list: + / Upload → Excel → column mapping confirm.",
                "ಪ್ರತಿ row: phone icon dial; status update (Called, Follow up…).",
                "ಕಷ್ಟದ callನಲ್ಲಿ notes — status changeನಲ್ಲಿ server save.",
                "Filter chips ಉದ್ದ list statusನಿಂದ narrow.",
                "Export / download → batch Excel Downloads.",
                "Back arrow → batch list — saved updates safe.",
            ),
            listOf(
                "Home-IL batches — batch tap → call rows.",
                "പുതിയ list: + / Upload → Excel → column mapping confirm.",
                "ഓരോ row: phone icon dial; status update (Called, Follow up…).",
                "കഠിനമായ call-ൽ notes — status change-ൽ server save.",
                "Filter chips നീണ്ട list status കൊണ്ട് narrow.",
                "Export / download → batch Excel Downloads.",
                "Back arrow → batch list — saved updates safe.",
            ),
        ),
        SevenStringLists(
            listOf("Call List is separate from Party Master — optional distributor link may come later."),
            listOf("Call List Party Master se alag hai — baad me distributor link ho sakta hai."),
            listOf("Call List Party Master থেকে আলাদা — পরে distributor link আসতে পারে।"),
            listOf("Call List Party Master-லிருந்து தனி — பின்னர் distributor link வரலாம்."),
            listOf("Call List Party Master నుండి వేరు — తర్వాత distributor link రావచ్చు."),
            listOf("Call List Party Masterಗಿಂತ ಪ್ರತ್ಯೇಕ — ನಂತರ distributor link ಬರಬಹುದು."),
            listOf("Call List Party Master-ൽ നിന്ന് വേറെ — പിന്നീട് distributor link വരാം."),
        ),
        HindiHelp.callList,
    )

    /**
     * Same layout, with six steps per language and null for the notes slot. The English and
     * romanized Hindi summaries are translated, but the other five locales share almost the same
     * English wording. The middle steps list four modules in order: Payment Status, Statement of
     * Account, Secondary Sale, Grievances. The properties payments, soa and secondarySale below
     * hold the detailed help for three of them. If a module is added to or removed from the hub,
     * update this list along with those properties.
     */
    val distributorZoneHub = sevenLocaleHelp(
        SevenStrings(
            "How to use Distributor Zone", "Distributor Zone kaise use karein",
            "Distributor Zone কীভাবে ব্যবহার করবেন", "Distributor Zone-ஐ எப்படி பயன்படுத்துவது",
            "Distributor Zone ఎలా ఉపయోగించాలి", "Distributor Zone ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Distributor Zone എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Hub for distributor payments, SOA, secondary sales, and grievances.",
            "Distributor payments, SOA, secondary sale aur grievances ka hub.",
            "Distributor payments, SOA, secondary sale ও grievances-এর hub.",
            "Distributor payments, SOA, secondary sale & grievances hub.",
            "Distributor payments, SOA, secondary sale & grievances hub.",
            "Distributor payments, SOA, secondary sale & grievances hub.",
            "Distributor payments, SOA, secondary sale & grievances hub.",
        ),
        SevenStringLists(
            listOf(
                "Open from side drawer → Distributor Zone.",
                "Payment Status: season/category deposits vs SO totals.",
                "Statement of Account: upload party GL Excel → full statement.",
                "Secondary Sale: monthly secondary sales amount per distributor.",
                "Grievances: log and resolve distributor complaints.",
                "Tap a row to enter that module — back arrow returns to this hub.",
            ),
            listOf(
                "Side drawer → Distributor Zone kholo.",
                "Payment Status: season/category deposits vs SO totals.",
                "Statement of Account: party GL Excel upload → full statement.",
                "Secondary Sale: har distributor ka monthly secondary sale amount.",
                "Grievances: distributor complaint log aur resolve.",
                "Module kholo — back arrow se hub pe wapas.",
            ),
            listOf(
                "Side drawer → Distributor Zone খুলুন।",
                "Payment Status: season/category deposits vs SO totals.",
                "Statement of Account: party GL Excel upload → full statement.",
                "Secondary Sale: distributor প্রতি monthly secondary sale.",
                "Grievances: complaint log ও resolve.",
                "Module tap — back arrow hub-এ ফিরুন।",
            ),
            listOf(
                "Side drawer → Distributor Zone திறக்கவும்.",
                "Payment Status: season/category deposits vs SO totals.",
                "Statement of Account: party GL Excel upload → full statement.",
                "Secondary Sale: distributor தீர்வு monthly secondary sale.",
                "Grievances: complaint log & resolve.",
                "Module tap — back arrow hub-க்கு.",
            ),
            listOf(
                "Side drawer → Distributor Zone తెరవండి.",
                "Payment Status: season/category deposits vs SO totals.",
                "Statement of Account: party GL Excel upload → full statement.",
                "Secondary Sale: distributor monthly secondary sale.",
                "Grievances: complaint log & resolve.",
                "Module tap — back arrow hubకు.",
            ),
            listOf(
                "Side drawer → Distributor Zone ತೆರೆಯಿರಿ.",
                "Payment Status: season/category deposits vs SO totals.",
                "Statement of Account: party GL Excel upload → full statement.",
                "Secondary Sale: distributor monthly secondary sale.",
                "Grievances: complaint log & resolve.",
                "Module tap — back arrow hubಗೆ.",
            ),
            listOf(
                "Side drawer → Distributor Zone തുറക്കുക.",
                "Payment Status: season/category deposits vs SO totals.",
                "Statement of Account: party GL Excel upload → full statement.",
                "Secondary Sale: distributor monthly secondary sale.",
                "Grievances: complaint log & resolve.",
                "Module tap — back arrow hub-ilekku.",
            ),
        ),
        null,
        HindiHelp.distributorZoneHub,
    )

    /**
     * Same layout, with six steps per language and null for the notes slot. The steps describe
     * each distributor expanding into season/category blocks that show SO total, deposited amount
     * and balance. A deposit is added with amount, a calendar date and an optional note, and
     * removed through the row menu with a confirm dialog. This matches the Payment Status line in
     * distributorZoneHub, so both should change together.
     */
    val payments = sevenLocaleHelp(
        SevenStrings(
            "How to use Payment Status", "Payment Status kaise use karein",
            "Payment Status কীভাবে ব্যবহার করবেন", "Payment Status-ஐ எப்படி பயன்படுத்துவது",
            "Payment Status ఎలా ఉపయోగించాలి", "Payment Status ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Payment Status എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Track distributor deposits by season and category against their SO totals.",
            "Distributor ke season/category deposits SO total ke against track karo.",
            "Distributor-এর season/category deposits SO total-এর বিপরীতে track করুন।",
            "Distributor season/category deposits SO total-க்கு எதிராக track.",
            "Distributor season/category deposits SO totalకు వ్యతిరేకంగా track.",
            "Distributor season/category deposits SO totalಗೆ ವಿರುದ್ಧ track.",
            "Distributor season/category deposits SO total-ന് എതിരായി track.",
        ),
        SevenStringLists(
            listOf(
                "List shows each distributor — tap to expand season/category blocks.",
                "See SO total, deposited amount, and balance per category.",
                "Add deposit: tap + or Add → amount, payment date (calendar), optional note → Save.",
                "Delete wrong deposit from row menu — confirm in dialog.",
                "Refresh if you added payments from desktop recently.",
                "My Day home may show a summary chip linking here.",
            ),
            listOf(
                "Har distributor list me — tap karke season/category blocks expand karo.",
                "SO total, deposited amount, balance per category dekho.",
                "Deposit add: + / Add → amount, payment date (calendar), note → Save.",
                "Galat deposit row menu se delete — dialog me confirm.",
                "Desktop se payment add kiya ho to refresh karo.",
                "My Day home pe summary chip se yahan aa sakte ho.",
            ),
            listOf(
                "প্রতিটি distributor — tap করে season/category blocks expand.",
                "SO total, deposited amount, balance per category দেখুন.",
                "Deposit add: + / Add → amount, payment date (calendar), note → Save.",
                "ভুল deposit row menu থেকে delete — confirm dialog.",
                "Desktop থেকে payment add করলে refresh.",
                "My Day home summary chip দিয়ে এখানে আসতে পারেন.",
            ),
            listOf(
                "ஒவ்வொரு distributor — tap → season/category blocks expand.",
                "SO total, deposited amount, balance per category பாருங்கள்.",
                "Deposit add: + / Add → amount, payment date (calendar), note → Save.",
                "தவறான deposit row menu-ல் delete — confirm.",
                "Desktop-ல் payment add செய்தால் refresh.",
                "My Day home summary chip மூலம் இங்கே வரலாம்.",
            ),
            listOf(
                "ప్రతి distributor — tap → season/category blocks expand.",
                "SO total, deposited amount, balance per category చూడండి.",
                "Deposit add: + / Add → amount, payment date (calendar), note → Save.",
                "తప్పు deposit row menuలో delete — confirm.",
                "Desktopలో payment add చేస్తే refresh.",
                "My Day home summary chip ద్వారా ఇక్కడకు రావచ్చు.",
            ),
            listOf(
                "ಪ್ರತಿ distributor — tap → season/category blocks expand.",
                "SO total, deposited amount, balance per category ನೋಡಿ.",
                "Deposit add: + / Add → amount, payment date (calendar), note → Save.",
                "ತಪ್ಪು deposit row menuದಿಂದ delete — confirm.",
                "Desktopನಲ್ಲಿ payment add ಮಾಡಿದರೆ refresh.",
                "My Day home summary chip ಮೂಲಕ ಇಲ್ಲಿ ಬರಬಹುದು.",
            ),
            listOf(
                "ഓരോ distributor — tap → season/category blocks expand.",
                "SO total, deposited amount, balance per category നോക്കുക.",
                "Deposit add: + / Add → amount, payment date (calendar), note → Save.",
                "തെറ്റായ deposit row menu-ൽ delete — confirm.",
                "Desktop-ൽ payment add ചെയ്താൽ refresh.",
                "My Day home summary chip വഴി ഇവിടെ എത്താം.",
            ),
        ),
        null,
        HindiHelp.payments,
    )

    /**
     * Same layout, with six steps per language and null for the notes slot. The steps assume a
     * party GL Excel file is parsed on the server while a progress indicator shows. The result
     * shows opening balance, rows and closing balance, and the Excel export goes to the Downloads
     * folder. The last step recommends using the desktop SOA template format. If the accepted file
     * format changes, this text in all seven lists needs updating to match.
     */
    val soa = sevenLocaleHelp(
        SevenStrings(
            "How to use Statement of Account", "Statement of Account kaise use karein",
            "Statement of Account কীভাবে ব্যবহার করবেন", "Statement of Account-ஐ எப்படி பயன்படுத்துவது",
            "Statement of Account ఎలా ఉపయోగించాలి", "Statement of Account ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Statement of Account എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Generate a full party ledger statement from uploaded GL Excel.",
            "Upload kiye GL Excel se poora party ledger statement banao.",
            "Upload করা GL Excel থেকে সম্পূর্ণ party ledger statement তৈরি করুন।",
            "Upload செய்த GL Excel-லிருந்து முழு party ledger statement.",
            "Upload చేసిన GL Excel నుండి పూర్తి party ledger statement.",
            "Upload ಮಾಡಿದ GL Excelನಿಂದ ಪೂರ್ಣ party ledger statement.",
            "Upload ചെയ്ത GL Excel-ൽ നിന്ന് പൂർണ്ണ party ledger statement.",
        ),
        SevenStringLists(
            listOf(
                "Tap Upload or pick file → choose party GL Excel from phone/storage.",
                "Wait for generate — progress shows while server parses the file.",
                "Scroll the statement — opening balance, rows, closing balance.",
                "Download Excel icon saves export to Downloads folder.",
                "Clear / back resets to upload screen for a new party file.",
                "Use same format as desktop Nexora SOA template for best results.",
            ),
            listOf(
                "Upload tap karo → phone/storage se party GL Excel choose karo.",
                "Generate ka wait karo — server parse karte waqt progress dikhega.",
                "Statement scroll karo — opening balance, rows, closing balance.",
                "Download Excel icon → Downloads folder me save.",
                "Clear / back → nayi party file ke liye upload screen.",
                "Desktop Nexora SOA template jaisa format best results ke liye.",
            ),
            listOf(
                "Upload tap → phone/storage থেকে party GL Excel বেছে নিন.",
                "Generate অপেক্ষা — server parse করতে progress দেখাবে.",
                "Statement scroll — opening balance, rows, closing balance.",
                "Download Excel icon → Downloads folder-এ save.",
                "Clear / back → নতুন party file-এর জন্য upload screen.",
                "Desktop Nexora SOA template ফরম্যাট সবচেয়ে ভালো ফল.",
            ),
            listOf(
                "Upload tap → phone/storage-ல் party GL Excel தேர்வு.",
                "Generate காத்திருங்கள் — server parse progress காட்டும்.",
                "Statement scroll — opening balance, rows, closing balance.",
                "Download Excel icon → Downloads folder save.",
                "Clear / back → புதிய party file upload screen.",
                "Desktop Nexora SOA template format — best results.",
            ),
            listOf(
                "Upload tap → phone/storage నుండి party GL Excel emchukondi.",
                "Generate వేచి ఉండండి — server parse progress చూపిస్తుంది.",
                "Statement scroll — opening balance, rows, closing balance.",
                "Download Excel icon → Downloads folder save.",
                "Clear / back → కొత్త party file upload screen.",
                "Desktop Nexora SOA template format — best results.",
            ),
            listOf(
                "Upload tap → phone/storage ನಿಂದ party GL Excel ಆಯ್ಕೆ.",
                "Generate ಕಾಯಿರಿ — server parse progress ತೋರಿಸುತ್ತದೆ.",
                "Statement scroll — opening balance, rows, closing balance.",
                "Download Excel icon → Downloads folder save.",
                "Clear / back → ಹೊಸ party file upload screen.",
                "Desktop Nexora SOA template format ಉತ್ತಮ ಫಲಿತಾಂಶ.",
            ),
            listOf(
                "Upload tap → phone/storage-ൽ നിന്ന് party GL Excel തിരഞ്ഞെടുക്കുക.",
                "Generate കാത്തിരിക്കുക — server parse progress കാണിക്കും.",
                "Statement scroll — opening balance, rows, closing balance.",
                "Download Excel icon → Downloads folder save.",
                "Clear / back → പുതിയ party file upload screen.",
                "Desktop Nexora SOA template format മികച്ച ഫലം.",
            ),
        ),
        null,
        HindiHelp.soa,
    )

    /**
     * Same layout, with six steps per language and null for the notes slot. The first step says
     * only distributors that have data get a tab, and the second says the Add month chip opens a
     * month not yet on the grid. Both describe how the grid is built, so they must change with it.
     * Amounts are entered in rupees with an optional note, and deletion goes through the cell menu
     * with a confirm step.
     */
    val secondarySale = sevenLocaleHelp(
        SevenStrings(
            "How to use Secondary Sale", "Secondary Sale kaise use karein",
            "Secondary Sale কীভাবে ব্যবহার করবেন", "Secondary Sale-ஐ எப்படி பயன்படுத்துவது",
            "Secondary Sale ఎలా ఉపయోగించాలి", "Secondary Sale ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು", "Secondary Sale എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Record monthly secondary sales value per distributor.",
            "Har distributor ka monthly secondary sale amount yahan likho.",
            "প্রতি distributor-এর monthly secondary sale amount এখানে লিখুন।",
            "Distributor ஒன்றுக்கொன்ற monthly secondary sale amount பதிவு.",
            "ప్రతి distributor monthly secondary sale amount ఇక్కడ రాయండి.",
            "ಪ್ರತಿ distributor monthly secondary sale amount ಇಲ್ಲಿ ದಾಖಲಿಸಿ.",
            "Ooro distributorinte monthly secondary sale amount ivide record cheyyuka.",
        ),
        SevenStringLists(
            listOf(
                "Distributor tabs at top — only distributors with data get a tab.",
                "Use Add month chip to open a month not yet on the grid.",
                "Tap a month cell → enter amount (₹) and optional note → Save.",
                "Swipe or scroll months horizontally per distributor.",
                "Delete wrong entry from cell menu — confirm before removing.",
                "Refresh after bulk updates from desktop.",
            ),
            listOf(
                "Upar distributor tabs — jinke data hai unke tabs.",
                "Add month chip se woh month kholo jo grid me nahi hai.",
                "Month cell tap → amount (₹) aur optional note → Save.",
                "Har distributor ke months horizontally scroll karo.",
                "Galat entry cell menu se delete — confirm karo.",
                "Desktop se bulk update ke baad refresh.",
            ),
            listOf(
                "উপরে distributor tabs — যাদের data আছে তাদের tabs.",
                "Add month chip → grid-এ নেই এমন month খুলুন.",
                "Month cell tap → amount (₹) ও optional note → Save.",
                "Distributor প্রতি months horizontally scroll.",
                "ভুল entry cell menu থেকে delete — confirm.",
                "Desktop bulk update-এর পর refresh.",
            ),
            listOf(
                "மேலே distributor tabs — data உள்ளவர்களுக்கு tabs.",
                "Add month chip → grid-ல் இல்லாத month திறக்க.",
                "Month cell tap → amount (₹) & optional note → Save.",
                "Distributor தீர்வு months horizontally scroll.",
                "தவறான entry cell menu delete — confirm.",
                "Desktop bulk update-க்குப் பிறகு refresh.",
            ),
            listOf(
                "పై distributor tabs — data ఉన్నవారికి tabs.",
                "Add month chip → gridలో లేని month తెరవండి.",
                "Month cell tap → amount (₹) & optional note → Save.",
                "Distributor ప్రకారం months horizontally scroll.",
                "తప్పు entry cell menu delete — confirm.",
                "Desktop bulk update తర్వాత refresh.",
            ),
            listOf(
                "ಮೇಲೆ distributor tabs — data ಇರುವವರಿಗೆ tabs.",
                "Add month chip → gridನಲ್ಲಿ ಇಲ್ಲದ month ತೆರೆಯಿರಿ.",
                "Month cell tap → amount (₹) & optional note → Save.",
                "Distributor ಪ್ರಕಾರ months horizontally scroll.",
                "ತಪ್ಪು entry cell menu delete — confirm.",
                "Desktop bulk update ನಂತರ refresh.",
            ),
            listOf(
                "മുകളിൽ distributor tabs — data ഉള്ളവർക്ക് tabs.",
                "Add month chip → grid-ILillaatha month തുറക്കുക.",
                "Month cell tap → amount (₹) & optional note → Save.",
                "Distributor prakaram months horizontally scroll.",
                "തെറ്റായ entry cell menu delete — confirm.",
                "Desktop bulk update ശേഷം refresh.",
            ),
        ),
        null,
        HindiHelp.secondarySale,
    )
}
