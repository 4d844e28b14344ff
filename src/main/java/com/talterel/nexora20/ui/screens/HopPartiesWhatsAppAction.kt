package com.talterel.nexora20.ui.screens

import android.content.Context

/**
 * Binds one number so opening a WhatsApp chat can serve as a click handler.
 */
internal class HopPartiesWhatsAppAction(private val ctx: Context, private val mob: String) : Function0<Unit> {
        override fun invoke() {
            openWhatsAppChat(ctx, mob)
        }
    }
