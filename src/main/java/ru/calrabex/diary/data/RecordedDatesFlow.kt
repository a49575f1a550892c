package ru.calrabex.diary.data

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each upstream value must be a List of ISO date strings; other shapes throw, and duplicate dates
 * collapse in the Set.
 */
private class RecordedDatesFlow(private val source: Flow<Any?>) : Flow<Set<LocalDate>> {
    override suspend fun collect(collector: FlowCollector<Set<LocalDate>>) = source.collect { value ->
        collector.emit((value as List<*>).map { date -> LocalDate.parse(date as String) }.toSet())
    }
}
