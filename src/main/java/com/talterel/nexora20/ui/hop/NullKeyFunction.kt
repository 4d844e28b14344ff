package com.talterel.nexora20.ui.hop

// Returns null for every item.
object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * Every item, including null, maps to null; the argument is ignored.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Nothing? = null
}
