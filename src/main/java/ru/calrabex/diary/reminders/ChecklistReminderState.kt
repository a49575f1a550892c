package ru.calrabex.diary.reminders

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a new state is empty.
 */
@Serializable
data class ChecklistReminderState(
    val records: List<ChecklistReminderRecord> = emptyList(),
    val delivered: List<ChecklistReminderReceipt> = emptyList(),
)
