/*
 * Holds a pause flag, a revision that starts at zero, and an optional reconciliation error.
 */
package ru.calrabex.diary.steps

data class SensorGateState(val paused: Boolean = false, val revision: Long = 0, val reconciliationError: String? = null)
