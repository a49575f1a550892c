package ru.calrabex.diary.data

import java.time.LocalDate
import ru.calrabex.diary.domain.DailyChecklistMark
import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.isDueOn
import ru.calrabex.diary.domain.scheduleOn

internal suspend fun RoomDiaryRepository.markDailyItemInTransaction(
    itemId: String,
    date: LocalDate,
    expectedSchedule: DailyItemSchedule,
    checklistMark: DailyChecklistMark,
): Boolean {
    val item = dao.dailyItem(itemId)?.toDomain() ?: return false
    // False if the item is not due or its schedule differs from the caller's.
    if (!isDueOn(item, date) || scheduleOn(item, date) != expectedSchedule) return false
    val existing = dao.dailyMark(itemId, date.toString())
    // An already done mark is left untouched and reported as false.
    if (existing?.done == true) return false
    dao.ensureDay(DayState(date.toString()).toEntity())
    dao.saveDailyMark(checklistMark.toEntity())
    return true
}
