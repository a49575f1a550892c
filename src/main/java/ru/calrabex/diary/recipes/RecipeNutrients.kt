package ru.calrabex.diary.recipes

import kotlinx.serialization.Serializable

/**
 * Includes calories, protein, fat, carbs.
 */
@Serializable
data class RecipeNutrients(
    val kcal: Double,
    val proteinG: Double,
    val fatG: Double,
    val carbsG: Double,
)
