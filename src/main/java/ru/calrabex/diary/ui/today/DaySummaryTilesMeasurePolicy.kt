/*
 * Splits the full incoming width into two columns around the gap, measures both children at the
 * row height, and lays them out as one row. Only the first two children are used, and fewer than
 * two throws.
 */
package ru.calrabex.diary.ui.today

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Places two tiles side by side with a 12.dp gap, both as tall as the taller one.
internal object DaySummaryTilesMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        tiles: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The gap is capped at the row width so that neither column width can go negative.
        val gap = 12.dp.roundToPx().coerceAtMost(constraints.maxWidth)
        // For a width of 301 with a 12 gap, the first tile gets 144 and the second gets 145, so
        // the odd pixel goes to the second.
        val firstWidth = (constraints.maxWidth - gap) / 2
        val secondWidth = constraints.maxWidth - gap - firstWidth
        // The taller intrinsic height is clamped to the parent's height bounds.
        val rowHeight = maxOf(
            tiles[0].maxIntrinsicHeight(firstWidth),
            tiles[1].maxIntrinsicHeight(secondWidth)
        ).coerceIn(constraints.minHeight, constraints.maxHeight)
        val first = tiles[0].measure(Constraints.fixed(firstWidth, rowHeight))
        val second = tiles[1].measure(Constraints.fixed(secondWidth, rowHeight))
        return layout(constraints.maxWidth, rowHeight) {
            first.placeRelative(x = 0, y = 0)
            // Relative placement mirrors both tiles in right-to-left layouts.
            second.placeRelative(x = firstWidth + gap, y = 0)
        }
    }
}
