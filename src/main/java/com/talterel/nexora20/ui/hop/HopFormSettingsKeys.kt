package com.talterel.nexora20.ui.hop

/**
 * Setting keys shown on the sale and item form settings screens.
 */

object HopFormSettingsKeys {
    // SALE FORM: sale settings plus the per-field xf_* keys.
    val SALE = listOf(
        "prefix_1", "number_style", "cash_sale_default", "field_txn_po",
        "field_txn_transport", "add_time_on_bills", "default_due_days",
        "tax_inclusive_rates", "bill_discount_before_tax", "auto_round_off",
        "show_profit_on_sale",
        "bill_salespeople_on"
    ) + listOf("firm1", "firm2").flatMap { f ->
        listOf("on", "name", "value", "docs", "print").map { "xf_${f}_$it" }
    } + listOf("txn1", "txn2", "txn3", "date").flatMap { t ->
        listOf("on", "name", "docs", "print").map { "xf_${t}_$it" }
    }

    // ITEM FORM: item settings plus the custom-field icf1..icf6 keys.
    val ITEM = listOf(
        "what_you_sell", "items_unit_on", "default_unit", "item_category_on",
        "party_wise_rate", "field_item_wholesale", "qty_decimals",
        "item_wise_tax", "item_wise_discount", "tax_on_mrp",
        "update_sale_price", "hsn_required", "item_description_on",
        "item_description_label", "barcode_scan_on",
        "direct_barcode_scan", "field_item_mrp", "field_item_serial",
        "label_serial", "field_item_batch", "label_batch",
        "exp_date_format", "mfg_date_format",
        "field_item_model", "label_model", "field_item_size", "label_size"
    ) + (1..6).flatMap { i -> listOf("on", "name", "print").map { "icf${i}_$it" } }
}
