/*
 * Summed min–max range of one nutrient, with contributor count and approximation flag.
 */
package ru.calrabex.diary.domain

data class NutrientTotal(
    val min: Double?,
    val max: Double?,
    val knownCount: Int,
    val approximate: Boolean = false,
)
