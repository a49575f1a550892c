package ru.calrabex.diary.domain

/** Недельная сводка шагов по источнику. */
data class WeeklySteps(
    val source: StepSource,
    val total: Long?,
    val observedDays: Int,
    val completeDays: Int,
)
