/*
 * Scales a meal's nutrition estimate by a portion factor for reuse. The estimate is validated
 * before and after scaling, and the amount is rewritten as a multiple of the original portion.
 */
package ru.calrabex.diary.domain

// Returns null when the factor is not a positive finite number or the nutrition is invalid before or after scaling.
fun EntryPayload.Meal.scaledReusableMeal(factor: Double): EntryPayload.Meal? {
    if (!factor.isFinite() || factor <= 0.0) return null
    val meal = asReusableMeal()
    val estimate = meal.nutritionEstimate
    if (estimate != null && validateNutrition(estimate).isNotEmpty()) return null
    // A factor of exactly 1 returns the reusable meal as is, so its amount text is not rewritten.
    if (factor == 1.0) return meal
    val scaledEstimate = estimate?.copy(
        caloriesKcalMin = estimate.caloriesKcalMin?.times(factor),
        caloriesKcalMax = estimate.caloriesKcalMax?.times(factor),
        proteinGramsMin = estimate.proteinGramsMin?.times(factor),
        proteinGramsMax = estimate.proteinGramsMax?.times(factor),
        fatGramsMin = estimate.fatGramsMin?.times(factor),
        fatGramsMax = estimate.fatGramsMax?.times(factor),
        carbsGramsMin = estimate.carbsGramsMin?.times(factor),
        carbsGramsMax = estimate.carbsGramsMax?.times(factor),
        estimatedPortionText = estimate.estimatedPortionText?.let { relativePortion(factor, it) },
    )
    // Multiplying can push values out of range, for example to infinity, so the scaled estimate is
    // validated again.
    if (scaledEstimate != null && validateNutrition(scaledEstimate).isNotEmpty()) return null
    return meal.copy(
        amount = relativePortion(factor, meal.amount?.takeIf(String::isNotBlank) ?: estimate?.estimatedPortionText),
        nutritionEstimate = scaledEstimate,
    )
}

private fun relativePortion(factor: Double, original: String?): String = "${formatDecimal(factor)} × исходная порция${original?.takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty()}"
