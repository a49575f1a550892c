package ru.calrabex.diary.data

import java.time.LocalDate

import kotlinx.serialization.encodeToString

import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.domain.requireValidDailyItem

internal suspend fun RoomDiaryRepository.setDailyItemScheduleTransaction(
    itemId: String,
    schedule: DailyItemSchedule,
) {
    val item = requireNotNull(dao.dailyItem(itemId)?.toDomain()) { "Пункт больше не существует" }
    val fromDate = LocalDate.parse(schedule.fromDate)
    // Schedules starting on or after the new one are replaced by it.
    val updatedItem = item.copy(
        schedules = item.schedules
            .filter { LocalDate.parse(it.fromDate).isBefore(fromDate) }
            .plus(schedule),
    )
    // The merged list is validated as a whole, not just the new schedule.
    updatedItem.requireValidDailyItem()
    dao.setDailyItemSchedule(
        id = itemId,
        scheduleJson = diaryJson.encodeToString(updatedItem.schedules),
    )
}
