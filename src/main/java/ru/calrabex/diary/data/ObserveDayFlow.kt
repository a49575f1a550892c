package ru.calrabex.diary.data

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.calrabex.diary.domain.DaySnapshot

/**
 * Every value from source, whatever its type, only triggers a fresh read of this day.
 */
class ObserveDayFlow(
    private val source: Flow<*>,
    private val repository: RoomDiaryRepository,
    private val date: LocalDate,
) : Flow<DaySnapshot> {
    override suspend fun collect(collector: FlowCollector<DaySnapshot>) {
        source.collect(ObserveDayCollector(collector, repository, date))
    }
}
