/*
 * Serializable holder for a recipe's unrounded nutrient values per portion.
 */
package ru.calrabex.diary.recipes

import kotlinx.serialization.Serializable

@Serializable
data class RecipeCalculation(
    val unroundedPerPortion: RecipeNutrients
)
