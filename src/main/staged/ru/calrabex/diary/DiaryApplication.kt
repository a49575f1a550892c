package ru.calrabex.diary

import android.app.Application
import ru.calrabex.diary.updates.UpdateNotifications

// Staged build only, not part of the app: stands in for src/main/java/ru/calrabex/diary/DiaryApplication.kt
// with just the members compiled code reads, until that file joins the build. Delete it then.
class DiaryApplication : Application() {
    val updateNotifications: UpdateNotifications by lazy { UpdateNotifications(this) }
}
