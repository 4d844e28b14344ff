package com.talterel.nexora20.ui.hop

/**
 * Sealed, so a `when` over FabPage can list Shade without an else.
 */
private sealed class FabPage {
    data class Shade(val id: Int) : FabPage()
}
