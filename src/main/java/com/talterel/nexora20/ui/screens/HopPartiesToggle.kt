package com.talterel.nexora20.ui.screens

internal class HopPartiesToggle(
    private val c: com.talterel.nexora20.data.model.Customer,
    private val onSelection: (Set<Long>) -> Unit,
    private val selection: Set<Long>
) : Function1<Boolean, Unit> {
        override fun invoke(on: Boolean) {
            // The checkbox value decides add or remove. Customers without a selection id are
            // ignored.
            val id = customerSelectionId(c)
            if (id != null) {
                onSelection(if (on) selection + id else selection - id)
            }
        }
    }
