package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.Customer

class HopPartiesItemsTypeLookup(private val contentType: Function1<Customer, Any?>, private val items: List<Customer>) : Function1<Int, Any?> {
    /**
     * Maps a list index to that customer's content type. idx must be within items.
     */
    override fun invoke(idx: Int): Any? {
        return contentType(items[idx])
    }
}
