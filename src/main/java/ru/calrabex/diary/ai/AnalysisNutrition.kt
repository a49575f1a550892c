/*
 * Holds nutrition estimates as nullable min/max ranges per nutrient, plus an approximate flag, a
 * portion basis and optional portion text, all serializable with kotlinx.serialization.
 */
package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable
import ru.calrabex.diary.domain.PortionBasis

/**
 * Fields with defaults may be left out when decoding; calories and carbs have no defaults, so they
 * must be present, even if null.
 */
@Serializable
data class AnalysisNutrition(
    val caloriesKcalMin: Double?,
    val caloriesKcalMax: Double?,
    val carbsGramsMin: Double?,
    val carbsGramsMax: Double?,
    val approximate: Boolean,
    val proteinGramsMin: Double? = null,
    val proteinGramsMax: Double? = null,
    val fatGramsMin: Double? = null,
    val fatGramsMax: Double? = null,
    val portionBasis: PortionBasis = PortionBasis.USER,
    val estimatedPortionText: String? = null,
)
