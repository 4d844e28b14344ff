package com.talterel.nexora20.ui.screens

/**
 * Help content for the Settings screens plus a few other screens (Ask Nexora, a Call List batch,
 * the Retailers and Approach tabs of Customers). Each value is built by sevenLocaleHelp from three
 * parts in a fixed order: title, one-line summary and numbered steps. Every part holds seven
 * positional slots in the same locale order: English, Hindi in Latin script, Bengali, Tamil,
 * Telugu, Kannada, Malayalam. Swapping two slots silently shows one language's text under
 * another's selection. A separate Hindi entry from HindiHelp is passed as hindi. All vals are
 * built together the first time the object is touched, so HindiHelp is read at that moment too.
 */
object BdHelpModulesSettings {

    /**
     * The only entry with all seven step lists written out rather than falling back to short
     * English. Its steps list the sections in the same order as the vals that follow (profile,
     * gdrive, customize, notifications, updates, troubleshoot). Keep that order and the section
     * labels in step with those entries and with the labels used in their own titles.
     */
    val settingsHub = sevenLocaleHelp(
        SevenStrings(
            "How to use Settings",
            "Settings kaise use karein",
            "Settings কীভাবে ব্যবহার করবেন",
            "Settings-ஐ எப்படி பயன்படுத்துவது",
            "Settings ఎలా ఉపయోగించాలి",
            "Settings ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "Settings എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Account, cloud, theme, reminders, and app preferences.",
            "Account, cloud, theme, reminders aur app preferences.",
            "Account, cloud, theme, reminders ও app preferences.",
            "Account, cloud, theme, reminders & app preferences.",
            "Account, cloud, theme, reminders & app preferences.",
            "Account, cloud, theme, reminders & app preferences.",
            "Account, cloud, theme, reminders & app preferences.",
        ),
        SevenStringLists(
            listOf(
                "Open from side drawer → Settings (gear at bottom).",
                "My profile — your login name and workspace info.",
                "Google Drive — connect/disconnect cloud storage for uploads.",
                "App customization — theme, help language, boot volume, drawer order.",
                "Notifications & Reminders — To-Do alert permissions on this phone.",
                "Updates — app version info.",
                "Ask Nexora Troubleshoot — review voice-assistant questions logged for support.",
            ),
            listOf(
                "Side drawer → Settings (neeche gear).",
                "My profile — login name aur workspace info.",
                "Google Drive — cloud connect/disconnect uploads ke liye.",
                "App customization — theme, help language, boot volume, drawer order.",
                "Notifications & Reminders — To-Do alerts ki phone permissions.",
                "Updates — app version.",
                "Ask Nexora Troubleshoot — voice assistant ke logged questions support ke liye.",
            ),
            listOf(
                "Side drawer → Settings (নিচে gear).",
                "My profile — login name ও workspace info.",
                "Google Drive — cloud connect/disconnect uploads-এর জন্য.",
                "App customization — theme, help language, boot volume, drawer order.",
                "Notifications & Reminders — To-Do alert permissions.",
                "Updates — app version.",
                "Ask Nexora Troubleshoot — voice assistant logged questions.",
            ),
            listOf(
                "Side drawer → Settings (கீழே gear).",
                "My profile — login name & workspace info.",
                "Google Drive — cloud connect/disconnect.",
                "App customization — theme, help language, boot volume, drawer order.",
                "Notifications & Reminders — To-Do alert permissions.",
                "Updates — app version.",
                "Ask Nexora Troubleshoot — logged voice questions.",
            ),
            listOf(
                "Side drawer → Settings (కింద gear).",
                "My profile — login name & workspace info.",
                "Google Drive — cloud connect/disconnect.",
                "App customization — theme, help language, boot volume, drawer order.",
                "Notifications & Reminders — To-Do alert permissions.",
                "Updates — app version.",
                "Ask Nexora Troubleshoot — logged voice questions.",
            ),
            listOf(
                "Side drawer → Settings (ಕೆಳಗೆ gear).",
                "My profile — login name & workspace info.",
                "Google Drive — cloud connect/disconnect.",
                "App customization — theme, help language, boot volume, drawer order.",
                "Notifications & Reminders — To-Do alert permissions.",
                "Updates — app version.",
                "Ask Nexora Troubleshoot — logged voice questions.",
            ),
            listOf(
                "Side drawer → Settings (താഴെ gear).",
                "My profile — login name & workspace info.",
                "Google Drive — cloud connect/disconnect.",
                "App customization — theme, help language, boot volume, drawer order.",
                "Notifications & Reminders — To-Do alert permissions.",
                "Updates — app version.",
                "Ask Nexora Troubleshoot — logged voice questions.",
            ),
        ),
        hindi = HindiHelp.settingsHub,
    )

