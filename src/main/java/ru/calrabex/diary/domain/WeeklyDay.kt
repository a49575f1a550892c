/*
 * Pairs a calendar date with a flag for whether it has data.
 */
package ru.calrabex.diary.domain

import java.time.LocalDate

data class WeeklyDay(
    val date: LocalDate,
    val hasData: Boolean,
)
