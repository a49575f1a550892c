/*
 * Serializable counter snapshot; every field has a default, so missing keys decode to nulls and an
 * empty map.
 */
package ru.calrabex.diary.steps

import kotlinx.serialization.Serializable

@Serializable
data class CounterState(
    val date: String? = null,
    val bootId: String? = null,
    val counter: Long? = null,
    val days: Map<String, StepReading> = emptyMap(),
)
