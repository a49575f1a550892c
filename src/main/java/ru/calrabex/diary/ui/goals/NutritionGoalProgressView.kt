/*
 * Renders the nutrition-goal part of a diary card with Compose: a target line, an optional
 * progress bar and a balance text for one nutrient, plus buttons for editing goals and asking the
 * AI for help. NutritionGoalValue calls goalProgress once and passes the same GoalProgress to
 * GoalRangeBar and nutritionGoalBalanceLabel, so the bar and the text always describe the same
 * figures. NutritionGoalActions decides which GoalCardAction buttons to show from whether the goal
 * revision has targets and an AI callback, then lays them out by available width. Every colour is
 * the palette's heroForeground at a different alpha.
 */
package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.formatNutritionNumber
import ru.calrabex.diary.domain.NutrientTotal
import ru.calrabex.diary.goals.GoalAiTopic
import ru.calrabex.diary.goals.GoalProgress
import ru.calrabex.diary.goals.GoalProgressStatus
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.goalProgress
import ru.calrabex.diary.ui.theme.LocalDiaryPalette

/**
 * Shows one nutrient's target and progress. The tag goes on the target text and is also the prefix
 * of the balance text's tag, "$tag.balance". A null target shows the "not set" text, and progress
 * is still computed from it.
 */
@Composable
internal fun NutritionGoalValue(
    target: Double?,
    total: NutrientTotal,
    eligible: Int,
    unit: String,
    tag: String,
    showBalance: Boolean = false,
) {
    val foreground = LocalDiaryPalette.current.heroForeground
    val progress = goalProgress(target, total, eligible)
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            when {
                target == null -> "Цель не задана"
                else -> "Ориентир: ${formatDecimal(target)} $unit"
            },
            modifier = Modifier.testTag(tag),
            color = foreground.copy(alpha = 0.83f),
            style = MaterialTheme.typography.bodySmall,
        )
        // The bar is drawn only when goalProgress supplies both bounds. If either bound is null,
        // no bar appears at all.
        if (progress.progressMin != null && progress.progressMax != null) {
            GoalRangeBar(progress.progressMin, progress.progressMax, foreground)
        }
        // The balance line appears when the caller asks for it, or on its own when the status is
        // ABOVE_TARGET or CROSSES_TARGET. So going over or straddling the goal is reported even
        // when showBalance is false.
        if (showBalance || progress.status in listOf(GoalProgressStatus.ABOVE_TARGET, GoalProgressStatus.CROSSES_TARGET)) {
            Text(
                nutritionGoalBalanceLabel(progress, unit),
                modifier = Modifier.testTag("$tag.balance"),
                color = foreground.copy(alpha = 0.83f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Maps every GoalProgressStatus to a fixed Russian text. The when has no else branch, so a new
 * status will not compile until it is handled here. For BELOW_TARGET and ABOVE_TARGET the balances
 * are read with !!, so goalProgress must fill balanceMin and balanceMax for those statuses, or
 * this throws.
 */
internal fun nutritionGoalBalanceLabel(value: GoalProgress, unit: String): String {
    // Equal bounds print as one number. Otherwise the bounds are joined by an en dash, as in
    // "120–300".
    fun range(min: Double, max: Double): String =
        if (min == max) {
            formatNutritionNumber(min)
        } else {
            "${formatNutritionNumber(min)}–${formatNutritionNumber(max)}"
        }

    // The "≈ " prefix is added only to the two numeric statuses below. The other texts ignore the
    // approximate flag.
    val approximate = if (value.approximate) "≈ " else ""
    return when (value.status) {
        GoalProgressStatus.NO_TARGET -> "Дневной ориентир не задан"
        GoalProgressStatus.NO_DATA -> "Нет данных о потреблении"
        GoalProgressStatus.PARTIAL -> "Неполные КБЖУ: остаток неизвестен"
        GoalProgressStatus.INVALID_DATA -> "Недостаточно корректных данных для сравнения"
        GoalProgressStatus.BELOW_TARGET ->
            "До цели по записям: $approximate${
                range(value.balanceMin!!, value.balanceMax!!)
            } $unit"
        // Negating and swapping keeps the printed range in ascending order. For example,
        // balanceMin −300 and balanceMax −120 become "120–300", shown as an amount over the goal.
        GoalProgressStatus.ABOVE_TARGET ->
            "Выше цели по записям: $approximate${
                range(-value.balanceMax!!, -value.balanceMin!!)
            } $unit"
        GoalProgressStatus.AT_TARGET -> "По записям — на уровне цели"
        GoalProgressStatus.CROSSES_TARGET -> "Диапазон оценки по записям охватывает цель"
    }
}

/**
 * Draws a 5 dp track with two fills from the left: max in a light tint, then min in a darker tint
 * on top. The span between them shows the uncertainty of the estimate. For example, min 0.4 and
 * max 0.6 on a 200 px bar give 120 px light and 80 px dark. Fractions are clamped to 0..1, so an
 * overshoot fills the bar. The semantics are cleared because the texts carry the meaning for
 * accessibility.
 */
@Composable
internal fun GoalRangeBar(min: Double, max: Double, color: Color) {
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(5.dp)
            .clearAndSetSemantics {},
    ) {
        val radius = CornerRadius(size.height)
        drawRoundRect(color = color.copy(alpha = 0.12f), cornerRadius = radius)
        val maxWidth = max.coerceIn(0.0, 1.0).toFloat() * size.width
        val minWidth = min.coerceIn(0.0, 1.0).toFloat() * size.width
        // A fraction of zero or less clamps to width 0. The fill is skipped then, so no zero-width
        // rounded rectangle is drawn.
        if (maxWidth > 0f) {
            drawRoundRect(
                color = color.copy(alpha = 0.30f),
                size = androidx.compose.ui.geometry.Size(maxWidth, size.height),
                cornerRadius = radius,
            )
        }
        if (minWidth > 0f) {
            drawRoundRect(
                color = color.copy(alpha = 0.82f),
                size = androidx.compose.ui.geometry.Size(minWidth, size.height),
                cornerRadius = radius,
            )
        }
    }
}

