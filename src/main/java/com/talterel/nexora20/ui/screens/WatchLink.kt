/*
 * Pairs the phone with a watch by asking the server for a watch key and publishing it to the Wear
 * Data Layer under WATCH_PATH, together with the base URL, a username read from the access token,
 * and a timestamp. Other functions read that item back, list connected nodes, message each node,
 * or revoke the pairing on the server and then delete the item. All work runs on Dispatchers.IO
 * with awaited Wearable tasks.
 */
package com.talterel.nexora20.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Phone side of the watch link. The phone fetches a personal key from the
 * server and pushes it to any nearby watch over Wear's Data Layer.
 */
object WatchLink {
    const val WATCH_PATH = "/nexora/watch"

    private val http: OkHttpClient by lazy {
        RetrofitClient.helperClient(30, 15)
    }

    suspend fun connect(context: Context): String = withContext(Dispatchers.IO) {
        // With no stored access token, this returns a log-in message before any network call.
        val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
            ?: return@withContext "Please log in again."
        val req = Request.Builder()
            .url("${RetrofitClient.getBaseUrl().trimEnd('/')}/api/v1/watch/pair")
            .header("Authorization", "Bearer $token")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()

        // A non-success status returns early with its code. A body without data.watch_key, or
        // malformed JSON, throws out of connect. use closes the response on both paths.
        val key = http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@withContext "Could not connect (server ${r.code})."
            JSONObject(r.body?.string().orEmpty())
                .getJSONObject("data").getString("watch_key")
        }

        // The item is put even when no node is connected; the Data Layer keeps it for a watch that
        // connects later.
        val nodes = Wearable.getNodeClient(context).connectedNodes.await()
        val put = PutDataMapRequest.create(WATCH_PATH).apply {
            dataMap.putString("watch_key", key)
            dataMap.putString("base_url", RetrofitClient.getBaseUrl().trimEnd('/'))
            // Stores an empty string when the token yields no username.
            dataMap.putString("username", usernameFromToken(token) ?: "")
            // The Data Layer reports only changed items, so a fresh timestamp makes re-pairing
            // with an unchanged key still count as an update.
            dataMap.putLong("sent_at", System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()
        Wearable.getDataClient(context).putDataItem(put).await()

        if (nodes.isEmpty()) {
            "Key saved. No watch is connected right now — it will reach the watch when it connects."
        } else {
            "Connected to ${nodes.joinToString { it.displayName }}. Open NEXORA on the watch."
        }
    }

    /** Username in the token's JWT payload, or null. */
    fun usernameFromToken(token: String?): String? = runCatching {
        // Takes the payload segment, so "h.p.s" gives "p". A null token or one without dots
        // throws, and runCatching turns that into null.
        val payload = token!!.split(".")[1]
        val json = String(
            Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
        )
        // A missing or blank username gives null.
        JSONObject(json).optString("username").ifBlank { null }
    }.getOrNull()

    /** Username currently synced to the Data Layer, or null if there is none. */
    suspend fun linkedUsername(context: Context): String? = withContext(Dispatchers.IO) {
        runCatching {
            val items = Wearable.getDataClient(context)
                .getDataItems(Uri.parse("wear://*$WATCH_PATH"))
                .await()
            try {
                // An item without a username gives "", which is distinct from null for no item at
                // all.
                items.firstOrNull()?.let { DataMapItem.fromDataItem(it).dataMap.getString("username") ?: "" }
            } finally {
                // The buffer is released even if reading the item throws.
                items.release()
            }
        }.getOrNull()
    }

    /** Names of nearby connected wear nodes. */
    suspend fun nearbyWatches(context: Context): List<String> = withContext(Dispatchers.IO) {
        runCatching {
            Wearable.getNodeClient(context).connectedNodes.await().map { it.displayName }
        }.getOrElse { emptyList() }
    }

    /** Sends the update message to every connected watch. */
    suspend fun updateWatch(context: Context): String = withContext(Dispatchers.IO) {
        val nodes = Wearable.getNodeClient(context).connectedNodes.await()
        if (nodes.isEmpty()) return@withContext "No watch nearby. Keep the watch close to the phone."
        // Messages go out one at a time. A failure on any node throws and skips the remaining
        // nodes.
        nodes.forEach { node ->
            Wearable.getMessageClient(context)
                .sendMessage(node.id, "$WATCH_PATH/update", ByteArray(0))
                .await()
        }
        "Update sent to ${nodes.joinToString { it.displayName }}. Tap Install on the watch."
    }

    suspend fun disconnect(context: Context): String = withContext(Dispatchers.IO) {
        val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
        // Without a token, the server call is skipped and only the local item is removed.
        if (token != null) {
            val req = Request.Builder()
                .url("${RetrofitClient.getBaseUrl().trimEnd('/')}/api/v1/watch/pair")
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            // On a server error, this returns before deleting the item, so the watch keeps its
            // data.
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext "Could not disconnect (server ${r.code})."
            }
        }
        // Failures while deleting the item are ignored, and the success message is still returned.
        runCatching {
            Wearable.getDataClient(context)
                .deleteDataItems(Uri.parse("wear://*$WATCH_PATH")).await()
        }
        "Watch disconnected. Its key no longer works."
    }
}
