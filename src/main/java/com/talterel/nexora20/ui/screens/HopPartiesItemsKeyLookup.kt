package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.Customer

class HopPartiesItemsKeyLookup(
    private val key: Function1<Customer, Any>, private val items: List<Customer>) : Function1<Int, Any?> {
        /**
         * idx must lie within items, otherwise this throws IndexOutOfBoundsException.
         */
        override fun invoke(idx: Int): Any? {
            return key(items[idx])
        }
    }
