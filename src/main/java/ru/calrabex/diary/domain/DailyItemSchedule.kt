package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

/** Расписание ежедневного дела. */
@Serializable
data class DailyItemSchedule(
    val fromDate: String,
    val weekdays: List<Int> = (1..7).toList(),
    val reminderTime: String? = null,
)
