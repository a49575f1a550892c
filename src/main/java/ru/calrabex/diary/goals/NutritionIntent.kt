/*
 * Lists the selectable nutrition intents, each pairing a Russian display title with a signed
 * calorie adjustment fraction, where negative values mean a reduction.
 */
package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

/** User-facing nutrition intent with its calorie adjustment. */
@Serializable
enum class NutritionIntent(
    val title: String,
    val adjustmentFraction: Double
) {
    MAINTAIN(
        title = "Поддерживать вес",
        adjustmentFraction = 0.0
    ),
    LOSE_GENTLY(
        title = "Постепенно снижать · −10%",
        adjustmentFraction = -0.10
    ),
    /**
     * This is the largest reduction here, and its title's percentage matches the fraction.
     */
    LOSE_MODERATELY(
        title = "Снижать · −15%",
        adjustmentFraction = -0.15
    )
}