@Composable
internal fun NutritionGoalActions(goal: NutritionGoalUi) {
    val foreground = LocalDiaryPalette.current.heroForeground
    // The goal counts as "configured" only when a revision exists and its targets are non-null.
    // This one flag controls the status texts and which buttons appear.
    val configured = goal.revision?.targets != null
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (configured) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The configured flag guarantees revision is non-null here. Any source other than
                // CALCULATED is labelled as manual entry.
                Text(
                    if (goal.revision!!.source == GoalSource.CALCULATED) {
                        "Цели подтверждены · расчёт по формуле"
                    } else {
                        "Цели подтверждены · ручной ввод"
                    },
                    color = foreground.copy(alpha = 0.83f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Сравнение учитывает только внесённые записи.",
                    color = foreground.copy(alpha = 0.83f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        goal.weightUpdate?.let { status ->
            Text(status, color = foreground, style = MaterialTheme.typography.bodySmall)
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The width limit grows with the user's font scale. At fontScale 1.5, any width under
            // 420 dp stacks the two buttons vertically so their enlarged labels are not squeezed.
            val compact = maxWidth < 280.dp * LocalDensity.current.fontScale
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The AI buttons appear only when targets are set and an onAskAi callback was
                // supplied. Otherwise a single full-width button is shown: "setup" before targets
                // exist, "edit" after.
                if (configured && goal.onAskAi != null) {
                    if (compact) {
                        GoalCardAction(
                            "Мои цели",
                            "nutrition.goal.edit",
                            goal.onEdit,
                            Modifier.fillMaxWidth(),
                        )
                        GoalCardAction(
                            "Что на ужин?",
                            "nutrition.goal.dinner",
                            { goal.onAskAi.invoke(GoalAiTopic.DINNER) },
                            Modifier.fillMaxWidth(),
                        )
                    } else {
                        // IntrinsicSize.Min height together with fillMaxHeight on each button
                        // makes both buttons as tall as the taller one when a label wraps.
                        Row(
                            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            GoalCardAction(
                                "Мои цели",
                                "nutrition.goal.edit",
                                goal.onEdit,
                                Modifier.weight(1f).fillMaxHeight(),
                            )
                            GoalCardAction(
                                "Что на ужин?",
                                "nutrition.goal.dinner",
                                { goal.onAskAi.invoke(GoalAiTopic.DINNER) },
                                Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    }
                    GoalCardAction(
                        "Разобрать день с ИИ",
                        "nutrition.goal.review",
                        { goal.onAskAi.invoke(GoalAiTopic.DAY_REVIEW) },
                        Modifier.fillMaxWidth(),
                    )
                } else {
                    GoalCardAction(
                        if (configured) "Мои цели" else "Настроить цели",
                        if (configured) "nutrition.goal.edit" else "nutrition.goal.setup",
                        goal.onEdit,
                        Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Shared button style. The 48 dp minimum height keeps a usable touch target, and the test tag is
 * chained after the caller's modifier, so width and weight set by the caller still apply.
 */
@Composable
private fun GoalCardAction(
    label: String,
    tag: String,
    action: () -> Unit,
    modifier: Modifier,
) {
    val foreground = LocalDiaryPalette.current.heroForeground
    FilledTonalButton(
        onClick = action,
        modifier = modifier
            .heightIn(min = 48.dp)
            .testTag(tag),
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = foreground.copy(alpha = 0.08f),
            contentColor = foreground,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
    ) { Text(label, textAlign = TextAlign.Center) }
}
