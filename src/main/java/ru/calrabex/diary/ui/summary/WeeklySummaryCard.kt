/*
 * Renders a week summary as a card holding a row of day chips, headline counts and a button that
 * opens a modal bottom sheet with a per-category breakdown. One saveable flag decides whether the
 * sheet exists. The card button sets it, and both the sheet's dismiss and its close button clear
 * it. Private helpers draw the day chips, the number blocks, the titled lines, the date range and
 * the step source names. Every value comes from the passed WeeklySummary, and absent values are
 * shown as "Нет данных".
 */
package ru.calrabex.diary.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.domain.WeeklyDay
import ru.calrabex.diary.domain.WeeklySteps
import ru.calrabex.diary.domain.WeeklySummary
import ru.calrabex.diary.domain.display
import ru.calrabex.diary.domain.coverage
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.formatNutritionNumber
import ru.calrabex.diary.ui.theme.LocalDiaryPalette

/** Card summarizing the week; opens a bottom sheet with the details. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeeklySummaryCard(summary: WeeklySummary, onSelectDay: ((LocalDate) -> Unit)? = null) {
    // The key is the period's end date, so a summary for a different week starts with the sheet
    // closed, while the same week keeps the flag across recreation.
    var opened by rememberSaveable(summary.to.toString()) { mutableStateOf(false) }
    val palette = LocalDiaryPalette.current

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("week.card"),
        shape = MaterialTheme.shapes.large,
        color = palette.panelTint,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Ваша неделя", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
            Text(period(summary), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Passing null for onSelectDay makes the chips plain, non-clickable surfaces.
            WeeklyDays(summary.days, onSelectDay)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The denominator is fixed at 7, so this text assumes the summary always covers
                // seven days.
                WeekNumber("${summary.recordedDays} из 7", "дней с записями")
                WeekNumber(summary.mealCount.toString(), "записей еды")
                // Hidden when nothing is due, so the card never shows "0 из 0".
                if (summary.checklistDue > 0) WeekNumber("${summary.checklistDone} из ${summary.checklistDue}", "пунктов отмечено")
            }
            TextButton(onClick = { opened = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("week.open")) {
                Text("Посмотреть сводку за 7 дней", maxLines = 2)
            }
        }
    }

    // The sheet is composed only while the flag is true, so its scroll and sheet state are
    // recreated on every opening.
    if (opened) {
        // Reads the density from outside the sheet and provides it again inside the sheet content,
        // so the details are sized with the same density as the card.
        val density = LocalDensity.current
        // Skipping the partial state makes the sheet open straight to full height.
        ModalBottomSheet(onDismissRequest = { opened = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            CompositionLocalProvider(LocalDensity provides density) {
                // Scrolls vertically because the detail list can be taller than the sheet.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 32.dp)
                        .testTag("week.details"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text("Сводка за 7 дней", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
                    Text(period(summary), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    SummaryLine("Заполненность", "Записи в ${summary.recordedDays} из 7 дней. Остальные дни без данных.")
                    SummaryLine("Питание", "Записано приёмов пищи: ${summary.mealCount}")
                    // Units depend on position: index 0 gets "ккал" and every later field gets
                    // "г". Fields of [calories, protein] show "ккал" then "г", so calories must
                    // stay first. Coverage is measured against eligibleCount.
                    summary.nutrition.fields.forEachIndexed { index, (name, item) ->
                        val unit = if (index == 0) "ккал" else "г"
                        SummaryLine(name, "${item.display(unit)} · ${item.coverage(summary.nutrition.eligibleCount)}")
                    }
                    // One note covers every field, shown if any field is flagged approximate.
                    if (summary.nutrition.fields.any { it.second.approximate }) {
                        Text("Содержит приблизительные оценки КБЖУ.", style = MaterialTheme.typography.bodySmall)
                    }
                    SummaryLine("Все напитки", summary.drinkMillilitres?.let { "$it мл по записям" } ?: "Нет данных")
                    // When pressureReadings is above zero, both averages must be non-null, or the
                    // !! throws a NullPointerException.
                    SummaryLine("Давление", if (summary.pressureReadings == 0) "Нет данных" else "Среднее по ${summary.pressureReadings} измерениям: ${formatNutritionNumber(summary.averageSystolic!!)} / ${formatNutritionNumber(summary.averageDiastolic!!)} мм рт. ст.")
                    // With a single reading no difference is shown. With more, it shows last minus
                    // first: a first reading of 80.0 and a last of 78.5 give −1.5 before
                    // formatting. That path needs firstWeight to be non-null.
                    SummaryLine("Вес", summary.lastWeight?.let { weight ->
                        val delta = if (summary.weightReadings > 1) "\nРазница первой и последней записи: ${formatNutritionNumber(weight - summary.firstWeight!!)} кг" else ""
                        "Последняя запись: ${formatDecimal(weight)} кг · измерений: ${summary.weightReadings}$delta"
                    } ?: "Нет данных")
                    // Minutes are split with division and remainder: 450 gives "7 ч 30 мин".
                    SummaryLine("Сон", summary.sleepMinutes?.let { "${it / 60} ч ${it % 60} мин в записанных интервалах · дней с записями: ${summary.sleepDays}. Пересечения учтены один раз." } ?: "Нет данных")
                    // Each step source gets its own line, and a source whose total is null still
                    // shows its day counts.
                    if (summary.steps.isEmpty()) {
                        SummaryLine("Шаги", "Нет данных")
                    } else summary.steps.forEach { source ->
                        SummaryLine("Шаги · ${stepName(source.source)}", (source.total?.let { "$it шагов" } ?: "Нет данных") + "\nДней с итогом: ${source.observedDays} из 7, полных: ${source.completeDays}")
                    }
                    // The note appears only when several sources are listed.
                    if (summary.steps.size > 1) Text("Источники шагов показаны отдельно.", style = MaterialTheme.typography.bodySmall)
                    // A zero due count gets its own message. Otherwise it shows done out of due
                    // plus the stored mark count, which is a separate field.
                    SummaryLine("Мои пункты", if (summary.checklistDue == 0) "Пунктов за этот период нет" else "${summary.checklistDone} из ${summary.checklistDue} отмечено. Сохранённых отметок: ${summary.checklistMarks}. Отсутствие отметки не означает пропуск.")
                    Text("Сводка составлена по внесённым записям. Неполные КБЖУ и итоги шагов не описывают весь период.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    OutlinedButton(onClick = { opened = false }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("week.close")) { Text("Скрыть сводку") }
                }
            }
        }
    }
}

/**
 * Draws one chip per day in list order. A chip shows the weekday abbreviation, the day number and
 * a dot, and is clickable only when onSelectDay is given.
 */