    /**
     * The last five step slots (Bengali to Malayalam) reuse enStepsProfile(). Only English and
     * Latin-script Hindi have full-length steps here, so the titles are localized but those steps
     * are not. The fallback has the same five steps in the same order as the English list; keep
     * the counts aligned when a step is added or removed.
     */
    val profile = sevenLocaleHelp(
        SevenStrings(
            "How to use My profile",
            "My profile kaise use karein",
            "My profile কীভাবে ব্যবহার করবেন",
            "My profile-ஐ எப்படி பயன்படுத்துவது",
            "My profile ఎలా ఉపయోగించాలి",
            "My profile ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "My profile എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "See who is logged in — username, role, and workspace.",
            "Kaun login hai — username, role, workspace dekho.",
            "কে login — username, role, workspace দেখুন।",
            "யார் login — username, role, workspace.",
            "ఎవరు login — username, role, workspace.",
            "ಯಾರು login — username, role, workspace.",
            "ആര് login — username, role, workspace.",
        ),
        SevenStringLists(
            listOf(
                "Settings → My profile.",
                "Read username and role — BD shell shows for sales_executive.",
                "Workspace name confirms which company data you sync with.",
                "Theme changes are under App customization, not here.",
                "Sign out from drawer keeps username history on login screen.",
            ),
            listOf(
                "Settings → My profile.",
                "Username aur role padho — sales_executive ke liye BD shell.",
                "Workspace name se pata chalega kaunsi company data sync.",
                "Theme App customization me badlte hain.",
                "Drawer se Sign out — login screen pe username history rehti hai.",
            ),
            enStepsProfile(),
            enStepsProfile(),
            enStepsProfile(),
            enStepsProfile(),
            enStepsProfile(),
        ),
        hindi = HindiHelp.profile,
    )

    /**
     * The steps assume one shared team Google account and a disconnect-then-reconnect flow to
     * switch accounts. If the Drive screen gains multi-account support, the text in every slot and
     * in enStepsGdrive must change together.
     */
    val gdrive = sevenLocaleHelp(
        SevenStrings(
            "How to connect Google Drive",
            "Google Drive kaise connect karein",
            "Google Drive কীভাবে connect করবেন",
            "Google Drive-ஐ எப்படி connect செய்வது",
            "Google Drive ఎలా connect చేయాలి",
            "Google Drive ಅನ್ನು ಹೇಗೆ connect ಮಾಡುವುದು",
            "Google Drive എങ്ങനെ connect ചെയ്യാം",
        ),
        SevenStrings(
            "Link your Google account so Nexora can use Drive for cloud files.",
            "Google account link karo taaki Nexora Drive use kar sake.",
            "Google account link করুন Nexora Drive ব্যবহারের জন্য.",
            "Google account link — Nexora Drive use.",
            "Google account link — Nexora Drive use.",
            "Google account link — Nexora Drive use.",
            "Google account link — Nexora Drive use.",
        ),
        SevenStringLists(
            listOf(
                "Settings → Google Drive.",
                "Tap Connect — browser/Google sign-in opens.",
                "Pick the Google account your team uses for Nexora uploads.",
                "After success, connected email shows on this screen.",
                "Disconnect only if switching accounts — re-connect with the new Gmail.",
            ),
            listOf(
                "Settings → Google Drive.",
                "Connect dabao — Google sign-in khulega.",
                "Wahi Google account choose karo jo team Nexora ke liye use karti hai.",
                "Success ke baad connected email yahan dikhega.",
                "Account badalna ho to Disconnect — naye Gmail se dubara Connect.",
            ),
            enStepsGdrive(),
            enStepsGdrive(),
            enStepsGdrive(),
            enStepsGdrive(),
            enStepsGdrive(),
        ),
        hindi = HindiHelp.gdrive,
    )

