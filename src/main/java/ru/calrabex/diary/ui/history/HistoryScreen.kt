/*
 * Renders one day's diary history: a header, date controls, a seven-day strip for the week that
 * holds the date, type filter chips, and the day's records with the newest first. Navigation and
 * changes leave the screen only through the callback parameters. The only local state is the
 * chosen type filter, which rememberSaveable keeps across recreation. Records are sorted once per
 * composition and then filtered by that type, and the chip counts and the section heading read
 * from those same lists. Optional slots add rows only when non-null, and a null day shows a
 * loading row and disables the note and no-stool buttons.
 */
package ru.calrabex.diary.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.domain.typeName
import ru.calrabex.diary.ui.components.AddRecordButton
import ru.calrabex.diary.ui.components.RecordCard
import ru.calrabex.diary.ui.components.recordTitle
import ru.calrabex.diary.ui.today.DateControls

/**
 * day is null while the day's data is unavailable. marked holds the dates that get a dot in the
 * week strip, and their spoken description says they have records.
 */
@Composable
fun HistoryScreen(
    date: LocalDate, day: DaySnapshot?, marked: Set<LocalDate>,
    select: (LocalDate) -> Unit, pick: () -> Unit, add: (String) -> Unit,
    edit: (DiaryRecord) -> Unit, note: () -> Unit, noStool: () -> Unit,
    photo: @Composable ((String) -> Unit)? = null,
    steps: @Composable ((DaySnapshot, () -> Unit, (DiaryRecord) -> Unit) -> Unit)? = null,
    report: (() -> Unit)? = null,
    chooseEntry: (() -> Unit)? = null,
    checklist: @Composable ((DaySnapshot) -> Unit)? = null
) {
    val locale = Locale.forLanguageTag("ru")
    // Steps back to the Monday of the week, since dayOfWeek runs from 1 for Monday to 7 for
    // Sunday. A Wednesday (3) goes back 2 days, a Sunday (7) goes back 6, and a Monday stays put.
    val monday = date.minusDays((date.dayOfWeek.value - 1).toLong())
    // The key is "all" or one of the typeName strings listed in the chips below. It is not reset
    // when date changes, so the filter carries over from day to day.
    var type by rememberSaveable { mutableStateOf("all") }
    // Empty when day is null or has no records. Sorting by atMillis descending puts the latest
    // record first.
    val records = day?.records.orEmpty().sortedByDescending { it.atMillis }
    // "all" keeps every record. Any other key keeps only records whose payload typeName equals it
    // exactly.
    val visible = records.filter { type == "all" || it.payload.typeName == type }
    Column(Modifier.fillMaxSize()) {
        // The add button needs both a chooseEntry callback and a loaded day.
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) { Text("История", Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.headlineLarge); if (chooseEntry != null && day != null) AddRecordButton(chooseEntry) }
        LazyColumn(
            Modifier.weight(1f).testTag("history.list"),
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { DateControls(date, select, pick) }
            item {
                val active = remember { BringIntoViewRequester() }
                // The effect is keyed on date, so each selection change relaunches it with the
                // requester. Only the selected chip below is attached to the requester, so it is
                // the target inside the horizontally scrolling strip.
                LaunchedEffect(date) { bringIntoViewAfterFrame(active) }
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.SpaceBetween) {
                    // monday is derived from date, so the selected date is always one of these
                    // seven days and exactly one chip is highlighted.
                    repeat(7) { index ->
                        val item = monday.plusDays(index.toLong()); val selected = item == date
                        Surface(
                            onClick = { select(item) }, shape = MaterialTheme.shapes.medium, color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.background, contentColor = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.widthIn(min = 48.dp).then(if (selected) Modifier.bringIntoViewRequester(active) else Modifier).testTag("history.week.$index").semantics {
                                this.selected = selected
                                // The day and month are formatted with the Russian locale and
                                // followed by a phrase chosen by whether item is in marked. This
                                // matches the dot drawn under the day number.
                                contentDescription = item.format(DateTimeFormatter.ofPattern("d MMMM", locale)) + ", " + if (item in marked) "есть записи" else "нет записей"
                            }
                        ) { Column(Modifier.padding(8.dp, 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(item.format(DateTimeFormatter.ofPattern("EE", locale)), style = MaterialTheme.typography.bodySmall); Text(item.dayOfMonth.toString(), style = MaterialTheme.typography.titleMedium); Spacer(Modifier.size(4.dp).background(if (item in marked) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)) } }
                    }
                }
            }
            // The report row exists only when a report callback is given.
            if (report != null) item { OutlinedButton(report, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("history.report"), shape = MaterialTheme.shapes.medium) { reportLabel() } }
            item {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("history.filters"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("all" to "Все", "meal" to "Еда", "water" to "Напитки", "pressure" to "Давление", "sleep" to "Сон", "weight" to "Вес", "steps" to "Шаги", "stool" to "Стул").forEach { (value, label) ->
                        val count = if (value == "all") records.size else records.count { it.payload.typeName == value }
                        FilterChip(type == value, { type = value }, { Text("$label · $count") }, Modifier.heightIn(min = 48.dp).testTag("history.filter.$value"))
                    }
                }
            }
            item { // A compact heading says what list the following rows belong to.
                // Uses visible.size, so the number matches the rows listed below, not the whole
                // day.
                val label = if (type == "all") "Записи за день · ${visible.size}" else "${recordTitle(type)} · ${visible.size}"
                Text(label, Modifier.padding(top = 4.dp).semantics { heading() }, style = MaterialTheme.typography.titleMedium)
            }
            // While day is null only the loading row is added. Every row that reads day.state sits
            // inside the else branch.
            if (day == null) item { dayLoadingIndicator() } else {
                if (visible.isEmpty()) item {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tells a day with no records at all apart from a filter that hides every
                        // record.
                        Text(if (records.isEmpty()) "За этот день записей нет" else "Записей этого типа пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Under a specific filter the button calls add with that type key. Under
                        // "all" it falls back to chooseEntry, and nothing is shown if that is
                        // null.
                        if (type != "all") OutlinedButton({ add(type) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("history.empty.add")) { Text("Добавить: ${recordTitle(type).lowercase()}") } else if (chooseEntry != null) OutlinedButton(chooseEntry, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("history.empty.add")) { emptyAddLabel() }
                    }
                }
                // Items are keyed by record id, so each card keeps its state with its record when
                // sorting or filtering moves it. manualSteps is true only for a Steps payload
                // whose source is non-null and not StepSource.MANUAL. Such a card's click does
                // nothing, and it gets false as the fourth RecordCard argument.
                items(visible, { it.id }) { entry ->
                    val manualSteps = (entry.payload as? EntryPayload.Steps)?.let { it.source != null && it.source != StepSource.MANUAL } ?: false; RecordCard(entry, { if (!manualSteps) edit(entry) }, photo, !manualSteps, true)
                }
                // Appears under the "all" or "stool" filter once the day's state confirms no
                // stool.
                if (type in listOf("all", "stool") && day.state.noStoolConfirmed) item { noStoolConfirmedLabel() }
                // The note row appears only under "all" and only when the note has non-blank text.
                if (type == "all" && day.state.note.isNotBlank()) item { Text(day.state.note, Modifier.fillMaxWidth()) }
                // The steps slot receives the day, a callback that adds a "steps" record, and
                // edit.
                if (type in listOf("all", "steps") && steps != null) item { steps(day, { add("steps") }, edit) }
                if (type == "all" && checklist != null) item { checklist(day) }
            }
            // The note button is still shown while day is null, but it stays disabled until the
            // day is loaded.
            if (type == "all") item {
                TextButton(note, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("history.note"), enabled = day != null) { noteLabel() }
            }
            // Follows the same rule as the note button: it is visible under "all" or "stool" but
            // enabled only once day is loaded.
            if (type in listOf("all", "stool")) item { TextButton(noStool, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("history.noStool"), enabled = day != null) { noStoolLabel() } }
        }
    }
}

/**
 * Each private label helper passes its receiver scope to a matching member of
 * ComposableSingletonsHistoryScreenKt. The RowScope or LazyItemScope receiver limits calls to a
 * button's content row or a lazy list item, as used above.
 */
@Composable private fun RowScope.reportLabel() = ComposableSingletonsHistoryScreenKt.reportLabel(this)
@Composable private fun LazyItemScope.dayLoadingIndicator() = ComposableSingletonsHistoryScreenKt.dayLoadingIndicator(this)
@Composable private fun RowScope.emptyAddLabel() = ComposableSingletonsHistoryScreenKt.emptyAddLabel(this)
@Composable private fun LazyItemScope.noStoolConfirmedLabel() = ComposableSingletonsHistoryScreenKt.noStoolConfirmedLabel(this)
@Composable private fun RowScope.noteLabel() = ComposableSingletonsHistoryScreenKt.noteLabel(this)
@Composable private fun RowScope.noStoolLabel() = ComposableSingletonsHistoryScreenKt.noStoolLabel(this)
