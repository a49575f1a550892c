package ru.calrabex.diary.reminders

/** SCHEDULED waits for its alarm, DELIVERED has a notification, SNOOZED waits for a later alarm. */
enum class ChecklistReminderStatus { SCHEDULED, DELIVERED, SNOOZED }
