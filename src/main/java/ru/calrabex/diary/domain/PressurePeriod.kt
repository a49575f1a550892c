/*
 * Serializable enum with exactly two values, MORNING and EVENING.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
public enum class PressurePeriod {
    MORNING,
    EVENING
}
