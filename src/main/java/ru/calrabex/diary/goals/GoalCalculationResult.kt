/*
 * A nullable calculation with error and advisory lists, both empty by default, and an
 * individual-plan flag that defaults to false.
 */
package ru.calrabex.diary.goals

data class GoalCalculationResult(
    val calculation: NutritionCalculation?,
    val errors: List<String> = emptyList(),
    val advisories: List<String> = emptyList(),
    val requiresIndividualPlan: Boolean = false,
)
