/*
 * Bundles nine theme colors into one value; being a data class, it compares by fields and supports
 * copy().
 */
package ru.calrabex.diary.ui.theme

import androidx.compose.ui.graphics.Color

data class DiaryPalette(
  val heroBackground: Color,
  val heroForeground: Color,
  val accent: Color,
  val onAccent: Color,
  val softAccent: Color,
  val panelTint: Color,
  val protein: Color,
  val fat: Color,
  val carbs: Color,
)
