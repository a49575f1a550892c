package ru.calrabex.diary.data

import androidx.room.withTransaction

import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.domain.requireValidDailyItem

internal suspend fun RoomDiaryRepository.addDailyItemWork(item: DailyChecklistItem) {
    requireValidDailyItem(item)
    // Validation runs first; the duplicate check and insert then commit together.
    database.withTransaction {
        addDailyItemTransaction(item)
    }
}
