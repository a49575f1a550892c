/*
 * Turns raw step-counter readings into per-day totals in a StepStore, kept beside the last
 * counter, its date and boot id. record adds the rise since that reading only when date and boot
 * match; otherwise the reading becomes a new baseline and adds zero. markGap clears the baseline,
 * and reseedFromRecords rebuilds the days from sensor records. Every method locks one shared
 * companion object, so instances over one store cannot interleave.
 */
package ru.calrabex.diary.steps

import java.time.LocalDate
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource

class StepAccumulator(
    private val store: StepStore = MemoryStepStore(),
) {
    fun record(date: LocalDate, bootId: String, counter: Long): StepReading = synchronized(lock) {
        require(counter >= 0 && bootId.isNotBlank())
        val state = store.load()
        val dateText = date.toString()
        val previous = state.days[dateText]?.total ?: 0L
        // Example: a stored counter of 1000 and a new 1250 on the same day and boot give a delta
        // of 250; a lower counter or a new day adds 0.
        val delta = if (state.date == dateText && state.bootId == bootId && state.counter != null && counter >= state.counter)
            counter - state.counter else 0L
        val reading = StepReading(Math.addExact(previous, delta), false)
        store.save(CounterState(dateText, bootId, counter, state.days + (dateText to reading)))
        reading
    }

    fun reseedFromRecords(records: List<DiaryRecord>) = synchronized(lock) {
        val days = records
            .filter { (it.payload as? EntryPayload.Steps)?.source == StepSource.SENSOR }
            .groupBy(DiaryRecord::localDate)
            .mapValues { (_, entries) ->
                val current = entries.maxBy(DiaryRecord::updatedAtMillis).payload as EntryPayload.Steps
                require(current.total >= 0)
                StepReading(current.total, current.complete)
            }
        store.save(CounterState(days = days))
    }

    fun markGap() = synchronized(lock) {
        val state = store.load()
        store.save(state.copy(date = null, bootId = null, counter = null))
    }

    fun read(date: LocalDate): StepReading? = synchronized(lock) { store.load().days[date.toString()] }

    companion object { private val lock = Any() }
}