    /**
     * These steps describe behaviour of the customization screen: Settings stays last in the
     * drawer, and the prefs survive sign-out while business data is cleared. The help-language
     * step names the same seven languages as the slot order of this object. Adding a locale means
     * a new slot in every SevenStrings and SevenStringLists here, not just this sentence.
     */
    val customize = sevenLocaleHelp(
        SevenStrings(
            "How to customize the app",
            "App customization kaise use karein",
            "App customization কীভাবে ব্যবহার করবেন",
            "App customization-ஐ எப்படி பயன்படுத்துவது",
            "App customization ఎలా ఉపయోగించాలి",
            "App customization ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "App customization എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Theme, sounds, help language, and drawer menu order — saved on this device.",
            "Theme, sound, help language, drawer order — is phone pe save.",
            "Theme, sound, help language, drawer order — এই phone-এ save.",
            "Theme, sound, help language, drawer order — this device.",
            "Theme, sound, help language, drawer order — this device.",
            "Theme, sound, help language, drawer order — this device.",
            "Theme, sound, help language, drawer order — this device.",
        ),
        SevenStringLists(
            listOf(
                "Settings → App customization.",
                "App theme — pick a color theme (applies after you select).",
                "Boot volume — slider for startup sound loudness.",
                "Help language — English, Hindi, Bengali, Tamil, Telugu, Kannada, Malayalam for ℹ️ guides.",
                "Drawer menu order — long-press and drag items; Settings stays last.",
                "Changes survive logout — only business data clears on sign out.",
            ),
            listOf(
                "Settings → App customization.",
                "App theme — color theme choose karo.",
                "Boot volume — startup sound ki awaaz.",
                "Help language — ℹ️ guides ke liye 7 languages.",
                "Drawer order — long-press drag; Settings hamesha last.",
                "Logout pe bhi yeh settings rehti hain — sirf business session clear.",
            ),
            enStepsCustomize(),
            enStepsCustomize(),
            enStepsCustomize(),
            enStepsCustomize(),
            enStepsCustomize(),
        ),
        hindi = HindiHelp.customize,
    )

    /**
     * The exact-alarm step is tied to Android 12 and later, where exact alarms need a separate
     * user grant. The English and Latin-script Hindi steps say so, but the short fallback only
     * says "if prompted". Six slots use enStepsNotifications.
     */
    val notifications = sevenLocaleHelp(
        SevenStrings(
            "How to set up reminders",
            "Reminders kaise set karein",
            "Reminders কীভাবে set করবেন",
            "Reminders-ஐ எப்படி set செய்வது",
            "Reminders ఎలా set చేయాలి",
            "Reminders ಅನ್ನು ಹೇಗೆ set ಮಾಡುವುದು",
            "Reminders എങ്ങനെ set ചെയ്യാം",
        ),
        SevenStrings(
            "Allow To-Do due-time alerts on this Android phone.",
            "Is phone pe To-Do due-time alerts allow karo.",
            "এই phone-এ To-Do due-time alerts allow করুন.",
            "This phone-ல் To-Do due-time alerts allow.",
            "This phone lo To-Do due-time alerts allow.",
            "This phone nalli To-Do due-time alerts allow.",
            "This phone-il To-Do due-time alerts allow.",
        ),
        SevenStringLists(
            listOf(
                "Settings → Notifications & Reminders.",
                "Follow the wizard if shown — grant notification permission.",
                "On Android 12+, allow exact alarms if prompted (for on-time reminders).",
                "Create a To-Do with due date + reminder in My To-Do full form.",
                "If alerts stop, return here and re-check permissions.",
            ),
            listOf(
                "Settings → Notifications & Reminders.",
                "Wizard aaye to notification permission do.",
                "Android 12+ pe exact alarms allow karo (time pe alert ke liye).",
                "My To-Do full form me due date + reminder set karo.",
                "Alert band ho to yahan aa ke permissions dubara check karo.",
            ),
            enStepsNotifications(),
            enStepsNotifications(),
            enStepsNotifications(),
            enStepsNotifications(),
            enStepsNotifications(),
        ),
        hindi = HindiHelp.notifications,
    )

