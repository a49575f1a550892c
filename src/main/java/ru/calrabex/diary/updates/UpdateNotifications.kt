/*
 * Manages update notifications. It keeps an on/off preference, checks permission and channel
 * state, keeps a persisted periodic JobScheduler job that runs UpdateNotificationJob, and posts at
 * most one notification per newer version. schedule brings the scheduler in line with the
 * preference; when notifications are off, it cancels the job and the notification and calls the
 * registered disabled listeners. consider decides whether a fetched manifest warrants a
 * notification and records the notified version code. All mutating paths lock the companion-level
 * gate, so every instance shares that lock and the listener set.
 */
package ru.calrabex.diary.updates

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.calrabex.diary.R

class UpdateNotifications(context: Context) {

    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("update-notifications", Context.MODE_PRIVATE)
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val scheduler = app.getSystemService(JobScheduler::class.java)

    /**
     * Notifications are offered only under this exact package name; otherwise isEnabled and
     * canNotify always return false.
     */
    val supported: Boolean get() = app.packageName == "ru.calrabex.diary"

    /**
     * Notifications stay enabled until setEnabled(false) is stored.
     */
    fun isEnabled(): Boolean = supported && preferences.getBoolean(PREF_ENABLED, true)

    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted.
     */
    fun permissionGranted(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun permissionWasAsked(): Boolean = preferences.getBoolean(PREF_PERMISSION_ASKED, false)

    fun markPermissionAsked() {
        preferences.edit().putBoolean(PREF_PERMISSION_ASKED, true).apply()
    }

    fun settingsIntent(): Intent =
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)

    /** False when any layer makes notifications invisible. */
    fun canNotify(): Boolean {
        if (!supported || !permissionGranted() ||
            !NotificationManagerCompat.from(app).areNotificationsEnabled()
        ) return false
        // The channel is created first so it is never missing here. Recreating an existing channel
        // keeps the user's importance, so only a muted channel (IMPORTANCE_NONE) blocks.
        ensureChannel()
        return manager.getNotificationChannel(CHANNEL)?.importance !=
            NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Saving and rescheduling under one lock makes the job state follow the newest setting.
     */
    fun setEnabled(enabled: Boolean) = synchronized(gate) {
        preferences.edit().putBoolean(PREF_ENABLED, enabled).apply()
        schedule()
    }

    fun schedule() {
        synchronized(gate) {
            if (!isEnabled()) {
                scheduler.cancel(JOB_ID)
                manager.cancel(NOTIFICATION_ID)
                // Iterates over a copy because a listener may unsubscribe itself while it runs, as
                // the job's stop does; the lock is reentrant, so this does not deadlock.
                disabledListeners.toList().forEach { it() }
                return
            }
            ensureChannel()
            clearObsoleteNotice()
            val existing = scheduler.getPendingJob(JOB_ID)
            val service = ComponentName(app, UpdateNotificationJob::class.java)
            // An existing job is kept only if every scheduling parameter matches, so repeated
            // calls do not reschedule it and restart its period.
            val matches = existing != null && existing.service == service &&
                existing.isPersisted && existing.isPeriodic &&
                existing.intervalMillis == INTERVAL_MILLIS &&
                existing.networkType == JobInfo.NETWORK_TYPE_ANY
            if (!matches) {
                // Runs every two hours with a 30-minute flex window on any network, and survives
                // reboots.
                val builder = JobInfo.Builder(JOB_ID, service)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(INTERVAL_MILLIS, 30 * 60 * 1000L)
                    .setPersisted(true)
                scheduler.schedule(builder.build())
            }
        }
    }

    /**
     * Returns a function that removes this same listener instance from the shared set.
     */
    internal fun observeDisabled(listener: () -> Unit): () -> Unit = synchronized(gate) {
        disabledListeners += listener
        return { synchronized(gate) { disabledListeners -= listener } }
    }

    /**
     * Each check that fails returns without posting. For example, with notifiedVersion 42, a
     * manifest of version 42 is skipped, while version 43 is posted and 43 is stored.
     */
    fun consider(manifest: UpdateManifest?) {
        synchronized(gate) {
            if (!isEnabled()) {
                manager.cancel(NOTIFICATION_ID)
                return
            }
            clearObsoleteNotice()
            // A null or invalid manifest is ignored, after clearObsoleteNotice has already run.
            if (manifest == null || runCatching { manifest.validated() }.isFailure) return
            if (decision(manifest, installed()) != UpdateDecision.AVAILABLE) return
            // A version recorded as dismissed in the app-updates preferences is never notified.
            if (dismissed() == manifest.versionCode) return
            if (manifest.versionCode <= preferences.getLong(PREF_NOTIFIED, 0)) return
            if (!canNotify()) return

            val open = Intent().setComponent(
                ComponentName(app.packageName, "ru.calrabex.diary.MainActivity")
            )
                .setAction("ru.calrabex.diary.action.OPEN_UPDATES")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pending = PendingIntent.getActivity(
                app,
                NOTIFICATION_ID,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Доступна версия ${manifest.versionName}")
                .setContentText("Нажмите, чтобы посмотреть изменения и обновить дневник")
                .setStyle(NotificationCompat.BigTextStyle().bigText(manifest.releaseNotes))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            // notifiedVersion is stored only after notify succeeds, so a SecurityException leaves
            // the version eligible on the next run.
            try {
                NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, notification)
                preferences.edit().putLong(PREF_NOTIFIED, manifest.versionCode).apply()
            } catch (_: SecurityException) {
                // Notification permission missing; skip silently.
            }
        }
    }

    private fun clearObsoleteNotice() {
        val notified = preferences.getLong(PREF_NOTIFIED, 0)
        // Removes a posted notice once the installed version has caught up or the notice was
        // dismissed. For example, notified 43 with installed 43 cancels it.
        if (notified > 0 && (notified <= installed().versionCode || notified == dismissed())) {
            manager.cancel(NOTIFICATION_ID)
        }
    }

    /**
     * Read from a separate preferences file, not the one this class writes.
     */
    private fun dismissed(): Long =
        app.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
            .getLong("dismissedVersion", 0)

    /**
     * versionName falls back to an empty string when the package reports none.
     */
    private fun installed(): InstalledApp {
        val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
        return InstalledApp(
            packageName = app.packageName,
            versionCode = packageInfo.code(),
            versionName = packageInfo.versionName.orEmpty(),
            sdkInt = Build.VERSION.SDK_INT
        )
    }

    private fun ensureChannel() {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Обновления приложения",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    companion object {
        const val CHANNEL = "diary-app-updates"
        const val NOTIFICATION_ID = 5263950
        const val JOB_ID = 5263945
        const val INTERVAL_MILLIS = 2 * 60 * 60 * 1000L

        private const val PREF_ENABLED = "enabled"
        private const val PREF_PERMISSION_ASKED = "permissionAsked"
        private const val PREF_NOTIFIED = "notifiedVersion"

        /**
         * The lock and listener set live in the companion object, so instances created by the job
         * (not taken from DiaryApplication) still share them.
         */
        private val gate = Any()
        private val disabledListeners = mutableSetOf<() -> Unit>()
    }
}
