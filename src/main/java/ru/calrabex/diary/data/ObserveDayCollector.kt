package ru.calrabex.diary.data

import androidx.room.withTransaction
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.dailyChecklistRows

class ObserveDayCollector(
    private val downstream: FlowCollector<DaySnapshot>,
    private val repository: RoomDiaryRepository,
    private val date: LocalDate,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // All four reads share one transaction, so a snapshot never mixes records, state and marks
        // from different writes.
        val snapshot = repository.database.withTransaction {
            val records = repository.dao.recordsForDay(date.toString()).map { repository.toDomain(it) }
            // A day with no stored row still yields a default state for that date.
            val state = repository.dao.day(date.toString())?.let { repository.toDomain(it) }
                ?: DayState(date.toString())
            val items = repository.dao.dailyItems().map { repository.toDomain(it) }
            val marks = repository.dao.dailyMarksForDay(date.toString()).map { repository.toDomain(it) }
            val rows = dailyChecklistRows(items, marks, date)
            // The "no stool" confirmation only holds while the day has no stool record.
            val noStoolConfirmed = state.noStoolConfirmed && records.none { it.payload is EntryPayload.Stool }
            DaySnapshot(state.copy(noStoolConfirmed = noStoolConfirmed), records, rows)
        }
        // Emitted after the transaction ends, so slow downstream work doesn't hold it open.
        downstream.emit(snapshot)
    }
}
