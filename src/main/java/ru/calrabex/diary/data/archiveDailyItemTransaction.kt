package ru.calrabex.diary.data

import java.time.LocalDate

internal suspend fun RoomDiaryRepository.archiveDailyItemTransaction(itemId: String, fromDate: LocalDate) {
    val item = dao.dailyItem(itemId)?.toDomain()
    require(item != null) { "Пункт больше не существует" }
    require(!fromDate.isBefore(LocalDate.parse(item.startDate))) {
        "Дата завершения раньше начала пункта"
    }
    // Re-archiving only moves the date earlier; an existing earlier archive date is kept.
    val archivedFrom = item.archivedFrom?.let { minOf(LocalDate.parse(it), fromDate) } ?: fromDate
    dao.archiveDailyItem(itemId, archivedFrom.toString())
}
