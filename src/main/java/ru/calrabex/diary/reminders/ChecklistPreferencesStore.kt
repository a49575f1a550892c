package ru.calrabex.diary.reminders

import android.content.Context
import ru.calrabex.diary.domain.diaryJson

class ChecklistPreferencesStore(context: Context) : ChecklistReminderStore {
    private val prefs = context.getSharedPreferences("checklist-reminders", Context.MODE_PRIVATE)

    /**
     * A missing or unreadable state reads as empty; the next refresh rebuilds the alarms.
     */
    override fun read(): ChecklistReminderState = prefs.getString(KEY_STATE, null)
        ?.let { runCatching { diaryJson.decodeFromString<ChecklistReminderState>(it) }.getOrNull() }
        ?: ChecklistReminderState()

    override fun write(state: ChecklistReminderState) =
        check(prefs.edit().putString(KEY_STATE, diaryJson.encodeToString(state)).commit()) { "Не удалось сохранить напоминания" }

    private companion object { const val KEY_STATE = "state" }
}
