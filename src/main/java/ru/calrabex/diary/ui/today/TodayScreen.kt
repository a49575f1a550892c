/*
 * Builds the diary's day screen with Jetpack Compose: a date bar, a Monday-to-Sunday week strip,
 * the day's calorie and drink totals with goal progress, quick-add buttons, the five newest
 * records, the day note and stool mark, then optional steps and extra cards. TodayScreen receives
 * all data as parameters and reports every action through callbacks, so it holds no diary state
 * itself. Its only local state is the week strip's scroll position and its bring-into-view
 * requester. While day is null, only the header, date controls, week strip and a progress bar are
 * shown. A floating add button is drawn over the list's bottom-right corner, above the list's 96
 * dp bottom padding.
 */
package ru.calrabex.diary.ui.today

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.drinkTotals
import ru.calrabex.diary.domain.display
import ru.calrabex.diary.domain.nutritionTotals
import ru.calrabex.diary.ui.components.AddRecordButton
import ru.calrabex.diary.ui.components.RecordCard
import ru.calrabex.diary.ui.goals.NutritionGoalActions
import ru.calrabex.diary.ui.goals.NutritionGoalUi
import ru.calrabex.diary.ui.goals.NutritionGoalValue
import ru.calrabex.diary.ui.theme.LocalDiaryPalette
import ru.calrabex.diary.ui.today.ComposableSingletonsTodayScreenKt as Texts

/**
 * Gives the full weekday name, the day of month and the full month name in Russian. It is built
 * once and shared by every recomposition, because DateTimeFormatter is immutable and thread-safe.
 */
private val RussianDay = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.forLanguageTag("ru"))

/** Previous and next day around the selected date; the date opens the calendar. */
@Composable
fun DateControls(date: LocalDate, select: (LocalDate) -> Unit, pick: () -> Unit) {
    // The date label takes all the width left over (weight 1f), so the arrows stay at the ends and
    // the optional today button sits at the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The arrows only compute the neighbouring day and hand it to select. No bound is applied
        // here, so the caller decides what a far past or future date means.
        IconButton({ select(date.minusDays(1)) }, Modifier.testTag("date.previous"), content = Texts.previousDayIcon)
        TextButton(pick, Modifier.weight(1f).testTag("date.pick")) {
            Text(date.format(RussianDay), style = MaterialTheme.typography.titleMedium)
        }
        IconButton({ select(date.plusDays(1)) }, Modifier.testTag("date.next"), content = Texts.nextDayIcon)
        // LocalDate.now() reads the system clock in the default time zone on each recomposition,
        // so this button hides whenever the selected date is the current day.
        if (date != LocalDate.now()) TextButton({ select(LocalDate.now()) }, Modifier.testTag("date.today"), content = Texts.todayLabel)
    }
}

/**
 * The first screen: the selected day with its week, the day's totals against the goal, the
 * latest records, the day note and the no-stool mark. [extra] adds the day's cards below.
 */
