/*
 * Turns each DiarySymbol's path text into a stroked vector once and draws it as a 24 dp Material
 * icon; recordSymbol maps a record type string to a symbol.
 */
package ru.calrabex.diary.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Every enum entry gets a vector in a 24 by 24 viewport with only a rounded 1.65 stroke and no
 * fill; Icon's tint replaces the black stroke color when drawn.
 */
private val iconVectors: Map<DiarySymbol, ImageVector> = DiarySymbol.entries.associateWith { symbol ->
    ImageVector.Builder(
        name = symbol.name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathParser().parsePathString(symbol.drawing).toNodes(),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.65f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

@Composable
fun DiaryIcon(symbol: DiarySymbol, description: String? = null, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // getValue cannot miss, because the map holds a key for every DiarySymbol entry.
    Icon(imageVector = iconVectors.getValue(symbol), contentDescription = description, modifier = modifier.size(24.dp), tint = tint)
}

/**
 * Any type string not listed here, including an empty one, falls back to Stool.
 */
fun recordSymbol(type: String): DiarySymbol = when (type) {
    "water" -> DiarySymbol.Water
    "weight" -> DiarySymbol.Weight
    "steps" -> DiarySymbol.Steps
    "sleep" -> DiarySymbol.Moon
    "meal" -> DiarySymbol.Meal
    "pressure" -> DiarySymbol.Pressure
    else -> DiarySymbol.Stool
}
