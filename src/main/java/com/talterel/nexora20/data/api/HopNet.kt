package com.talterel.nexora20.data.api

import android.content.Context
import java.io.File

/**
 * The HOP responses saved on this phone (HopOfflineCache's folder), read back at start-up so the
 * first screens open from a warm cache.
 */
object HopNet {
    private fun dir(ctx: Context) = File(ctx.applicationContext.filesDir, "hop_offline_cache")

    fun peekManager(ctx: Context): List<File> = dir(ctx).listFiles()?.toList().orEmpty()

    fun peekCached(ctx: Context, name: String): String? =
        File(dir(ctx), name).takeIf { it.isFile }?.readText()
}