    /**
     * Four steps, one fewer than most entries. The fallback in enStepsUpdates has four as well, so
     * the step count is not a fixed number across entries.
     */
    val updates = sevenLocaleHelp(
        SevenStrings(
            "How to check Updates",
            "Updates kaise dekhein",
            "Updates কীভাবে দেখবেন",
            "Updates-ஐ எப்படி பார்ப்பது",
            "Updates ఎలా చూడాలి",
            "Updates ಅನ್ನು ಹೇಗೆ ನೋಡುವುದು",
            "Updates എങ്ങനെ നോക്കാം",
        ),
        SevenStrings(
            "See which Nexora mobile build you are running.",
            "Kaunsa Nexora mobile build chal raha hai dekho.",
            "কোন Nexora mobile build চলছে দেখুন.",
            "Which Nexora mobile build running.",
            "Which Nexora mobile build running.",
            "Which Nexora mobile build running.",
            "Which Nexora mobile build running.",
        ),
        SevenStringLists(
            listOf(
                "Settings → Updates.",
                "Read version name and build number.",
                "Install new APK from your admin when they share an update.",
                "Same backend as desktop — no separate mobile-only database.",
            ),
            listOf(
                "Settings → Updates.",
                "Version name aur build number dekho.",
                "Admin jab naya APK de to install karo.",
                "Backend desktop jaisa — alag mobile DB nahi.",
            ),
            enStepsUpdates(),
            enStepsUpdates(),
            enStepsUpdates(),
            enStepsUpdates(),
            enStepsUpdates(),
        ),
        hindi = HindiHelp.updates,
    )

    /**
     * The CSV export and server-synced delete steps describe the troubleshoot screen itself. The
     * askNexora entry below points users here, so renaming this section means editing both entries
     * and the settingsHub list.
     */
    val troubleshoot = sevenLocaleHelp(
        SevenStrings(
            "How to use Ask Nexora Troubleshoot",
            "Ask Nexora Troubleshoot kaise use karein",
            "Ask Nexora Troubleshoot কীভাবে ব্যবহার করবেন",
            "Ask Nexora Troubleshoot-ஐ எப்படி பயன்படுத்துவது",
            "Ask Nexora Troubleshoot ఎలా ఉపయోగించాలి",
            "Ask Nexora Troubleshoot ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "Ask Nexora Troubleshoot എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Review questions you asked the voice assistant — for IT/support follow-up.",
            "Voice assistant ko puche gaye sawal — IT/support ke liye.",
            "Voice assistant-এ জিজ্ঞাসা করা প্রশ্ন — IT/support.",
            "Voice assistant questions — IT/support.",
            "Voice assistant questions — IT/support.",
            "Voice assistant questions — IT/support.",
            "Voice assistant questions — IT/support.",
        ),
        SevenStringLists(
            listOf(
                "Settings → Ask Nexora Troubleshoot.",
                "List shows recent Ask Nexora voice/text questions from your account.",
                "Tap a row to read the full question and timestamp.",
                "Top bar download icon exports CSV to Downloads for your admin.",
                "Delete entries you no longer need — server syncs the change.",
            ),
            listOf(
                "Settings → Ask Nexora Troubleshoot.",
                "List me aapke Ask Nexora sawal dikhte hain.",
                "Row tap → poora question aur time.",
                "Top bar download → CSV Downloads me admin ke liye.",
                "Zarurat na ho to delete — server sync.",
            ),
            enStepsTroubleshoot(),
            enStepsTroubleshoot(),
            enStepsTroubleshoot(),
            enStepsTroubleshoot(),
            enStepsTroubleshoot(),
        ),
        hindi = HindiHelp.troubleshoot,
    )

