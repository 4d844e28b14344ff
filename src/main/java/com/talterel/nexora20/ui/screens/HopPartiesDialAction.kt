package com.talterel.nexora20.ui.screens

import android.content.Context

/**
 * Binds one number so dialing can serve as a click handler.
 */
internal class HopPartiesDialAction(private val ctx: Context, private val mob: String) : Function0<Unit> {
        override fun invoke() {
            dialPhoneNumber(ctx, mob)
        }
    }
