package ru.calrabex.diary.domain

import java.time.LocalDate

/**
 * Недельная сводка дневника за окно от [from] до [to].
 */
data class WeeklySummary(
    val from: LocalDate,
    val to: LocalDate,
    val days: List<WeeklyDay>,

    val recordedDays: Int,

    val mealCount: Int,

    /** Выпито, в мл. */
    val drinkMillilitres: Long?,

    val nutrition: NutritionTotals,

    /** Сколько раз мерили в окне. */
    val pressureReadings: Int,
    /** Средние значения давления. */
    val averageSystolic: Double?,
    val averageDiastolic: Double?,

    val weightReadings: Int,
    val firstWeight: Double?,
    val lastWeight: Double?,

    val sleepMinutes: Long?,
    val sleepDays: Int,

    val steps: List<WeeklySteps>,

    val checklistDone: Int,
    val checklistDue: Int,
    /** Сколько раз поставлена отметка. */
    val checklistMarks: Int,
)
