package com.talterel.nexora20.ui.screens

/** Home drill targets, each with the view key it opens. */
internal enum class HopHomeNav(val view: String) {
    /**
     * Each view is matched against HopDrawerDest keys. ORDERS opens "sale_orders", not the
     * drawer's ORDERS, whose key is "orders".
     */
    ORDERS("sale_orders"), INVOICES("invoices"), PARTIES("parties"), QUOTES("sale_estimates"),
    MANUFACTURE("manufacture"), DISPATCH("dispatches"), RECEIVABLES("receivables"), DAILY("daily"),
    TARGETS("targets"), PROFIT("profit"), BANKING("banking"), LOANS("loans"), FIXED_ASSETS("fixed_assets"),
    EXPENSES("purchase_expenses"), OTHER_INCOME("other_income"), COMPANY("company_profile"),
    // EBITDA has no drawer entry of its own; HopDrawerDest.fromKey("") is null.
    EBITDA("")
}
