package ru.calrabex.diary.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands alarm and notification-action intents to the feature, which finishes the broadcast. */
class ChecklistReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        ChecklistReminderFeature.from(context)?.receive(intent) { pending.finish() } ?: pending.finish()
    }
}
