package ru.calrabex.diary.reminders

/** Persists the reminder state between alarms and process restarts. */
interface ChecklistReminderStore {
    fun read(): ChecklistReminderState
    fun write(state: ChecklistReminderState)
}
