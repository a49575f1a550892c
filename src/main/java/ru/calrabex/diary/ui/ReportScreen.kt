/*
 * Builds a full-screen report screen that keeps a saved date range and hands it, with a setter, to
 * the content the caller passes in. It also builds a period button that edits such a range through
 * a full-screen date range picker dialog. ReportScreen stores the range as ISO strings and
 * defaults it to the seven days ending at end. It gives content a callback that rewrites both
 * strings. Dates pass to and from the picker as UTC midnight epoch millis through the two
 * conversion helpers, and are shown with the shared Russian-locale formatter.
 */
package ru.calrabex.diary.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

/**
 * Day, abbreviated month name and four-digit year, with Russian month names whatever the device
 * locale; the period button and the dialog's selection line both use it.
 */
val reportDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern(
    "d MMM yyyy",
    Locale.forLanguageTag("ru")
)

// The date picker works with UTC midnight millis.
fun reportDateMillis(date: LocalDate): Long = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Inverse of reportDateMillis: reading the millis in UTC gives back the calendar day that was
 * encoded, whatever the device time zone, so a round trip through the picker does not shift a date
 * by a day.
 */
fun reportDateFromMillis(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

@Composable
fun ReportScreen(
    end: LocalDate,
    close: () -> Unit,
    content: @Composable (DateRange, (DateRange) -> Unit) -> Unit
) {
    // Keyed on end, so a different end drops any edited range and restarts at end minus six days
    // through end, seven days counting both ends; the dates are kept as ISO strings, which
    // rememberSaveable can store across recreation, and are parsed back below.
    var rangeStart by rememberSaveable(end.toString()) { mutableStateOf(end.minusDays(6).toString()) }
    var rangeEnd by rememberSaveable(end.toString()) { mutableStateOf(end.toString()) }

    // System back closes the screen the same way as the toolbar back button.
    BackHandler(onBack = { close() })

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("report.screen"),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = close) { DiaryIcon(DiarySymbol.Back) }
                Text(
                    "Отчёт и копии",
                    Modifier
                        .weight(1f)
                        .padding(end = 16.dp)
                        .semantics { heading() },
                    style = MaterialTheme.typography.titleLarge
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Rebuilt from the saved strings on every recomposition, so a range set through
                // the callback comes back here as the next range.
                val range = DateRange(LocalDate.parse(rangeStart), LocalDate.parse(rangeEnd))
                // The callback stores from and to as strings, and that state change recomposes
                // this column with the new range.
                content(range) { next ->
                    rangeStart = next.from.toString()
                    rangeEnd = next.to.toString()
                }
            }
        }
    }
}

/**
 * Outlined button that shows the current range and opens a full-screen picker dialog; only the
 * dialog's Done button reports a new range through change, and while enabled is false the button
 * cannot be pressed to open it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportPeriod(
    range: DateRange,
    change: (DateRange) -> Unit,
    enabled: Boolean
) {
    // Saved, so a dialog that was open reappears after recreation.
    var open by rememberSaveable { mutableStateOf(false) }

    OutlinedButton(
        onClick = { open = true },
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag("report.period")
    ) {
        DiaryIcon(DiarySymbol.Calendar)
        Spacer(Modifier.width(12.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("Период отчёта", style = MaterialTheme.typography.labelLarge)
            Text(
                "${range.from.format(reportDateFormat)} — ${range.to.format(reportDateFormat)}",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    if (open) {
        val hostDensity = LocalDensity.current
        // Created only while the dialog is shown, so closing it drops the picker state and each
        // opening starts from the current range. The year bounds widen to include the range's own
        // years; a range starting in 1850 gives 1850 to 2100, which keeps the initial selection
        // inside the picker's years.
        val state = rememberDateRangePickerState(
            initialSelectedStartDateMillis = reportDateMillis(range.from),
            initialSelectedEndDateMillis = reportDateMillis(range.to),
            yearRange = IntRange(minOf(1900, range.from.year), maxOf(2100, range.to.year))
        )

        // With platform default width and decor fitting both off, the surface can fill the whole
        // window edge to edge, and safeDrawingPadding below keeps controls clear of the system
        // insets.
        Dialog(
            onDismissRequest = { open = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // Provides the density read before the dialog, so the dialog content lays out with the
            // host screen's density rather than one supplied by the dialog's own window.
            CompositionLocalProvider(LocalDensity provides hostDensity) {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("report.range.dialog"),
                    color = MaterialTheme.colorScheme.background
                ) {
                    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                        // FlowRow lets Done wrap below Cancel when both do not fit on one row, for
                        // example with a large font scale.
                        FlowRow(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.End
                        ) {
                            // Cancel, like dismissing the dialog, closes it without calling
                            // change.
                            TextButton(
                                onClick = { open = false },
                                modifier = Modifier.heightIn(min = 48.dp)
                            ) { Text("Отмена") }
                            // Done is enabled only with both ends chosen; the null check inside
                            // still keeps change from getting a partial selection, and the dialog
                            // closes either way.
                            TextButton(
                                onClick = {
                                    val start = state.selectedStartDateMillis
                                    val end = state.selectedEndDateMillis
                                    if (start != null && end != null) {
                                        change(DateRange(reportDateFromMillis(start), reportDateFromMillis(end)))
                                    }
                                    open = false
                                },
                                enabled = state.selectedStartDateMillis != null &&
                                    state.selectedEndDateMillis != null,
                                modifier = Modifier.heightIn(min = 48.dp)
                            ) { Text("Готово") }
                        }
                        Text(
                            "Выберите период",
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Placeholders stand in for an end not chosen yet, so after tapping only a
                        // first day the line shows that day followed by the end prompt.
                        val start = state.selectedStartDateMillis?.let { reportDateFromMillis(it) }
                            ?.format(reportDateFormat) ?: "Начало не выбрано"
                        val end = state.selectedEndDateMillis?.let { reportDateFromMillis(it) }
                            ?.format(reportDateFormat) ?: "Выберите конец периода"
                        Text(
                            "$start — $end",
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium
                        )

                        // Takes the height left after the buttons and texts, and measures the
                        // width the picker can use.
                        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                            val itemDensity = LocalDensity.current
                            // Shrink the picker on screens narrower than 360dp.
                            val scale = (maxWidth / 360.dp).coerceAtMost(1f)
                            // Scales density, not fontScale, so dp and sp sizes shrink together.
                            // At 320dp wide the scale is about 0.89, and the picker's 360dp layout
                            // fits in 320dp of real width. At 360dp or more the scale stays 1.
                            CompositionLocalProvider(
                                LocalDensity provides Density(
                                    itemDensity.density * scale,
                                    itemDensity.fontScale
                                )
                            ) {
                                // Title, headline and the input-mode toggle are off, so the
                                // dialog's own texts above take the place of the headline and
                                // dates are picked only on the calendar.
                                DateRangePicker(
                                    state = state,
                                    title = null,
                                    headline = null,
                                    showModeToggle = false,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .testTag("report.range.picker")
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
