package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

/**
 * Versioned nutrition target that applies from its effective date.
 */
@Serializable
data class NutritionGoalRevision(
    val id: String,
    val effectiveFrom: String,
    val createdAtMillis: Long,
    val targets: NutritionTargets?,
    val source: GoalSource,
    val profile: NutritionProfile? = null,
    val calculation: NutritionCalculation? = null,
    val note: String = ""
)
