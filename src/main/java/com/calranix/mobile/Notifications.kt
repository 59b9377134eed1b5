/*
 * Posts app notifications that open MainActivity at a given path, and keeps a badge count in
 * shared preferences. show checks allowed (runtime permission, app-wide switch and channel
 * importance), creates the channel, cleans the path through DeepLinks, picks the text and then
 * posts. openIntent and pathFrom are a pair: the path goes out in EXTRA_PATH and comes back
 * through pathFrom, which also reads the legacy extra and cleans the value again. setBadge stores
 * the count that later show calls read, and cleanUpLegacy runs at most once per migration level.
 */
package com.calranix.mobile

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// Posts Calranix update notifications and keeps the badge count. Only the count
// is stored; notification payloads are not.
object Notifications {
    const val CHANNEL_ID = "calranix_updates"
    const val PERMISSION = Manifest.permission.POST_NOTIFICATIONS

    const val PREFS = "world-device-v1"
    const val ACTION_OPEN_PATH = "com.calranix.mobile.OPEN_PATH"
    const val EXTRA_PATH = "path"
    const val EXTRA_LEGACY_PATH = "world-path"

    private const val KEY_MIGRATION = "shell-migration"
    private const val KEY_BADGE = "badge-count"

    /**
     * Android keeps the user's importance choice when a channel ID already exists, so show calls
     * this before every post.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.channel_description)
            setShowBadge(true)
        })
    }

    /**
     * Before Android 13 there is no runtime notification permission, so older versions always
     * count as granted.
     */
    fun permissionGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, PERMISSION) ==
            PackageManager.PERMISSION_GRANTED

    // A channel set to "none" blocks push silently, so it counts as not allowed.
    fun allowed(context: Context): Boolean {
        if (!permissionGranted(context)) return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val channel = context.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel(CHANNEL_ID)
        // A missing channel counts as allowed, because show creates it at high importance before
        // posting.
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun openIntent(context: Context, path: String): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN_PATH)
            .putExtra(EXTRA_PATH, path)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            )

    // Accept the legacy extra too, and never launch an unvalidated path.
    fun pathFrom(intent: Intent?): String? =
        DeepLinks.sanitize(intent?.getStringExtra(EXTRA_PATH)
            ?: intent?.getStringExtra(EXTRA_LEGACY_PATH))

    fun show(context: Context, rawPath: String?, kind: String?) {
        if (!allowed(context)) return
        ensureChannel(context)

        // A missing or rejected path falls back to "/notifications", so every notification has a
        // target.
        val path = DeepLinks.sanitize(rawPath) ?: "/notifications"
        val text = context.getString(
            when {
                // Kind is checked before path, so "conversation.assigned" on "/inbox/5" gets
                // push_assigned rather than push_inbox.
                kind == "conversation.assigned" -> R.string.push_assigned
                path.startsWith("/inbox") -> R.string.push_inbox
                path.startsWith("/contacts") -> R.string.push_contact
                path == "/world" -> R.string.push_world
                else -> R.string.push_generic
            }
        )
        // path.hashCode() is both the request code and the notification ID, so a later push to the
        // same path replaces the earlier notification and, with FLAG_UPDATE_CURRENT, its intent
        // extras.
        val pending = PendingIntent.getActivity(
            context,
            path.hashCode(),
            openIntent(context, path),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The badge is the count last stored by setBadge; at 0 no number is set on the
        // notification.
        val badge = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_BADGE, 0)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_calranix)
            .setColor(ContextCompat.getColor(context, R.color.mq_accent))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .apply { if (badge > 0) setNumber(badge) }
            .build()
        try {
            NotificationManagerCompat.from(context).notify(path.hashCode(), notification)
        } catch (_: SecurityException) {
            // Permission revoked between the check and the post; nothing is shown.
        }
    }

    fun setBadge(context: Context, count: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_BADGE, count.coerceIn(0, BridgeMessages.MAX_BADGE))
            .apply()
        // This tests the unclamped count, so any zero or negative value clears every posted
        // notification.
        if (count <= 0) NotificationManagerCompat.from(context).cancelAll()
    }

    // One-time migration: cancel scheduled jobs, delete the old channels and
    // drop the old background-alerts setting.
    fun cleanUpLegacy(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Level 7 marks the migration as done, so a stored value of 7 or more skips the cleanup.
        if (prefs.getInt(KEY_MIGRATION, 0) >= 7) return
        // Each step is wrapped on its own, so a failure in one still lets the other run and the
        // level get written.
        runCatching {
            context.getSystemService(JobScheduler::class.java)?.cancelAll()
        }
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager?.deleteNotificationChannel("world-activity")
            manager?.deleteNotificationChannel("world-reminders")
        }
        // The level and the removal of the old setting are saved in a single edit.
        prefs.edit().putInt(KEY_MIGRATION, 7).remove("background-alerts").apply()
    }
}
