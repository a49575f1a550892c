package ru.calrabex.diary.data

import androidx.room.withTransaction

import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.domain.requireValidDailyItemSchedule

suspend fun RoomDiaryRepository.setDailyItemSchedule(
    itemId: String,
    schedule: DailyItemSchedule,
) {
    // Only this schedule is checked here; the merged item is checked inside the transaction.
    schedule.requireValidDailyItemSchedule()
    database.withTransaction {
        setDailyItemScheduleTransaction(itemId, schedule)
    }
}
