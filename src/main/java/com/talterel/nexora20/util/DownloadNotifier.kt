package com.talterel.nexora20.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.talterel.nexora20.R

import java.io.File
import java.io.IOException

/**
 * Saves a file to the public Downloads directory (MediaStore) and shows a system notification
 * that opens the file through a chooser when tapped.
 */
object DownloadNotifier {
    private const val TAG = "DownloadNotifier"
    private const val CHANNEL_ID = "nexora_downloads"
    private const val CHANNEL_NAME = "Downloads"

    private var notifySeq = 1000

    fun ensureChannel(context: Context) {
        // Notification channels exist only on API 26+. Re-creating an existing channel leaves the
        // user's settings unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val ch = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "When Nexora saves Excel / CSV exports to Downloads"
            setShowBadge(true)
        }
        mgr.createNotificationChannel(ch)
    }

    @Throws(IOException::class)
    fun saveToDownloads(
        context: Context,
        filename: String,
        bytes: ByteArray,
        mimeType: String
    ): Uri? {
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING=1 keeps the entry hidden from other apps while bytes are written. It
                // is cleared below only after a successful write.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                put(
                    MediaStore.MediaColumns.DATA,
                    File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        filename
                    ).absolutePath
                )
            }
        }
        val resolver = context.contentResolver
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Files.getContentUri("external")
        }
        val uri = resolver.insert(collection, cv) ?: return null
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: run {
                    resolver.delete(uri, null, null)
                    return null
                }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.clear()
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, cv, null, null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "write failed for $filename", e)
            // A failure during cleanup is swallowed so the original write exception is the one
            // rethrown.
            try { resolver.delete(uri, null, null) } catch (_: Exception) {}
            throw e
        }
        // Notify only after the bytes are written and the pending flag is cleared. Otherwise a tap
        // could open an incomplete or hidden file.
        notifyDownloadComplete(context, filename, uri, mimeType)
        return uri
    }

    fun notifyDownloadComplete(context: Context, filename: String, uri: Uri, mimeType: String) {
        ensureChannel(context)
        // On API 33+ without the runtime grant, the file stays saved and only the notification is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted — file saved, no shade notify")
            return
        }
        val openIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // The viewer app needs this grant to read the content URI owned by MediaStore.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The counter is shared across threads, hence the lock. The id also serves as the
        // PendingIntent request code. With FLAG_UPDATE_CURRENT, a reused code would overwrite an
        // older notification's chooser target. The ids start at 1000 and restart with each
        // process.
        val notifId = synchronized(DownloadNotifier) { notifySeq++ }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val contentPi = PendingIntent.getActivity(
            context,
            notifId,
            Intent.createChooser(openIntent, "Open $filename"),
            piFlags
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Download complete")
            .setContentText(filename)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "Saved to Downloads · $filename"
                )
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(contentPi)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        try {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
            Log.i(TAG, "Download notify shown for $filename")
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission missing", e)
        }
    }
}