@Composable
private fun WeeklyDays(list: List<WeeklyDay>, onSelectDay: ((LocalDate) -> Unit)?) {
    // The formatters are rebuilt on each recomposition. The full pattern feeds the spoken label
    // and "EE" the visible weekday.
    val ru = Locale.forLanguageTag("ru")
    val full = DateTimeFormatter.ofPattern("d MMMM yyyy", ru)
    val short = DateTimeFormatter.ofPattern("EE", ru)
    // Scrolls horizontally when the chips are wider than the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag("week.days"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        list.forEach { day ->
            val label = "${day.date.format(full)}, ${if (day.hasData) "есть записи" else "нет записей"}"
            // Merging descendants with this description makes a screen reader announce each chip
            // as one item, e.g. the date plus whether it has records.
            val chipModifier = Modifier.widthIn(min = 48.dp).heightIn(min = 64.dp).testTag("week.day.${day.date}").semantics(mergeDescendants = true) { contentDescription = label }
            // Plain chips are transparent. Clickable ones use primaryContainer for days with data
            // and surfaceContainerLow for empty days.
            val color = if (onSelectDay == null) Color.Transparent else if (day.hasData) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerLow
            // The inner column clears its own semantics, so the visible weekday and number are not
            // read in addition to the chip label.
            val content: @Composable () -> Unit = {
                Column(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp).clearAndSetSemantics { },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(day.date.format(short), style = MaterialTheme.typography.labelSmall)
                    Text(day.date.dayOfMonth.toString(), style = MaterialTheme.typography.titleSmall)
                    // Days with data get a filled primary dot, and empty days get only an outlined
                    // ring.
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(if (day.hasData) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
                            .then(Modifier.border(1.dp, if (day.hasData) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape)),
                    )
                }
            }
            // Two Surface overloads are used: the one without onClick stays non-interactive and
            // keeps the default shape, while the clickable one uses the medium shape and reports
            // the chip's date.
            if (onSelectDay == null) Surface(modifier = chipModifier, color = color, contentColor = MaterialTheme.colorScheme.onSurface, content = content)
            else Surface(onClick = { onSelectDay(day.date) }, modifier = chipModifier, shape = MaterialTheme.shapes.medium, color = color, contentColor = MaterialTheme.colorScheme.onSurface, content = content)
        }
    }
}

/**
 * Stacks a large value over a small caption, with a 100 dp minimum width that governs how the
 * FlowRow wraps the blocks.
 */
@Composable private fun WeekNumber(value: String, label: String) { Column(modifier = Modifier.widthIn(min = 100.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) { Text(value, style = MaterialTheme.typography.titleLarge); Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
/**
 * Stacks a title over a secondary-colored value, both full width so long values wrap within the
 * sheet.
 */
@Composable private fun SummaryLine(title: String, value: String) { Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth()); Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth()) } }
/**
 * Formats both ends with the Russian "d MMM yyyy" pattern and joins them with a dash.
 */
private fun period(summary: WeeklySummary): String { val date = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("ru")); return "${summary.from.format(date)} — ${summary.to.format(date)}" }
/**
 * The when is an expression with no else branch, so it must name every StepSource entry, and
 * adding an entry without a label here stops compilation.
 */
private fun stepName(source: StepSource): String = when (source) { StepSource.MANUAL -> "вручную"; StepSource.SENSOR -> "датчик телефона"; StepSource.HEALTH_CONNECT -> "Health Connect" }
