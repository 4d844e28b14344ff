package com.talterel.nexora20.ui.screens

// Default content type for lazy list items: always null.
class HopPartiesItemsNullKey : Function1<Any?, Nothing?> {
        /**
         * Ignores its argument, so every item gets the same content type.
         */
        override fun invoke(it: Any?): Nothing? {
            return null
        }
    }
