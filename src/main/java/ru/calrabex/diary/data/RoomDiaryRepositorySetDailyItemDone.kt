package ru.calrabex.diary.data

import java.time.LocalDate

import androidx.room.withTransaction

import ru.calrabex.diary.domain.DailyChecklistMark
import ru.calrabex.diary.domain.requireValidDailyMark

suspend fun RoomDiaryRepository.setDailyItemDone(
    itemId: String,
    date: LocalDate,
    done: Boolean,
    updatedAtMillis: Long,
) {
    val mark = DailyChecklistMark(
        itemId = itemId,
        date = date.toString(),
        done = done,
        updatedAtMillis = updatedAtMillis,
    )
    // Invalid input fails here, before any transaction is opened.
    mark.requireValidDailyMark()

    // The checks and the write run in one transaction, so they see the same rows.
    database.withTransaction {
        setDailyItemDoneTransaction(itemId, date, mark)
    }
}
