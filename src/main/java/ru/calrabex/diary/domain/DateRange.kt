package ru.calrabex.diary.domain

import java.time.LocalDate

/** Календарный диапазон дат; начало не может быть позже окончания. */
data class DateRange(
    val from: LocalDate,
    val to: LocalDate,
) {
    init {
        // Equal dates form a one-day range; a reversed range throws IllegalArgumentException.
        require(!from.isAfter(to)) { "Начало периода позже окончания" }
    }
}
