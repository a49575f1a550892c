/*
 * Serializable record of one nutrition computation: resting and maintenance kcal, activity factor,
 * adjustment fraction and the resulting targets.
 */
package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

@Serializable
data class NutritionCalculation(
    val restingKcal: Double,
    val maintenanceKcal: Double,
    val activityFactor: Double,
    val adjustmentFraction: Double,
    val targets: NutritionTargets,
    val formulaVersion: String = "mifflin-st-jeor-v1",
)
