/*
 * Serializable sex choices, each with a Russian title and a constant resting adjustment of +5 or
 * −161.
 */
package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

@Serializable
enum class FormulaSex(
    val title: String,
    val restingAdjustment: Double,
) {
    MALE(title = "Мужской", restingAdjustment = 5.0),
    FEMALE(title = "Женский", restingAdjustment = -161.0),
}
