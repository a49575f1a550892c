package ru.calrabex.diary.domain

data class NutritionTotals(
    val eligibleCount: Int,
    val calories: NutrientTotal,
    val protein: NutrientTotal,
    val fat: NutrientTotal,
    val carbs: NutrientTotal,
) {
    /**
     * Builds a new list on each read, ordered calories, protein, fat, carbs.
     */
    val fields: List<Pair<String, NutrientTotal>>
        get() = listOf("Калории" to calories, "Белки" to protein, "Жиры" to fat, "Углеводы" to carbs)
}
