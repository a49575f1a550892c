/*
 * A serializable step total plus a flag saying whether it is complete.
 */
package ru.calrabex.diary.steps

import kotlinx.serialization.Serializable

@Serializable
data class StepReading(val total: Long, val complete: Boolean)