    /**
     * The only call passing a fourth SevenStringLists, a one-line tip per locale, and it passes
     * HindiHelp.askNexora positionally after it. Every other call skips that fourth argument by
     * naming hindi. That works only because the parameter has a default, and it also means that
     * argument order matters here if the signature changes. Unlike the other extra texts, the tip
     * list is written out for all seven slots.
     */
    val askNexora = sevenLocaleHelp(
        SevenStrings(
            "How to use Ask Nexora",
            "Ask Nexora kaise use karein",
            "Ask Nexora কীভাবে ব্যবহার করবেন",
            "Ask Nexora-ஐ எப்படி பயன்படுத்துவது",
            "Ask Nexora ఎలా ఉపయోగించాలి",
            "Ask Nexora ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "Ask Nexora എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Voice and text assistant for Nexora — ask how features work or what to do next.",
            "Nexora ka voice/text assistant — feature kaise kaam karte hain puchho.",
            "Nexora voice/text assistant — features কীভাবে কাজ করে জিজ্ঞাসা করুন.",
            "Nexora voice/text assistant — features how-to.",
            "Nexora voice/text assistant — features how-to.",
            "Nexora voice/text assistant — features how-to.",
            "Nexora voice/text assistant — features how-to.",
        ),
        SevenStringLists(
            listOf(
                "Open from drawer → Ask Nexora, or My Day shortcut.",
                "Allow microphone when prompted — speak your question clearly.",
                "Or type in the text box and send if you prefer not to use voice.",
                "Read the answer — tap Clear to start a fresh conversation.",
                "Closing the sheet clears the chat so next open starts clean.",
                "Logged questions appear under Settings → Ask Nexora Troubleshoot.",
            ),
            listOf(
                "Drawer → Ask Nexora, ya My Day shortcut.",
                "Microphone allow karo — clearly bolo.",
                "Voice na ho to text box me likh ke send karo.",
                "Jawab padho — Clear se nayi baat shuru.",
                "Sheet band karne pe chat clear — next time fresh.",
                "Questions Settings → Ask Nexora Troubleshoot me dikhte hain.",
            ),
            enStepsAskNexora(),
            enStepsAskNexora(),
            enStepsAskNexora(),
            enStepsAskNexora(),
            enStepsAskNexora(),
        ),
        SevenStringLists(
            listOf("For step-by-step on a specific screen, also tap ℹ️ on that screen's top bar."),
            listOf("Kisi screen ka step-by-step ke liye us screen ke top bar pe ℹ️ bhi dabao."),
            listOf("নির্দিষ্ট screen-এর steps-এর জন্য top bar ℹ️-ও ব্যবহার করুন."),
            listOf("குறிப்பிட்ட screen steps — top bar ℹ️ use செய்யுங்கள்."),
            listOf("Specific screen steps — top bar ℹ️ use cheyandi."),
            listOf("Specific screen steps — top bar ℹ️ use maadi."),
            listOf("Specific screen steps — top bar ℹ️ use cheyyuka."),
        ),
        HindiHelp.askNexora,
    )

    /**
     * These steps start inside a batch, so there is no "Settings →" navigation step as in the
     * other entries. The English list names four statuses that move a shop out of All. The short
     * fallback names only Called and Follow up, so the two can drift if statuses are added.
     */
    val callListBatch = sevenLocaleHelp(
        SevenStrings(
            "How to work a Call List batch",
            "Call List batch kaise use karein",
            "Call List batch কীভাবে ব্যবহার করবেন",
            "Call List batch-ஐ எப்படி பயன்படுத்துவது",
            "Call List batch ఎలా ఉపయోగించాలి",
            "Call List batch ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "Call List batch എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Inside one uploaded list — call each row and update status.",
            "Ek uploaded list ke andar — har row call karke status update.",
            "এক uploaded list-এর ভিতর — প্রতি row call করে status update.",
            "One uploaded list — call each row, update status.",
            "One uploaded list — call each row, update status.",
            "One uploaded list — call each row, update status.",
            "One uploaded list — call each row, update status.",
        ),
        SevenStringLists(
            listOf(
                "You opened a batch from the Call List home — All shows shops not called yet.",
                "Tap phone icon to dial the contact directly.",
                "After a call, mark Called / Currently working / Follow up / Deal done — that shop leaves All so you are not confused.",
                "Open Called, Currently working, Follow up, or other chips to review shops you already catered.",
                "Add notes on the row for follow-up context — saves to server.",
                "Top-right download icon exports full batch feedback Excel to Downloads.",
                "Back arrow returns to batch list — your updates are already saved.",
            ),
            listOf(
                "Call List home se batch khola — All me sirf abhi call pending shops.",
                "Phone icon se dial karo.",
                "Call ke baad Called / Currently working / Follow up / Deal done mark karo — shop All se hat jati hai.",
                "Pehle call ki hui shops Called, Currently working, Follow up chips me dekho.",
                "Row pe notes likho — server pe save.",
                "Top-right download icon se poori batch ki feedback Excel Downloads me save.",
                "Back se batch list — updates pehle se save.",
            ),
            enStepsCallBatch(),
            enStepsCallBatch(),
            enStepsCallBatch(),
            enStepsCallBatch(),
            enStepsCallBatch(),
        ),
        hindi = HindiHelp.callListBatch,
    )

