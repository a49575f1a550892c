package ru.calrabex.diary.data

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

class ObserveRecordedDatesCollector(
    private val downstream: FlowCollector<Set<LocalDate>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // Duplicate dates collapse into one, and a malformed ISO string throws from emit.
        downstream.emit(value.map(LocalDate::parse).toSet())
    }
}
