package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.Customer

internal class HopPartiesAssignSingle(private val c: Customer, private val assignFor: MutableState<Set<Long>>) : Function0<Unit> {
        override fun invoke() {
            // Replaces any earlier target set and uses c.id, not customerSelectionId.
            assignFor.value = setOfNotNull(c.id)
        }
    }
