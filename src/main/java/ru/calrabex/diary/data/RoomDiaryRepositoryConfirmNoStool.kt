package ru.calrabex.diary.data

import androidx.room.withTransaction
import java.time.LocalDate
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload

internal suspend fun RoomDiaryRepository.confirmNoStool(
    date: LocalDate,
    expectedEpisodes: List<DiaryRecord>,
) {
    require(
        expectedEpisodes.all {
            it.localDate == date.toString() && it.payload is EntryPayload.Stool
        },
    )
    // Duplicate ids are rejected here because the transaction compares sets, where duplicates
    // would collapse unnoticed.
    require(expectedEpisodes.map { it.id }.toSet().size == expectedEpisodes.size)
    database.withTransaction {
        confirmNoStoolTransaction(date, expectedEpisodes)
    }
}
