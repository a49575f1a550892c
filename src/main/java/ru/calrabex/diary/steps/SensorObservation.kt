/*
 * One step-counter reading: day, raw hardware counter value and the gate's observation epoch.
 */
package ru.calrabex.diary.steps

import java.time.LocalDate

data class SensorObservation(
    val date: LocalDate,
    val counter: Long,
    val epoch: Long,
)
