/*
 * Bundles a meal with its revision and record id. By default, the manual-nutrition flag follows
 * the estimate's source, and the context text follows the meal's aiContext, or is empty.
 */
package ru.calrabex.diary.ui.forms

import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.NutritionSource

data class MealToolDraft(
    val meal: EntryPayload.Meal,
    val revision: Int,
    val recordId: String,
    val enabled: Boolean = true,
    val hasManualNutrition: Boolean = meal.nutritionEstimate?.source == NutritionSource.MANUAL,
    val isCurrent: () -> Boolean = { true },
    val aiContextValue: String = meal.aiContext.orEmpty(),
    val onAiContextChange: ((String) -> Unit)? = null,
)
