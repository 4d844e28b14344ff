package com.talterel.nexora20.ui.screens

/** Destinations of the side drawer, each with its view key and display label. */
enum class HopDrawerDest(val key: String, val label: String) {
    // Sale
    DASHBOARD("dashboard", "Dashboard"),
    PARTIES("parties", "Parties"),
    NOTES("notes", "Notes"),
    INVOICES("invoices", "Sale Invoices"),
    COMMISSION("commission", "Commission"),
    SALE_ESTIMATES("sale_estimates", "Estimate / Quotation"),
    SALE_PROFORMA("sale_proforma", "Proforma Invoice"),
    PAYMENTS("payments", "Payment-In"),
    SALE_ORDERS("sale_orders", "Sale Order"),
    SALE_CHALLAN("sale_challan", "Delivery Challan"),
    SALE_RETURNS("sale_returns", "Sale Return / Credit Note"),
    SALE_FA("sale_fa", "Sale FA"),
    // Purchase
    PURCHASE_BILLS("purchase_bills", "Purchase Bills"),
    PURCHASE_PAYMENT_OUT("purchase_payment_out", "Payment-Out"),
    PURCHASE_EXPENSES("purchase_expenses", "Expenses"),
    WA_EXPENSES("wa_expenses", "WhatsApp expenses"),
    OTHER_INCOME("other_income", "Other Income"),
    PURCHASE_ORDERS("purchase_orders", "Purchase Order"),
    PURCHASE_RETURNS("purchase_returns", "Purchase Return / Dr. Note"),
    PURCHASE_FA("purchase_fa", "Purchase FA"),
    // Inventory
    PRODUCTS("products", "Item Master"),
    /**
     * "samples" and OF_SAMPLES' "of_samples" are distinct keys despite the similar labels.
     */
    SAMPLES("samples", "Samples"),
    FABRIC_PREVIEW("fabric_preview", "Fabric Preview"),
    VENDOR_CMP("vendor_cmp", "Vendor Compare"),
    /**
     * "orders" is its own key, apart from "sale_orders", "of_orders" and "dist_orders". The labels
     * read alike, but each key resolves only to its own entry.
     */
    ORDERS("orders", "Orders / PO"),
    DISPATCHES("dispatches", "Dispatch"),
    COMPLAINTS("complaints", "Complaints"),
    // Banking
    BANKING("banking", "Cash & Bank"),
    // Manage inventory
    STOCK("stock", "Stock"),
    GODOWNS("godowns", "Godowns"),
    MANUFACTURE("manufacture", "Manufacturing"),
    // GST reports
    GST_REPORTS("gst_reports", "GST reports"),
    // Books
    BOOKS("books", "Reports (all)"),
    /**
     * The key "journal_entries" differs from the constant's lowercased name. Lookups go by key, so
     * renaming a constant leaves fromKey unaffected, but editing a key string changes what fromKey
     * finds. The same holds for OF_TICKETS, GOOGLE_DRIVE, CATALOGUES and UPDATES.
     */
    JOURNAL("journal_entries", "Journal Entry"),
    CHART_OF_ACCOUNTS("chart_of_accounts", "Chart of Accounts"),
    ACCOUNT_STATEMENTS("account_statements", "Account Statement"),
    RECEIVABLES("receivables", "Receivables"),
    OVERDUE_BILLS("overdue_bills", "Overdue bills"),
    REMINDERS("reminders", "Reminders (payment & service)"),
    STOCK_REORDER("stock_reorder", "Reorder stock"),
    CUSTOMER_DASH("customer_dash", "Customer Dashboard"),
    DAILY("daily", "Daily Activity"),
    PROFIT("profit", "Profitability"),
    FORECAST("forecast", "Forecast"),
    /**
     * TARGETS, FORECAST and PROFIT have twins under "of_targets", "dist_forecast" and
     * "dist_profit". Those prefixes keep the keys from colliding.
     */
    TARGETS("targets", "Targets (yearly + monthly)"),
    // Settings
    THEME("theme", "Theme"),
    COMPANY_PROFILE("company_profile", "Company profile"),
    APP_SETTINGS("app_settings", "Settings (bills, GST, print)"),
    BUSINESS_RULES("business_rules", "Business rules"),
    // ── One Office — task & work management ──
    MY_WORK("my_work", "My Work"),
    APPROVALS("approvals", "Approvals"),
    WORK_CALENDAR("work_calendar", "Calendar"),
    MY_CLAIMS("my_claims", "Expense claims"),
    /**
     * One Office keys here use the of_ prefix, which separates "of_enquiries" and "of_receipts"
     * style keys from the plain ones above.
     */
    OF_ENQUIRIES("of_enquiries", "Enquiries"),
    OF_WA_INBOX("of_wa_inbox", "WhatsApp inbox"),
    OF_ORDERS("of_orders", "Orders (workspace)"),
    OF_RECEIPTS("of_receipts", "Receipts"),
    OF_OPERATIONS("of_operations", "Operations"),
    OF_SUPPLIER_BILLS("of_supplier_bills", "Supplier bills"),
    OF_SAMPLES("of_samples", "Samples (order flow)"),
    OF_MOVEMENTS("of_movements", "Office register"),
    // ── One Office — further work screens ──
    OF_DEMANDS("of_demands", "Unsourced demand"),
    OF_TICKETS("of_service_tickets", "Service tickets"),
    OF_OCCASIONS("of_occasions", "Customer occasions"),
    OF_TARGETS("of_targets", "Targets per person"),
    OF_LOST("of_lost", "Lost business"),
    OF_HANDOVERS("of_handovers", "Handover"),
    WORK_MANAGEMENT("work_management", "Management view"),
    // Device & data
    APP_LOCK("app_lock", "App lock (PIN)"),
    GOOGLE_DRIVE("hop_drive", "Google Drive"),
    CATALOGUES("hop_brochures", "Catalogues"),
    FABRIC_LIBRARY("fabric_library", "Fabric library"),
    CHANGE_PASSCODE("change_passcode", "Change passcode (bill edits)"),
    FEEDBACK("feedback", "Help & feedback"),
    AUDIT_LOG("audit_log", "Audit trail"),
    // Staff
    STAFF_PERMISSIONS("staff_permissions", "Staff & roles"),
    // Utilities
    ITEM_SETTINGS("item_settings", "Items & units"),
    PRINT_THEME("print_theme", "Print theme"),
    RECYCLE_BIN("recycle_bin", "Recycle bin"),
    UPDATES("app_updates", "Updates"),
    // Business management
    LOANS("loans", "Loan accounts"),
    FIXED_ASSETS("fixed_assets", "Fixed assets"),
    FINANCIAL_YEAR("financial_year", "Financial year"),
    // Tally export + bulk bill printing
    TALLY_EXPORT("tally_export", "Export to Tally"),
    BULK_BILLS("bulk_bills", "Print many bills"),
    // ── Distribution module ──
    DIST_ORDERS("dist_orders", "Orders, SO & CI"),
    DIST_LEDGER("dist_ledger", "Company ledger & payments"),
    DIST_BRAND_DESK("dist_brand_desk", "My brands (register)"),
    DIST_TERMS_BOOK("dist_terms_book", "Terms & margins"),
    DIST_GOODS_RECEIVED("dist_goods_received", "Goods received"),
    DIST_COMPANY_REPORT("dist_company_report", "Company report (CD, incentives)"),
    DIST_COMPANIES("dist_companies", "Companies & terms"),
    DIST_PRICE_CALC("dist_price_calc", "Price calculator (mark-up / mark-down)"),
    DIST_CATEGORY_GST("dist_category_gst", "GST by category"),
    DIST_BULK_IMPORT("dist_bulk_import", "Upload SO, CI & notes"),
    DIST_RETAILER_GOODS("dist_retailer_goods", "Goods per retailer"),
    DIST_WAREHOUSE("dist_warehouse", "Warehouse"),
    DIST_FORECAST("dist_forecast", "Forecast & what to order"),
    DIST_ARTICLES("dist_articles", "Article Master"),
    DIST_PRICE_CHANGES("dist_price_changes", "Price changes"),
    DIST_RETAILER_DUES("dist_retailer_dues", "Retailer payments & follow-up"),
    DIST_STAFF("dist_staff", "Staff performance"),
    DIST_PROFIT("dist_profit", "Business profitability"),
    // Team
    TEAM_DUTY("team_duty", "Team duty"),
    SALARY("salary", "Salary"),
    EMPLOYEES("employees", "Employees"),
    // Import an old backup
    VYAPAR_IMPORT("vyapar_import", "Import old data"),
    // Wipe everything
    WIPE_DATA("wipe_data", "Wipe all data"),
    // Repeat past bills
    REPEAT_BILLS("repeat_bills", "Repeat bills"),
    // Customer's own utility / service account numbers
    UTILITIES("utilities", "Utilities"),
    // Multi-currency accounts
    CURRENCIES("currencies", "Multi currency");

    companion object {
        /**
         * Scans entries in declaration order. An unknown key, including the empty string, gives
         * null. If two entries ever shared a key the earlier one would win, so every key must stay
         * unique.
         */
        fun fromKey(key: String): HopDrawerDest? = entries.firstOrNull { it.key == key }
    }
}

/** What the item master is called in the drawer, for messages that point the user at it. */
fun hopItemsName(): String = HopDrawerDest.PRODUCTS.label
