package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

/**
 * Daily targets stored in a revision; macros left null are not tracked.
 */
@Serializable
data class NutritionTargets(
    val caloriesKcal: Double,
    val proteinGrams: Double? = null,
    val fatGrams: Double? = null,
    val carbsGrams: Double? = null,
)
