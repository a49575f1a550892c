package ru.calrabex.diary.data

import androidx.room.withTransaction
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.RecordValidation

private suspend fun RoomDiaryRepository.saveDayWithValidation(state: DayState) {
    require(RecordValidation.isValidDate(state.localDate)) { "Некорректная дата" }
    // The episode check and the write share one transaction, so neither can go stale.
    database.withTransaction { saveDayInTransaction(state) }
}
