/*
 * Holds one recipe ingredient as a serializable record; sourceFoodCode defaults to null when
 * absent.
 */
package ru.calrabex.diary.recipes

import kotlinx.serialization.Serializable

@Serializable
data class RecipeIngredient(
    val foodId: String,
    val name: String,
    val grams: Double,
    val weightBasis: String,
    val sourceFoodCode: String? = null,
)
