package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

/** Health conditions that change or stop the automatic calculation. */
@Serializable
data class NutritionRisk(
    val diabetesOrPrediabetes: Boolean = false,
    val kidneyDisease: Boolean = false,
    val pregnantOrBreastfeeding: Boolean = false,
    val hypoglycemiaMedication: Boolean = false,
)
