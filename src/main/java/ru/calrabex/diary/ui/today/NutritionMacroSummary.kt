/*
 * Shows the day's protein, fat and carbohydrate totals, optionally against gram targets.
 * NutritionMacroSummary builds three MacroReading entries in a fixed order and picks one of three
 * layouts: a compact label-and-value strip, a column-aligned grid, or a stacked per-macro list.
 * The choice depends on the compact flag, the available width and the font scale. In the
 * non-compact layouts each macro gets a GoalProgress that drives a GoalRangeBar and an optional
 * balance notice. MacroGridRow keeps grid rows aligned by giving each macro an equal-weight cell,
 * and withJoinedGrams keeps a number and its gram unit on one line.
 */
package ru.calrabex.diary.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.domain.NutritionTotals
import ru.calrabex.diary.domain.coverage
import ru.calrabex.diary.domain.display
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.goals.GoalProgress
import ru.calrabex.diary.goals.GoalProgressStatus
import ru.calrabex.diary.goals.NutritionTargets
import ru.calrabex.diary.goals.goalProgress
import ru.calrabex.diary.ui.goals.GoalRangeBar
import ru.calrabex.diary.ui.goals.nutritionGoalBalanceLabel
import ru.calrabex.diary.ui.theme.LocalDiaryPalette

/**
 * With compact set, only labels and totals are drawn and targets is ignored. With targets null,
 * the full layout still shows coverage but leaves out the target label, range bar and balance
 * rows.
 */
