package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.comparisons.compareValues
import ru.calrabex.diary.domain.formatNutritionNumber
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.nutritionGoalForDate

internal fun autoApplyLabel(): String =
    "Новая версия целей применяется автоматически с даты начала. Прошлые дни остаются с прежними целями."

/**
 * The overview's choices: a new calculation, manual targets, disabling from a chosen date (only
 * while a goal is in force) and clearing (only when there is something to clear).
 */
@Composable
internal fun ColumnScope.GoalReviewContent(
    hasGoal: Boolean,
    hasHistory: Boolean,
    enabled: Boolean,
    onCalculate: () -> Unit,
    onManual: () -> Unit,
    onDisable: () -> Unit,
    onClear: () -> Unit,
) {
    // Takes ColumnScope, not RowScope, so it must sit inside a column; full width lets the body
    // text wrap at the column edge.
    if (!hasGoal) {
        Text(
            "Можно посмотреть предварительный расчёт для взрослого или ввести индивидуальные значения вручную. Итоги еды сохраняются и без целей.",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge
        )
    }
    Button(onCalculate, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("goals.calculate"), enabled) {
        Text("Посмотреть новый расчёт")
    }
    OutlinedButton(onManual, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("goals.manual"), enabled) {
        Text("Ввести цели вручную")
    }
    if (hasGoal) {
        TextButton(onDisable, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("goals.disable"), enabled) {
            Text("Выключить цели с выбранной даты")
        }
    }
    if (hasHistory) {
        TextButton(onClear, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("goals.clear"), enabled) {
            // Only label here drawn in the theme error colour, read from MaterialTheme when
            // composed, so it follows the active theme.
            Text(
                "Удалить профиль и историю целей",
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

/** Every revision, newest first, in a dialog; the one in force on [today] is marked. */
@Composable
internal fun GoalHistoryDialog(revisions: List<NutritionGoalRevision>, today: LocalDate, onDismiss: () -> Unit) {
    GoalDialog(
        "История целей",
        onDismiss,
        {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp).testTag("goals.history.close")) {
                Text("Закрыть")
            }
        },
        // No dismiss button: the close button above is the only action.
        {},
    ) {
        GoalHistoryList(
            revisions = revisions,
            inForce = nutritionGoalForDate(revisions, today),
            modifier = Modifier.fillMaxWidth().testTag("goals.history")
        )
    }
}

@Composable
internal fun GoalHistoryList(
    revisions: List<NutritionGoalRevision>,
    modifier: Modifier = Modifier,
    inForce: NutritionGoalRevision? = null,
) {
    // Newest first: by effectiveFrom, then createdAtMillis, then id, each descending.
    val sorted = revisions.sortedWith(
        IdThenDescendingComparator(CreatedAtMillisThenDescendingComparator(EffectiveFromDescendingComparator()))
    )
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        sorted.forEach { revision ->
            GoalSummaryLine(
                "С ${goalDateLabel(revision.effectiveFrom)}" + if (revision == inForce) " · действуют сейчас" else "",
                listOfNotNull(
                    goalSourceLabel(revision.source),
                    revision.targets?.let { "${formatNutritionNumber(it.caloriesKcal)} ккал" },
                ).joinToString(" · "),
            )
        }
    }
}

/** Сортировка ревизий по [NutritionGoalRevision.effectiveFrom] по убыванию. */
private class EffectiveFromDescendingComparator : Comparator<NutritionGoalRevision> {
    /**
     * b is compared to a to reverse the order, so the latest effectiveFrom sorts first.
     */
    override fun compare(a: NutritionGoalRevision, b: NutritionGoalRevision): Int =
        compareValues(b.effectiveFrom, a.effectiveFrom)
}

/** При равенстве по [comparator] сортирует по [NutritionGoalRevision.createdAtMillis] по убыванию. */
private class CreatedAtMillisThenDescendingComparator(
    private val comparator: Comparator<NutritionGoalRevision>,
) : Comparator<NutritionGoalRevision> {
    override fun compare(a: NutritionGoalRevision, b: NutritionGoalRevision): Int {
        val primary = comparator.compare(a, b)
        // createdAtMillis is consulted only on a tie; its arguments are swapped so the newest
        // comes first, and equal timestamps still return 0.
        if (primary != 0) return primary
        return compareValues(b.createdAtMillis, a.createdAtMillis)
    }
}

/** При равенстве по [comparator] сортирует по [NutritionGoalRevision.id] по убыванию. */
private class IdThenDescendingComparator(
    private val comparator: Comparator<NutritionGoalRevision>,
) : Comparator<NutritionGoalRevision> {
    override fun compare(a: NutritionGoalRevision, b: NutritionGoalRevision): Int {
        val primary = comparator.compare(a, b)
        // id breaks only ties left by the wrapped comparator; swapping b and a puts the larger id
        // first.
        if (primary != 0) return primary
        return compareValues(b.id, a.id)
    }
}
