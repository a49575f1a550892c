/*
 * Bundles a nutrient total with its label, tag and optional target.
 */
package ru.calrabex.diary.ui.today

import ru.calrabex.diary.domain.NutrientTotal

internal data class MacroReading(
    val label: String,
    val tag: String,
    val total: NutrientTotal,
    val target: Double?
)