@Composable
fun TodayScreen(
    date: LocalDate,
    day: DaySnapshot?,
    marked: Set<LocalDate>,
    goal: NutritionGoalUi?,
    select: (LocalDate) -> Unit,
    pick: () -> Unit,
    chooseEntry: () -> Unit,
    addFood: () -> Unit,
    repeatMeal: () -> Unit,
    edit: (DiaryRecord) -> Unit,
    note: () -> Unit,
    noStool: () -> Unit,
    allRecords: () -> Unit,
    photo: @Composable ((String) -> Unit)? = null,
    steps: @Composable ((DaySnapshot, () -> Unit, (DiaryRecord) -> Unit) -> Unit)? = null,
    selectManualSteps: () -> Unit = {},
    extra: @Composable (DaySnapshot) -> Unit = {},
) {
    // Diary-specific colours for the summary tile, read from LocalDiaryPalette.
    val palette = LocalDiaryPalette.current
    // Finds the Monday of the selected date's ISO week. dayOfWeek.value runs from 1 for Monday to
    // 7 for Sunday, so a Thursday (4) steps back 3 days and a Monday steps back 0.
    val monday = date.minusDays((date.dayOfWeek.value - 1).toLong())
    BoxWithConstraints(Modifier.fillMaxSize().testTag("screen.today")) {
        // Widths under 360 dp count as compact. The flag goes to the macro summary and also
        // restarts the week strip's scroll effect when the width class changes.
        val compact = maxWidth < 360.dp
        LazyColumn(
            Modifier.fillMaxSize().testTag("today.list"),
            contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Texts.logoImage()
                    // The first title is used only when the selected date is the current day.
                    // Heading semantics let screen-reader users jump to it.
                    Text(if (date == LocalDate.now()) "Сегодня" else "Дневник", Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineLarge)
                }
            }
            item { DateControls(date, select, pick) }
            item {
                // Remembered with this item. It is attached only to the selected day's tile below,
                // so bringing it into view scrolls the strip to that tile.
                val active = remember { BringIntoViewRequester() }
                // Re-runs whenever the date or the compact flag changes, passing both the flag and
                // the requester to scrollSelectedDayIntoView.
                LaunchedEffect(date, compact) { scrollSelectedDayIntoView(compact, active) }
                // Horizontal scrolling lets the seven tiles, each at least 44 dp wide, overflow on
                // narrow screens; SpaceBetween spreads them out when they fit.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Index 0 to 6 maps to Monday to Sunday of the selected week, so picking
                    // another day in the same week keeps the strip and only moves the highlight.
                    repeat(7) { index ->
                        val item = monday.plusDays(index.toLong())
                        val selected = item == date
                        Surface(
                            onClick = { select(item) },
                            shape = MaterialTheme.shapes.medium,
                            color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.background,
                            modifier = Modifier.widthIn(min = 44.dp).then(if (selected) Modifier.bringIntoViewRequester(active) else Modifier).testTag("today.week.$index").semantics {
                                this.selected = selected
                                // Screen readers hear the day and month plus whether the date is
                                // in marked, the same fact the dot below shows visually.
                                contentDescription = item.format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))) + ", " + if (item in marked) "есть записи" else "нет записей"
                            },
                        ) {
                            Column(Modifier.padding(6.dp, 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(item.format(DateTimeFormatter.ofPattern("EE", Locale.forLanguageTag("ru"))), style = MaterialTheme.typography.bodySmall)
                                Text(item.dayOfMonth.toString(), style = MaterialTheme.typography.titleMedium)
                                // A 4 dp dot: primary colour when the date is in marked,
                                // transparent otherwise, so every tile keeps the same height.
                                Spacer(Modifier.size(4.dp).background(if (item in marked) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape))
                            }
                        }
                    }
                }
            }
            // Without a snapshot, only a progress bar follows. return@LazyColumn ends the list
            // builder early, and from here on day is smart-cast to non-null.
            if (day == null) {
                item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                return@LazyColumn
            }
            // The totals use the snapshot's own date (day.state.localDate), not the date
            // parameter.
            val totals = day.records.nutritionTotals(day.state.localDate)
            // This is null when there is no goal or no revision, and each goal value then receives
            // a null target.
            val targets = goal?.revision?.targets
            item {
                Surface(shape = MaterialTheme.shapes.large, color = palette.heroBackground, contentColor = palette.heroForeground) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A custom Layout places the calorie and drink tiles.
                        // DaySummaryTilesMeasurePolicy, not this code, decides their arrangement.
                        Layout(
                            content = {
                                Column(Modifier.testTag("today.calories")) {
                                    Text("Калории", style = MaterialTheme.typography.labelLarge)
                                    Text(totals.calories.display("ккал"), style = MaterialTheme.typography.titleLarge)
                                    NutritionGoalValue(targets?.caloriesKcal, totals.calories, totals.eligibleCount, "ккал", "today.goal.calories")
                                }
                                Column(Modifier.testTag("today.drinks")) {
                                    Text("Напитки", style = MaterialTheme.typography.labelLarge)
                                    // Drinks show only the summed millilitres, with no goal line.
                                    Text("${day.records.drinkTotals().allDrinkMillilitres} мл", style = MaterialTheme.typography.titleLarge)
                                }
                            },
                            measurePolicy = DaySummaryTilesMeasurePolicy,
                        )
                        NutritionMacroSummary(totals, targets, compact)
                        // Goal actions appear only when a goal object was passed.
                        goal?.let { NutritionGoalActions(it) }
                    }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons share the row equally (weight 1f) and keep a 48 dp minimum
                    // touch height.
                    FilledTonalButton(addFood, Modifier.weight(1f).heightIn(min = 48.dp).testTag("today.addFood")) {
                        Texts.addFoodIcon()
                        Texts.addFoodLabel(this)
                    }
                    OutlinedButton(repeatMeal, Modifier.weight(1f).heightIn(min = 48.dp).testTag("today.repeatMeal"), content = Texts.repeatMealLabel)
                }
            }
            // Lists only the five newest records by atMillis, newest first; equal times keep their
            // stored order because sortedByDescending is stable. Keying by id lets each card keep
            // its identity when records are added or reordered.
            items(day.records.sortedByDescending { it.atMillis }.take(5), { it.id }) { record -> RecordCard(record, { edit(record) }, photo) }
            // Fixed string keys keep these items' identity stable while the number of record items
            // before them changes.
            item("today.allRecords") { TextButton(allRecords, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("today.allRecords"), content = Texts.allRecordsLabel) }
            item("today.note") {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Заметка дня", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
                    // A blank note shows no text at all, while the edit button below is always
                    // shown.
                    if (day.state.note.isNotBlank()) Text(day.state.note, Modifier.testTag("today.note"))
                    TextButton(note, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("today.editNote"), content = Texts.editNoteLabel)
                    // Once no-stool is confirmed, the button is replaced by plain status text, so
                    // this screen offers no way to mark it again.
                    if (day.state.noStoolConfirmed) Text("Стул: не было", style = MaterialTheme.typography.bodyMedium)
                    else TextButton(noStool, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("today.noStool"), content = Texts.noStoolLabel)
                }
            }
            // The steps card exists only when a steps composable is supplied. It receives the day,
            // the manual-steps callback and the record editor.
            steps?.let { card -> item("today.steps") { card(day, selectManualSteps, edit) } }
            // Always added as an item, even with the empty default.
            item("today.extra") { extra(day) }
        }
        // Placed in the BoxWithConstraints rather than in the list, so the add button stays fixed
        // while the list scrolls.
        Box(Modifier.align(Alignment.BottomEnd).padding(20.dp)) { AddRecordButton(chooseEntry) }
    }
}
