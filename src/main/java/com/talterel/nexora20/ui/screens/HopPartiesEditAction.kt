package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.Customer

/**
 * Binds one customer so onEdit can serve as a no-argument click handler.
 */
internal class HopPartiesEditAction(
    private val onEdit: (Customer) -> Unit, private val c: Customer) : Function0<Unit> {
        override fun invoke() {
            onEdit(c)
        }
    }
