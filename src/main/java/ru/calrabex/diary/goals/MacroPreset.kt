/*
 * Serializable presets that split a total between protein, fat and carbs in whole percents, each
 * with a display title.
 */
package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

@Serializable
enum class MacroPreset(
    val title: String,
    val proteinPercent: Int,
    val fatPercent: Int,
    val carbsPercent: Int,
) {
    /**
     * Each preset's three percents add up to 100: 20+30+50 here and 25+30+45 below.
     */
    BALANCED(
        title = "Базовый · Б20 / Ж30 / У50",
        proteinPercent = 20,
        fatPercent = 30,
        carbsPercent = 50,
    ),

    MORE_PROTEIN(
        title = "Б25 / Ж30 / У45",
        proteinPercent = 25,
        fatPercent = 30,
        carbsPercent = 45,
    ),
}
