package com.talterel.nexora20.ui.screens

import android.content.Context

/** Fetches the spoken audio for the remaining text. */
internal suspend fun fetchRestAudio(
    context: Context,
    rest: String,
): ByteArray? = NexoraVoiceApi.audio(context, rest)
