package ru.calrabex.diary.data

import ru.calrabex.diary.domain.DailyChecklistItem

internal suspend fun RoomDiaryRepository.addDailyItemTransaction(item: DailyChecklistItem) {
    // Check-then-insert on the id stays atomic only inside the caller's transaction.
    require(dao.dailyItem(item.id) == null) { "Пункт с таким идентификатором уже существует" }
    dao.addDailyItem(item.toEntity())
}
