/*
 * Bundles a person's age, sex, height, weight and activity with an intent, risk settings and macro
 * preset, the last three defaulted.
 */
package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

/**
 * When decoded input omits intent, risk or macroPreset, kotlinx serialization fills in their
 * defaults.
 */
@Serializable
data class NutritionProfile(
    val ageYears: Int,
    val sex: FormulaSex,
    val heightCm: Double,
    val weightKg: Double,
    val activity: ActivityLevel,
    val intent: NutritionIntent = NutritionIntent.MAINTAIN,
    val risk: NutritionRisk = NutritionRisk(),
    val macroPreset: MacroPreset = MacroPreset.BALANCED,
)
