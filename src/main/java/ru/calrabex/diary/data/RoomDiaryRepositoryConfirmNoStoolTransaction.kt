package ru.calrabex.diary.data

import java.time.LocalDate
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.DiaryRecord

// Fails if the day's stool episodes changed since the user saw them; otherwise deletes them and marks the day.
internal suspend fun RoomDiaryRepository.confirmNoStoolTransaction(
    date: LocalDate,
    expectedEpisodes: List<DiaryRecord>,
) {
    val dateText = date.toString()
    val currentEpisodes = dao.stoolEpisodes(dateText).map { it.toDomain() }
    // Order-insensitive comparison; a mismatch throws before any deletion, so nothing changes.
    require(currentEpisodes.toSet() == expectedEpisodes.toSet()) {
        "Записи стула изменились. Проверьте их и подтвердите ещё раз."
    }
    // A day with no stored row starts from defaults.
    val day = dao.day(dateText) ?: DayState(dateText).toEntity()
    currentEpisodes.forEach { dao.deleteRecord(it.id) }
    dao.saveDay(day.copy(noStoolConfirmed = true))
}
