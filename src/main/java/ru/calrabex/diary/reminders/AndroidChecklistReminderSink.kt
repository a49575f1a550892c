package ru.calrabex.diary.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.calrabex.diary.R

/**
 * Alarms are inexact broadcasts to ChecklistReminderReceiver; each alarm and notification action
 * carries ladeni://checklist/<token>/<ACTION>, so every token and action has its own PendingIntent.
 */
class AndroidChecklistReminderSink(context: Context) : ChecklistReminderSink {
    private val app = context.applicationContext
    private val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notifications = NotificationManagerCompat.from(app)

    override fun schedule(alarm: ChecklistReminderAlarm) =
        AlarmManagerCompat.setAndAllowWhileIdle(alarms, AlarmManager.RTC_WAKEUP, alarm.wakeAtMillis, broadcast(alarm, ChecklistReminderAction.DELIVER))

    override fun cancel(alarm: ChecklistReminderAlarm) = alarms.cancel(broadcast(alarm, ChecklistReminderAction.DELIVER))

    override fun canNotify(): Boolean = checklistRemindersCanNotify(app)

    override fun post(alarm: ChecklistReminderAlarm, title: String): Boolean {
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHECKLIST_REMINDER_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Напоминания о делах").build(),
        )
        val open = PendingIntent.getActivity(
            app,
            0,
            Intent().setComponent(ComponentName(app.packageName, "ru.calrabex.diary.MainActivity")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(app, CHECKLIST_REMINDER_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText("Пора отметить дело в дневнике")
            .setContentIntent(open)
            .setAutoCancel(true)
            .addAction(0, "Выполнено", broadcast(alarm, ChecklistReminderAction.MARK_DONE))
            .addAction(0, "Отложить на 15 минут", broadcast(alarm, ChecklistReminderAction.SNOOZE))
            .build()
        return try {
            notifications.notify(alarm.token, NOTIFICATION_ID, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    override fun dismiss(alarm: ChecklistReminderAlarm) = notifications.cancel(alarm.token, NOTIFICATION_ID)

    private fun broadcast(alarm: ChecklistReminderAlarm, action: ChecklistReminderAction): PendingIntent =
        PendingIntent.getBroadcast(
            app,
            0,
            Intent(ChecklistReminderFeature.ACTION, Uri.parse("ladeni://checklist/${alarm.token}/${action.name}"))
                .setClass(app, ChecklistReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private companion object { const val NOTIFICATION_ID = 3001 }
}
