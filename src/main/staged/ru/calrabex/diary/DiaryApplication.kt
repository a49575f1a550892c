package ru.calrabex.diary

import android.app.Application
import androidx.room.Room
import ru.calrabex.diary.data.DiaryDatabase
import ru.calrabex.diary.data.RoomDiaryRepository
import ru.calrabex.diary.reminders.ChecklistReminderFeature
import ru.calrabex.diary.updates.UpdateNotifications

// Staged build only, not part of the app: stands in for src/main/java/ru/calrabex/diary/DiaryApplication.kt
// with just the members compiled code reads, until that file joins the build. Delete it then.
class DiaryApplication : Application() {
    val database: DiaryDatabase by lazy {
        Room.databaseBuilder(this, DiaryDatabase::class.java, "diary.db")
            .addMigrations(DiaryDatabase.MIGRATION_1_2, DiaryDatabase.MIGRATION_2_3, DiaryDatabase.MIGRATION_3_4).build()
    }
    val repository: RoomDiaryRepository by lazy { RoomDiaryRepository(database) }
    val updateNotifications: UpdateNotifications by lazy { UpdateNotifications(this) }
    val checklistReminders: ChecklistReminderFeature by lazy { ChecklistReminderFeature(this) }
}
