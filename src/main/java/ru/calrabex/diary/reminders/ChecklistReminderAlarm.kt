package ru.calrabex.diary.reminders

import kotlinx.serialization.Serializable
import ru.calrabex.diary.domain.DailyItemSchedule

/**
 * One reminder for one item on one local date; the token names its alarm and notification.
 */
@Serializable
data class ChecklistReminderAlarm(
    val token: String,
    val itemId: String,
    val localDate: String,
    val schedule: DailyItemSchedule,
    val wakeAtMillis: Long,
    val zoneId: String,
)