    /**
     * Search is described as a local filter over the tab already loaded, not a server query. The
     * same text must change if search starts going to the server. Seven steps would not fit here;
     * this entry has six in every slot.
     */
    val partyRetailers = sevenLocaleHelp(
        SevenStrings(
            "How to use Retailers tab",
            "Retailers tab kaise use karein",
            "Retailers tab কীভাবে ব্যবহার করবেন",
            "Retailers tab-ஐ எப்படி பயன்படுத்துவது",
            "Retailers tab ఎలా ఉపయోగించాలి",
            "Retailers tab ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "Retailers tab എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Retail party master — shops linked to distributors.",
            "Retail party master — distributor se linked shops.",
            "Retail party master — distributor-এর সাথে linked shops.",
            "Retail party master — shops linked to distributors.",
            "Retail party master — shops linked to distributors.",
            "Retail party master — shops linked to distributors.",
            "Retail party master — shops linked to distributors.",
        ),
        SevenStringLists(
            listOf(
                "Customers → Retailers tab.",
                "Search filters this tab locally by name, city, or code.",
                "Tap row → Party 360 (visits, notes).",
                "Add retailer: + button — link to parent distributor, contact, GST.",
                "↑ upload / ↓ download icons for bulk Excel (top bar).",
                "Keep inactive retailers marked inactive.",
            ),
            listOf(
                "Customers → Retailers tab.",
                "Search is tab me local filter — naam, city, code.",
                "Row tap → Party 360.",
                "Add: + button — parent distributor, contact, GST.",
                "Top bar ↑ upload / ↓ download bulk Excel.",
                "Inactive retailers ko inactive rakho.",
            ),
            enStepsPartyRetailers(),
            enStepsPartyRetailers(),
            enStepsPartyRetailers(),
            enStepsPartyRetailers(),
            enStepsPartyRetailers(),
        ),
        hindi = HindiHelp.partyRetailers,
    )

    /**
     * Prospects are described as living outside the main distributor master until someone
     * recreates them in the Distributors tab. The help makes no claim of automatic conversion.
     */
    val partyApproach = sevenLocaleHelp(
        SevenStrings(
            "How to use Approach tab",
            "Approach tab kaise use karein",
            "Approach tab কীভাবে ব্যবহার করবেন",
            "Approach tab-ஐ எப்படி பயன்படுத்துவது",
            "Approach tab ఎలా ఉపయోగించాలి",
            "Approach tab ಅನ್ನು ಹೇಗೆ ಬಳಸುವುದು",
            "Approach tab എങ്ങനെ ഉപയോഗിക്കാം",
        ),
        SevenStrings(
            "Prospect distributors you are approaching — before they enter main master.",
            "Prospect distributors jinhe approach kar rahe ho — main master se pehle.",
            "Prospect distributors যাদের approach করছেন — main master-এর আগে.",
            "Prospect distributors — before main master.",
            "Prospect distributors — before main master.",
            "Prospect distributors — before main master.",
            "Prospect distributors — before main master.",
        ),
        SevenStringLists(
            listOf(
                "Customers → Approach tab.",
                "Add prospect: firm name, owner, phone, city, categories.",
                "Add notes over time — builds history before conversion.",
                "Some prospects sync from Market Visit approach entries.",
                "When confirmed, create them as a full Distributor in Distributors tab.",
            ),
            listOf(
                "Customers → Approach tab.",
                "Prospect add: firm, owner, phone, city, categories.",
                "Notes add karte raho — convert se pehle history.",
                "Kuch prospects Market Visit se sync ho sakte hain.",
                "Confirm hone par Distributors tab me full distributor banao.",
            ),
            enStepsPartyApproach(),
            enStepsPartyApproach(),
            enStepsPartyApproach(),
            enStepsPartyApproach(),
            enStepsPartyApproach(),
        ),
        hindi = HindiHelp.partyApproach,
    )

