package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.hop.HopMode

internal class HopPartiesRowClick(
    private val selection: Set<Long>?,
    private val c: com.talterel.nexora20.data.model.Customer,
    private val sup: Boolean,
    private val onOpen: (com.talterel.nexora20.data.model.Customer) -> Unit,
    private val onSelection: (Set<Long>) -> Unit
) : Function0<Unit> {
        override fun invoke() {
            // A non-null selection means selection mode, so clicks toggle membership. Customers
            // without a selection id do nothing.
            if (selection != null) {
                customerSelectionId(c)?.let { id ->
                    onSelection(if (selection.contains(id)) selection - id else selection + id)
                }
            } else if (sup) {
                // When sup is set, rows go to account statements for this company instead of
                // opening the customer.
                HopMode.focusAccountQuery.value = c.company
                HopMode.navigate.value = "account_statements"
            } else {
                onOpen(c)
            }
        }
    }
