package ru.calrabex.diary.data

import androidx.room.withTransaction
import java.time.LocalDate
import ru.calrabex.diary.domain.DailyChecklistMark
import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.domain.requireValidDailyItemSchedule
import ru.calrabex.diary.domain.requireValidDailyMark

internal suspend fun RoomDiaryRepository.markDailyItemFromReminder(
    itemId: String,
    date: LocalDate,
    expectedSchedule: DailyItemSchedule,
    updatedAtMillis: Long,
): Boolean {
    // Invalid input throws here, before any transaction opens.
    requireValidDailyItemSchedule(expectedSchedule)
    val checklistMark = DailyChecklistMark(itemId, date.toString(), true, updatedAtMillis)
    requireValidDailyMark(checklistMark)
    // Checks and write run in one transaction; false means nothing was written.
    return database.withTransaction { markDailyItemInTransaction(itemId, date, expectedSchedule, checklistMark) }
}
