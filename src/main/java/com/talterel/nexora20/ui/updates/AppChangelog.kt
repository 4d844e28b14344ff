package com.talterel.nexora20.ui.updates

/**
 * Newest first.
 * Each release: date label + headline + bullet list of what shipped.
 */
object AppChangelog {

    val releases: List<AppUpdateRelease> = listOf(
        AppUpdateRelease(
            dateLabel = "30 Aug 2026",
            title = "Google Drive preview, Order Match PDFs & smarter SO Pack",
            bullets = listOf(
                "Settings → Google Drive: tap a PDF or Excel to preview inside Nexora — no save to Downloads",
                "Excel preview scrolls as one sheet (header + columns move together)",
                "PDF preview: pinch to zoom and drag when zoomed in",
                "Drive file list stays on the phone after sync — opening Drive no longer re-syncs every time",
                "Order Match → each SO: Show SO opens the SO PDF in-app; CI tab cards have Show CI",
                "SO Pack FO pick: Bed / Bath hint from the zip — wrong FO (e.g. towel SO on bed FO) filtered out",
                "Server “System Upgradation” overlay no longer blocks Drive browsing on every open",
                "Backend: SO uploads backup as separate PDFs on Drive (not bnd.zip); deleted Drive files drop off the list after Sync",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "29 Aug 2026",
            title = "Drive backup chain, Regular vs Special orders & Order Match",
            bullets = listOf(
                "Every FO / SO / CI upload can backup to your NEXORA Google Drive folder (same as desktop)",
                "Payment receiving ledgers export to Drive as Excel — one live copy, not duplicates",
                "Regular vs Special order streams on FO upload — special sheets labelled Special Order",
                "Towel / bath special-order sizes (dimensions, BATHROBE, R4SET) match Article Master correctly",
                "Order Match: delete one SO from a multi-SO match without losing the rest",
                "Order Match: dismiss a Sales Order that will never get a Filled Order",
                "Automatic FO↔SO matching visible in Order Desk; un-matchable SOs surfaced for review",
                "Article Master: hand-enter a SKU from the app when Excel is not ready",
                "Google Drive settings show which Gmail account owns the NEXORA folder + open folder link",
                "Drive connection no longer shows Connected when backup is actually broken",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "28 Aug 2026",
            title = "Mail-sync SO auto-match & Order Desk reliability",
            bullets = listOf(
                "Incoming / mail-synced Sales Orders can auto-match to saved Filled Orders (Bed and Bath)",
                "SO self-heal retries every unmatched SO and can pull the PDF from Drive if server copy is gone",
                "CI-only records stay visible when multi-channel sync runs",
                "Bed SO lines no longer vanish into “Others” during SO Pack match",
                "Mail import: fewer duplicate pending items; clearer error when SO confirm fails",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "27 Aug 2026",
            title = "Order Match bath/towel maps & safer deletes",
            bullets = listOf(
                "Order Match: Bath / towel brand and size maps for FO↔SO lines",
                "Delete one SO from a match — the Filled Order’s other SOs stay linked",
                "Re-uploading an archived FO/SO/CI file restores it instead of silently failing",
                "Raise a Grievance straight from an existing To-Do note",
                "One active login per account — signing in elsewhere signs this device out",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "26 Aug 2026",
            title = "Sign-up categories & Order Match category guard",
            bullets = listOf(
                "New sign-up: pick Business / Distributor / Retailer / Service — correct shell after login",
                "Order Match: towel SO packs no longer auto-lock onto a Bed Filled Order",
                "Gmail / WeTransfer CI·SO import pipeline on server (for mail-sync workflows)",
                "Ask Nexora: safer Hindi matching — fewer wrong distributor hits on casual phrases",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "25 Aug 2026",
            title = "Ask Nexora — CD & last order",
            bullets = listOf(
                "Ask Nexora understands Cash Discount (CD) questions per distributor",
                "Ask Nexora can answer \u201clast order\u201d / recent order value for a party",
                "Money answers use Indian lakh/crore grouping",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "24 Aug 2026",
            title = "Smarter Ask Nexora (AI agent fallback)",
            bullets = listOf(
                "When rules don\u2019t cover your question, Ask Nexora can call the Nexora AI agent",
                "Agent tools: party profile, article price, Target vs Achievement, PJP, payments, Market Visit, To-Do, Grievances",
                "Hindi replies use respectful aap-form; season/order intents like \u201csale\u201d fixed",
                "Bare greetings answer with your name; category+size queries list live Article Master rows",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "23 Aug 2026",
            title = "Visiting card scan (Approach distributor)",
            bullets = listOf(
                "Approach distributor: scan a visiting card photo — name, phone, email prefilled",
                "On-device OCR first, then server refine — same API as desktop",
                "Business (web): company profile, commercial quotation create, PDF export parity (admin shell)",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "22 Aug 2026",
            title = "Forgot password, Ask Nexora fixes & TA channels",
            bullets = listOf(
                "Login → Forgot password: reset with recovery PIN (self-service)",
                "Ask Nexora: towel order value, bedsheet size, retailer margin, proposed discount queries",
                "Ask Nexora listings show MRP by default; no more “Nexora:” prefix on answers",
                "Target vs Achievement: toggle Manual / SO / CI channels per fiscal year",
                "Hide manual TA categories you don\u2019t use; manual distributor achievement split",
                "Workspace owner can manage users & roles from the app (founder account)",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "21 Aug 2026",
            title = "FO/SO revisions & Order Match ↔ CI link",
            bullets = listOf(
                "SO Pack: Replace / Split / Additional when uploading a revised SO zip",
                "Order Match SO totals and per-SO qty shares shown correctly on phone",
                "CI links to SO even when SO came from Order Match without its own PDF",
                "CI list shows SO matched when Order Match already has that SO number",
                "Auto-Additional when FO leftover covers the complementary SO",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "19 Aug 2026",
            title = "Payment collection — CD & GST-aware bills",
            bullets = listOf(
                "Distributor payment status: Cash Discount (CD) per distributor + season",
                "CD applies on SO net (pre-GST); GST stays on full invoice total",
                "SO bill total on payment screen is GST-inclusive",
                "SO Pack: hardened RAR upload handling",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "17 Aug 2026",
            title = "Grievances, DSR import & Call List",
            bullets = listOf(
                "Drawer → Grievances: log distributor complaints; syncs with My To-Do",
                "Open / close / reopen grievance follow-ups on server",
                "Market Visit: bulk delete DSR visits; import day-wise DSR Excel",
                "Call List (CFO/MBO outreach): upload Excel, filter by state/city, multi-status rows",
                "Secondary sales list respects active-only filter",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "16 Aug 2026",
            title = "Your data stays yours & Call List foundation",
            bullets = listOf(
                "Hard isolation: each login sees only their own parties, orders, DSR, targets — even in same company",
                "Legacy unowned Party Master rows hidden until owner runs one-time claim",
                "Call List API wired for outreach sheets (separate from Party Master)",
                "Workspace supreme owner flag for founder account (same BD shell on phone)",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "15 Aug 2026",
            title = "Statement of Account + closed-app To-Do reminders",
            bullets = listOf(
                "Drawer → Statement of Account: upload SAP party GL → full-screen statement; filter + press-hold detail; Download Excel optional; SO/CI-style busy animation while building",
                "Downloads (SOA, DSR, Party Master, exports) show a system notification — tap to open the file",
                "Reminders use system alarm-clock scheduling so they can notify when Nexora is closed",
                "Background catch-up every 15 minutes if the phone delays alarms",
                "Settings → Notifications: Exact alarms + unrestricted battery (needed on Vivo / Xiaomi)",
                "Overdue reminders no longer re-fire every time you open the app",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "13 Aug 2026",
            title = "Order Desk CI brands from the invoice",
            bullets = listOf(
                "Boot video always plays on launch — no more pink spinner that needed a restart",
                "Every CI: cards show only that invoice\u2019s printed brand (Cotton Comfort stays Cotton Comfort — never Flora)",
                "1+2 DBSET is Double Bedsheet — never shown as Single / SBSET",
                "Same SO with two CIs keeps both (9337 Double and 9346 Single) — missing invoice can be re-uploaded",
                "CI family card: each colour shows billed qty (BLU 12 \u00b7 PNK 8)",
                "Sales Orders: tap family card for designs & colours with qty (same as CI)",
                "Every CI/SO line: glued DBSET/SBSET and Total Pieces with commas are parsed the same way",
                "Commercial Invoices tab: upload one or many CIs as PDF, ZIP, or RAR",
                "Same Nexora busy overlay as SO Pack while invoices are read on the server",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "11 Aug 2026",
            title = "Google Drive on phone",
            bullets = listOf(
                "Settings → Google Drive: connect from the phone browser, then return into Nexora (same Drive as desktop)",
                "My Day AW26 (and other seasons): expand shows Bed / Bath cards first; tap a category for distributors",
                "Sales Order / CI PDFs open inside Nexora (cached on phone after first download from Drive)",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "10 Aug 2026",
            title = "Ask Nexora, Market Visit options & Article Master upload",
            bullets = listOf(
                "Ask Nexora on My Day — type or mic (Hey Nexora) for workspace Q&A",
                "Market Visit: + Add category on main categories (saved on server)",
                "Market Visit: + Add reason / issue, plus Other free-text for low stock & visit issues",
                "Market Visit Placement: + Add category + Other manual box (server-persisted)",
                "Article Master: upload Excel from top bar — same category/season + conflict flow as desktop",
                "Article Master cards: towel physical sizes (e.g. 40x60, 75x150) on the list",
                "Global search: MRP range queries (e.g. 1000-2000) find matching SKUs",
                "Customers: Distributors header shows active \u00b7 inactive counts",
                "Distributor Zone: current FY target on the card (no all-years sum / top FY chip)",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "9 Aug 2026",
            title = "Home widgets, Order Desk & PJP power-ups",
            bullets = listOf(
                "Phone Home screen widgets: Nexora To-Do + Nexora PJP (add from Widgets \u2192 Nexora 2.0)",
                "Settings \u2192 Updates \u2014 dated changelog so you can track what shipped",
                "Drawer: Target vs Achievement \u2014 full fiscal-year overview (also tap My Day card)",
                "Order Desk: upload distributor filled-order Excel (same API as desktop)",
                "Order Desk: icon delete + multi-select bulk delete for FO, SO & CI",
                "Order Desk tabs renamed: Distributor filled orders \u00b7 Sales Orders \u00b7 Commercial Invoices",
                "Customers tabs renamed: Distributors \u00b7 Approach new distributor",
                "Articles renamed to Article Master (drawer, list & search)",
                "Customers lists sorted A\u2192Z (Distributors, Retailers after distributor pick, Approach)",
                "PJP calendar: swipe left/right to change months",
                "My Day PJP week: swipe up/down for previous & upcoming weeks (Mon\u2013Sun)",
                "My Day PJP: if you leave this week, it auto-resets to this week after 2 minutes",
                "My Day PJP week aligned to calendar week Monday \u2192 Sunday",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "8 Aug 2026",
            title = "PJP Excel import & journey planning",
            bullets = listOf(
                "Permanent Journey Plan (PJP) month calendar with day editor",
                "Import monthly PJP Excel (.xlsx) from app & desktop — syncs to shared server",
                "My Day weekly PJP glance powered by the same backend as desktop",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "7 Aug 2026",
            title = "Personal To-Do & Settings foundation",
            bullets = listOf(
                "Personal To-Do diary: create, edit, Hold / Done / Undo, categories & priorities",
                "Reminders with snooze (local alerts + server due-reminders poll)",
                "My Day To-Do summary card + bottom-nav To-Do tab",
                "Settings hub: My profile, Google Drive connect, boot intro volume",
                "Shared Flask API — same login & data as desktop / web Nexora",
            ),
        ),
        AppUpdateRelease(
            dateLabel = "Earlier 2026",
            title = "Core BD companion app",
            bullets = listOf(
                "Role-based shells: Business vs BD Sales Executive",
                "My Day: Target vs Achievement hero + SO season value cards",
                "Customers: Distributors, Retailers, Approach distributors (server sync)",
                "Party 360, Market Visit DSR, Order Desk (FO / SO Pack / CI)",
                "Article Master catalog + global search",
                "JWT login, remembered usernames, premium themes",
            ),
        ),
    )
}
