package ru.calrabex.diary.data

import ru.calrabex.diary.domain.DayState

internal suspend fun RoomDiaryRepository.saveDayInTransaction(state: DayState) {
    // Confirming no stool is refused while stool episodes remain for that date.
    require(!state.noStoolConfirmed || dao.stoolEpisodes(state.localDate).isEmpty()) {
        "Сначала подтвердите удаление записанных эпизодов стула"
    }
    dao.saveDay(state.toEntity())
}
