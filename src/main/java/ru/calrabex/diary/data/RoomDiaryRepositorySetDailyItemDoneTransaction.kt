package ru.calrabex.diary.data

import java.time.LocalDate

import ru.calrabex.diary.domain.DailyChecklistMark
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.isDueOn

internal suspend fun RoomDiaryRepository.setDailyItemDoneTransaction(
    itemId: String,
    date: LocalDate,
    mark: DailyChecklistMark,
) {
    val item = requireNotNull(dao.dailyItem(itemId)?.toDomain()) { "Пункт больше не существует" }
    // A mark before the item's start date is always rejected, even when it already exists.
    require(!date.isBefore(LocalDate.parse(item.startDate))) { "Отметка раньше начала пункта" }

    // On days the item is not scheduled, only an already existing mark may be changed.
    if (!item.isDueOn(date)) {
        requireNotNull(dao.dailyMark(itemId, date.toString())) {
            "В этот день пункт не запланирован. Можно изменить только существующую отметку."
        }
    }

    // Makes sure a day row exists for the date before its mark is saved.
    dao.ensureDay(DayState(date.toString()).toEntity())
    dao.saveDailyMark(mark.toEntity())
}
