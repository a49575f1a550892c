/*
 * Holds one serializable nutrition estimate: each nutrient is an optional min/max range, and only
 * the model id and analysis time are required.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

/**
 * When decoding, any missing field falls back to its default value, while a missing modelId or
 * analyzedAtMillis makes decoding fail.
 */
@Serializable
data class NutritionEstimate(
    val caloriesKcalMin: Double? = null,
    val caloriesKcalMax: Double? = null,
    val carbsGramsMin: Double? = null,
    val carbsGramsMax: Double? = null,
    val modelId: String,
    val analyzedAtMillis: Long,
    val approximate: Boolean = true,
    val proteinGramsMin: Double? = null,
    val proteinGramsMax: Double? = null,
    val fatGramsMin: Double? = null,
    val fatGramsMax: Double? = null,
    val source: NutritionSource = NutritionSource.AI,
    val portionBasis: PortionBasis = PortionBasis.USER,
    val estimatedPortionText: String? = null,
)
