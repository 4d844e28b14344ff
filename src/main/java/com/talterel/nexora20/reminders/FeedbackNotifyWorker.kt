/*
 * Polls the feedback counts endpoint in the background and turns new entries into local
 * notifications. doWork reads the access token, refreshes the push token, fetches the counts, and
 * posts one note per unseen answered ticket for everyone and one per unseen waiting step for
 * founders. It then saves the seen keys in a private preference set shared across runs. enqueue
 * schedules the worker, and notify builds the channels, the tap intent and the note.
 */
package com.talterel.nexora20.reminders

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.JsonObject
import com.talterel.nexora20.MainActivity
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import java.util.concurrent.TimeUnit

/**
 * Polls Customer care counts. Normal: ticket answered (notify student + founder). Urgent/still-open:
 * founder only. Dedupes per ticket+step so nothing repeats.
 */
class FeedbackNotifyWorker(appContext: Context, params: WorkerParameters) :
  CoroutineWorker(appContext, params) {

  /**
   * Every path returns success, so WorkManager never retries or backs off; the next periodic run
   * acts as the retry.
   */
  override suspend fun doWork(): Result {
    val ctx = applicationContext
    val access = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    // Without a stored access token the whole poll is skipped.
    if (access.isNullOrBlank()) return Result.success()

    // Runs on every poll, so the push token is re-sent each cycle while logged in.
    NexoraPush.register(ctx)
    return try {
      val c = HopJsonApi.get(access, "/api/v1/hop/feedback/counts").asJsonObject
      val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // The returned set must not be modified in place, so it is copied first; notes posted before
      // an exception are not recorded and repost next run under the same notification id.
      val seen = prefs.getStringSet(KEY_SEEN, emptySet())!!.toMutableSet()
      // Keys the server lists in this response.
      val live = mutableSetOf<String>()
      // A missing flag counts as not founder, so only the answered section runs.
      val isFounder = c.get("is_founder")?.asBoolean ?: false

      // 1) Ticket answered (student + founder). Same style for everyone — no distinct reply colour.
      for (u in jsonObjects(c, "updates")) {
        // The u: and f: prefixes keep the two sections apart, so one server key is announced once
        // in each.
        val id = "u:" + stringField(u, "key")
        live.add(id)
        if (id in seen) continue
        val title = "Customer care answered · " + stringField(u, "ticket_no")
        // An empty reply falls back to the status label.
        val body = stringField(u, "reply").ifBlank { "Your ticket is now: " + stringField(u, "status_label") }
        // care only decides where a tap lands: founders go to grievances, others to their own
        // tickets.
        notify(ctx, stringField(u, "ticket_no").hashCode(), loud = false, care = isFounder, title, body)
        seen.add(id)
      }

      // 2) Urgent / still-open → founder only, one ping per step.
      if (isFounder) {
        for (w in jsonObjects(c, "waiting_items")) {
          val id = "f:" + stringField(w, "key")
          live.add(id)
          if (id in seen) continue
          // A missing step reads as 0 and gets the new-ticket title.
          val step = w.get("step")?.asInt ?: 0
          val urgent = stringField(w, "priority") == "urgent"
          // For example step 5, urgent, ticket_no A1 and firm B give "Still waiting 5 h · A1 ·
          // URGENT · B"; a blank firm adds nothing.
          val prefix = if (step == 0) "New ticket " else "Still waiting $step h · "
          val title = prefix + stringField(w, "ticket_no") +
            (if (urgent) " · URGENT" else "") +
            (stringField(w, "firm").let { if (it.isBlank()) "" else " · $it" })
          // High priority for urgent tickets or once a ticket has waited 24 h or more.
          val loud = urgent || step >= 24
          // The +7 offset keeps this note from replacing the answered note for the same ticket_no.
          notify(ctx, stringField(w, "ticket_no").hashCode() + 7, loud = loud, care = true,
            title, stringField(w, "text"))
          seen.add(id)
        }
      }

      // Caps the stored keys at 200 so the preference cannot grow without bound; keys the server
      // still lists are always kept, and only keys no longer listed are cut.
      prefs.edit().putStringSet(KEY_SEEN, seen.sortedBy { it !in live }.take(maxOf(200, live.size)).toSet()).apply()
      Result.success()
    } catch (e: Exception) {
      // Network or parse failures are only logged, and the seen set is left unsaved.
      Log.w(TAG, "feedback check skipped: ${e.message}")
      Result.success()
    }
  }

  /** Objects of the JSON array [k]; non-object entries are skipped, a missing array gives an empty list. */
  private fun jsonObjects(c: JsonObject, k: String): List<JsonObject> =
    c.getAsJsonArray(k)?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()

  /**
   * Missing, null, object or array values all read as an empty string.
   */
  private fun stringField(obj: JsonObject, k: String): String =
    obj.get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString ?: ""

  companion object {
    const val EXTRA_OPEN_FEEDBACK = "open_feedback"
    private const val PREFS = "feedback_notify"
    private const val KEY_SEEN = "announced"
    private const val UNIQUE = "nexora_feedback_notify"
    private const val CH_URGENT = "grievances_urgent"
    private const val CH_NORMAL = "customer_care"
    private const val TAG = "FeedbackNotify"

    /**
     * KEEP leaves an already scheduled run untouched, so repeated calls change nothing; 15 minutes
     * is WorkManager's shortest periodic interval, and runs wait for a network.
     */
    fun enqueue(context: Context) {
      val req = PeriodicWorkRequest.Builder(FeedbackNotifyWorker::class.java, 15, TimeUnit.MINUTES)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
      WorkManager.getInstance(context.applicationContext)
        .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** Posts a ticket note. Tapping opens the feedback view (founder → Grievances Zone,
     *  student → My Grievances). loud=true → urgent channel with high priority. */
    // openView = exact view to land on (sent as "view:<openView>"); null → generic by role.
    fun notify(ctx: Context, id: Int, loud: Boolean, care: Boolean, title: String, text: String,
               openView: String? = null) {
      val chId = if (loud) CH_URGENT else CH_NORMAL
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Both channels are created on every call; re-creating an existing channel leaves its
        // importance as first set.
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
          NotificationChannel(CH_NORMAL, "Customer care", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Answers on your tickets; new tickets for Customer care"
          })
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
          NotificationChannel(CH_URGENT, "Urgent tickets", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Urgent or long-waiting tickets (Grievances Zone)"
          })
      }
      // On Android 13 and later, without the notification permission the note is dropped before
      // anything is built.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED) return

      // Only the low 8 bits of id feed the request code, keeping it between 7300 and 7555; id
      // 0x1234 gives 7352.
      val tapPi = PendingIntent.getActivity(
        ctx,
        (7300 + (id and 0xFF)),  // request code derived from the note id
        Intent(ctx, MainActivity::class.java)
          .putExtra(EXTRA_OPEN_FEEDBACK, if (openView != null) "view:$openView" else if (care) "grievances" else "mine")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      // One accent colour for every note.
      val n = NotificationCompat.Builder(ctx, chId)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setColor(0xFF0F1E4A.toInt())
        .setPriority(if (loud) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(tapPi)
        .setAutoCancel(true)
        .build()
      try {
        // Masking with 0xFFFF keeps the id non-negative even for negative hash codes: id -1
        // becomes 730000 + 65535 = 795535.
        NotificationManagerCompat.from(ctx).notify(730000 + (id and 0xFFFF), n)
      } catch (e: SecurityException) {
        // A SecurityException from posting is logged and the note is not shown.
        Log.w(TAG, "notify blocked", e)
      }
    }
  }
}
