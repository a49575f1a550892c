package ru.calrabex.diary

import android.app.Application
import ru.calrabex.diary.reminders.ChecklistReminderFeature

/**
 * Test-only stand-in for src/main/java/ru/calrabex/diary/DiaryApplication.kt until that one compiles
 * (issue "Start the app"): the two members steps/ and reminders/ read, over an in-memory repository.
 * Delete this folder when the real application enters the build.
 */
class DiaryApplication : Application() {
    val repository = MemoryDiaryRepository()
    val checklistReminders: ChecklistReminderFeature by lazy { ChecklistReminderFeature(this) }
}