@Composable
fun NutritionMacroSummary(
    totals: NutritionTotals,
    targets: NutritionTargets?,
    compact: Boolean = false
) {
    val contentColor = LocalDiaryPalette.current.heroForeground
    // Secondary text uses the hero foreground at 83% opacity, so labels, coverage and targets
    // recede behind the totals while keeping the same hue.
    val mutedContent = contentColor.copy(alpha = 0.83f)
    // Order matters here: goalProgressByMacro and the stacked layout index into this list, so both
    // rely on protein, fat and carbs keeping these positions. The second argument becomes the
    // test-tag suffix.
    val macros = listOf(
        MacroReading("Белки", "protein", totals.protein, targets?.proteinGrams),
        MacroReading("Жиры", "fat", totals.fat, targets?.fatGrams),
        MacroReading("Углеводы", "carbs", totals.carbs, targets?.carbsGrams)
    )

    // The compact branch returns early, so goal progress is never computed for it.
    if (compact) {
        val fontScale = LocalDensity.current.fontScale
        // Above 130% font scale, three side-by-side columns would leave little width per label, so
        // each macro gets its own full-width block, one under another.
        if (fontScale > 1.3f) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                macros.forEach { macro ->
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = macro.label,
                            style = MaterialTheme.typography.labelLarge
                        )
                        Text(
                            text = macro.total.display("г").withJoinedGrams(),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
        } else {
            // Each column takes weight 1f, so the three macros share the width equally after the
            // two 12dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                macros.forEach { macro ->
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = macro.label,
                            color = mutedContent,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            text = macro.total.display("г").withJoinedGrams(),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
        }
        return
    }

    // One GoalProgress per macro, in the same order as macros, built from the target (null when
    // targets is null), the total and the count of eligible entries.
    val goalProgressByMacro = macros.map { goalProgress(it.target, it.total, totals.eligibleCount) }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val fontScale = LocalDensity.current.fontScale
        // The width threshold grows with font scale. At scale 1.0 the grid needs 300dp and at 1.5
        // it needs 450dp, so a 400dp container shows the grid with normal text but stacks with
        // enlarged text.
        val shouldStackMacroDetails = maxWidth < 300.dp * fontScale
        if (!shouldStackMacroDetails) {
            // Each attribute is its own MacroGridRow, so values, labels, coverage and targets line
            // up by column across rows.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                MacroGridRow(macros) { macro ->
                    Text(
                        text = macro.total.display("г").withJoinedGrams(),
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center
                    )
                }
                MacroGridRow(macros) { macro ->
                    Text(
                        text = macro.label,
                        style = MaterialTheme.typography.labelMedium,
                        textAlign = TextAlign.Center
                    )
                }
                // Coverage text is derived from each total together with the day's eligible entry
                // count.
                MacroGridRow(macros) { macro ->
                    Text(
                        text = macro.total.coverage(totals.eligibleCount),
                        color = mutedContent,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (targets != null) {
                    // The test tag carries the macro's tag, for example nutrition.goal.fat, so
                    // each target label can be found on its own.
                    MacroGridRow(macros) { macro ->
                        Text(
                            text = macro.targetLabel(),
                            modifier = Modifier.testTag("nutrition.goal.${macro.tag}"),
                            color = mutedContent,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Each Box keeps its weight and 5dp height even when no bar is drawn, so
                        // every bar stays under its own column.
                        goalProgressByMacro.forEach { progress ->
                            Box(modifier = Modifier
                                .weight(1f)
                                .height(5.dp)) {
                                val min = progress.progressMin
                                val max = progress.progressMax
                                // A bar is drawn only when the progress has both bounds; otherwise
                                // the cell stays empty but still takes its space.
                                if (min != null && max != null) {
                                    GoalRangeBar(
                                        min = min,
                                        max = max,
                                        color = contentColor
                                    )
                                }
                            }
                        }
                    }
                    // The notice row is added only if at least one macro is above or crossing its
                    // target, which avoids an empty spaced row. Macros without a notice leave
                    // their cell blank.
                    if (goalProgressByMacro.any { it.hasBalanceNotice() }) {
                        MacroGridRow(macros) { macro ->
                            val progress = goalProgressByMacro[macros.indexOf(macro)]
                            if (progress.hasBalanceNotice()) {
                                Text(
                                    text = nutritionGoalBalanceLabel(progress, "г"),
                                    modifier = Modifier.testTag("nutrition.goal.${macro.tag}.balance"),
                                    color = mutedContent,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // Stacked layout: one block per macro, with a faint divider between blocks.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                macros.forEachIndexed { index, macro ->
                    val progress = goalProgressByMacro[index]
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // At large font scale, label and value sit on separate lines. Otherwise
                        // they share a row where the value takes two thirds of the width and is
                        // end-aligned.
                        if (fontScale > 1.3f) {
                            Text(
                                text = macro.label,
                                style = MaterialTheme.typography.labelMedium
                            )
                            Text(
                                text = macro.total.display("г").withJoinedGrams(),
                                style = MaterialTheme.typography.titleMedium
                            )
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text(
                                    text = macro.label,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.labelMedium
                                )
                                Text(
                                    text = macro.total.display("г").withJoinedGrams(),
                                    modifier = Modifier.weight(2f),
                                    style = MaterialTheme.typography.titleMedium,
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                        // The same rule applies to coverage and target: one under the other at
                        // large scale, otherwise split into two equal halves with the target
                        // end-aligned.
                        if (fontScale > 1.3f) {
                            Text(
                                text = macro.total.coverage(totals.eligibleCount),
                                color = mutedContent,
                                style = MaterialTheme.typography.bodySmall
                            )
                            if (targets != null) {
                                Text(
                                    text = macro.targetLabel(),
                                    modifier = Modifier.testTag("nutrition.goal.${macro.tag}"),
                                    color = mutedContent,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text(
                                    text = macro.total.coverage(totals.eligibleCount),
                                    modifier = Modifier.weight(1f),
                                    color = mutedContent,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                if (targets != null) {
                                    Text(
                                        text = macro.targetLabel(),
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("nutrition.goal.${macro.tag}"),
                                        color = mutedContent,
                                        textAlign = TextAlign.End,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                        // The bar and notice appear only when targets were supplied, even though
                        // progress was computed for every macro.
                        if (targets != null) {
                            val min = progress.progressMin
                            val max = progress.progressMax
                            if (min != null && max != null) {
                                GoalRangeBar(min = min, max = max, color = contentColor)
                            }
                            if (progress.hasBalanceNotice()) {
                                Text(
                                    text = nutritionGoalBalanceLabel(progress, "г"),
                                    modifier = Modifier.testTag("nutrition.goal.${macro.tag}.balance"),
                                    color = mutedContent,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    // Dividers go only between blocks, so none follows the last macro.
                    if (index != macros.lastIndex) {
                        HorizontalDivider(color = contentColor.copy(alpha = 0.1f))
                    }
                }
            }
        }
    }
}

/**
 * Lays out one equal-weight cell per macro with 12dp gaps. The content lambda renders a single
 * macro, and a lambda that draws nothing still reserves its cell, which keeps later rows aligned.
 */
@Composable
private fun MacroGridRow(
    macros: List<MacroReading>,
    content: @Composable (MacroReading) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        macros.forEach { macro ->
            Box(modifier = Modifier.weight(1f)) {
                content(macro)
            }
        }
    }
}

private fun MacroReading.targetLabel(): String {
    // Formats the target with a non-breaking space before the unit. A null target, as when a macro
    // has no goal, yields the fixed no-target text instead of a number.
    return target?.let { "Цель: ${formatDecimal(it)}\u00A0г" } ?: "Цель не задана"
}

private fun GoalProgress.hasBalanceNotice(): Boolean {
    // Only being above the target or crossing it triggers a notice; any other status shows none.
    return status == GoalProgressStatus.ABOVE_TARGET || status == GoalProgressStatus.CROSSES_TARGET
}

internal fun String.withJoinedGrams(): String {
    return replace(" г", "\u00A0г")
}
