/*
 * Serializable value pairing a checklist item id with a local date kept as plain text.
 */
package ru.calrabex.diary.reminders

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistReminderReceipt(
    val itemId: String,
    val localDate: String,
)
