/*
 * Serializable origin of a nutrition estimate: AI, manual entry or recipe.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
enum class NutritionSource {
    AI,
    MANUAL,
    RECIPE,
}
