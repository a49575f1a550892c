package ru.calrabex.diary.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Boot, clock, time-zone and app-update broadcasts drop or shift pending alarms, so the schedule
 * is rebuilt after each of them (the manifest lists the actions).
 */
class ChecklistSystemEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        ChecklistReminderFeature.from(context)?.refreshAfterSystemEvent { pending.finish() } ?: pending.finish()
    }
}
