/*
 * Serializable pairing of one checklist reminder alarm with its reminder status.
 */
package ru.calrabex.diary.reminders

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistReminderRecord(
    val alarm: ChecklistReminderAlarm,
    val status: ChecklistReminderStatus,
)