    // Short English steps reused for the locales that have no own translation.
    private fun enStepsProfile(): List<String> = listOf(
        "Settings → My profile.",
        "Read username and role.",
        "Workspace confirms company data sync.",
        "Theme is under App customization.",
        "Sign out keeps username history on login.",
    )

    /**
     * Fallback steps for gdrive. Like every enSteps* function, it builds a fresh list on each
     * call, so the five slots that use it each get their own List instance.
     */
    private fun enStepsGdrive(): List<String> = listOf(
        "Settings → Google Drive.",
        "Tap Connect — Google sign-in.",
        "Pick team Google account.",
        "Connected email shows after success.",
        "Disconnect only when switching accounts.",
    )

    /**
     * Six steps, matching the six in the English customize list, in the same order.
     */
    private fun enStepsCustomize(): List<String> = listOf(
        "Settings → App customization.",
        "Pick app theme.",
        "Adjust boot volume slider.",
        "Choose Help language for ℹ️ guides.",
        "Reorder drawer — long-press drag.",
        "Prefs survive logout.",
    )

    /**
     * Five steps, aligned one-to-one with the English notifications list.
     */
    private fun enStepsNotifications(): List<String> = listOf(
        "Settings → Notifications & Reminders.",
        "Grant notification permission.",
        "Allow exact alarms if prompted.",
        "Set due + reminder in My To-Do form.",
        "Re-check here if alerts stop.",
    )

    /**
     * Four steps, aligned one-to-one with the English updates list.
     */
    private fun enStepsUpdates(): List<String> = listOf(
        "Settings → Updates.",
        "Read version and build.",
        "Install new APK from admin.",
        "Same backend as desktop Nexora.",
    )

    /**
     * Five steps, aligned one-to-one with the English troubleshoot list.
     */
    private fun enStepsTroubleshoot(): List<String> = listOf(
        "Settings → Ask Nexora Troubleshoot.",
        "Browse logged voice/text questions.",
        "Tap row for full text.",
        "Top bar export CSV to Downloads.",
        "Delete old entries — server syncs.",
    )

    /**
     * Six steps, aligned one-to-one with the English askNexora list. The last step shortens the
     * section name to "Troubleshoot".
     */
    private fun enStepsAskNexora(): List<String> = listOf(
        "Open from drawer or My Day.",
        "Allow mic — speak clearly.",
        "Or type and send.",
        "Clear for fresh chat.",
        "Close sheet resets conversation.",
        "Logs in Settings → Troubleshoot.",
    )

    /**
     * Seven steps, aligned one-to-one with the English callListBatch list. It has no opening
     * navigation step, because the batch is already open.
     */
    private fun enStepsCallBatch(): List<String> = listOf(
        "All shows shops not called yet.",
        "Phone icon to dial.",
        "Mark Called / Follow up — shop leaves All.",
        "Open Called or Follow up to review already catered shops.",
        "Add notes — server save.",
        "Download icon → feedback Excel to Downloads.",
        "Back arrow → batch list.",
    )

    /**
     * Six steps, aligned one-to-one with the English partyRetailers list.
     */
    private fun enStepsPartyRetailers(): List<String> = listOf(
        "Customers → Retailers tab.",
        "Local search by name/city/code.",
        "Tap → Party 360.",
        "Add with + — link distributor.",
        "Bulk ↑ upload / ↓ download.",
        "Mark inactive when closed.",
    )

    /**
     * Five steps, aligned one-to-one with the English partyApproach list.
     */
    private fun enStepsPartyApproach(): List<String> = listOf(
        "Customers → Approach tab.",
        "Add prospect firm details.",
        "Add notes over time.",
        "May sync from Market Visit.",
        "Convert to Distributor when ready.",
    )
}
