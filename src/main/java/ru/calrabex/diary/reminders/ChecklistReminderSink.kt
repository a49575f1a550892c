package ru.calrabex.diary.reminders

/** Side-effect boundary for scheduling, posting and dismissing checklist reminders. */
interface ChecklistReminderSink {
    fun schedule(alarm: ChecklistReminderAlarm)

    fun cancel(alarm: ChecklistReminderAlarm)

    /**
     * Queried separately from post, which still returns its own Boolean result.
     */
    fun canNotify(): Boolean

    fun post(
        alarm: ChecklistReminderAlarm,
        title: String,
    ): Boolean

    fun dismiss(alarm: ChecklistReminderAlarm)
}
