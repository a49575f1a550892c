/*
 * Lists the step sources usable right now, with MANUAL always offered, and reads one day's steps
 * from a chosen source.
 */
package ru.calrabex.diary.steps

import java.time.LocalDate

import ru.calrabex.diary.domain.StepSource

class StepSources(
    private val sensorAvailable: () -> Boolean,
    private val healthAvailable: () -> Boolean,
    private val storedRead: suspend (LocalDate, StepSource) -> StepReading?,
    private val healthRead: suspend (LocalDate) -> StepReading? = { null },
) {
    fun available(): List<StepSource> = buildList {
        add(StepSource.MANUAL)
        if (sensorAvailable()) add(StepSource.SENSOR)
        if (healthAvailable()) add(StepSource.HEALTH_CONNECT)
    }

    suspend fun readDay(date: LocalDate, source: StepSource): StepReading? {
        // An unavailable source yields null; for example, SENSOR without a sensor never reaches
        // storedRead.
        if (source !in available()) return null
        // Health Connect goes through healthRead, which defaults to null; every other source uses
        // storedRead.
        return if (source == StepSource.HEALTH_CONNECT) {
            healthRead(date)
        } else {
            storedRead(date, source)
        }
    }
}
