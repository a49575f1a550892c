package ru.calrabex.diary.reminders

/** The name is the last path segment of the reminder intent's data Uri. */
enum class ChecklistReminderAction { DELIVER, MARK_DONE, SNOOZE }
