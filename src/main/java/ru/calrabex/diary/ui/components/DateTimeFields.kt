/*
 * Provides Russian-labelled form fields for picking a date and a time, each a tappable card that
 * opens a modal picker. Values travel as strings: `pickerDate` and `pickerTime` parse the incoming
 * value for display and as the picker's start point, and each dialog hands back a canonical string
 * ("yyyy-MM-dd" or "HH:mm") through `choose`. The field then closes the dialog and calls
 * `onChange` only when that string differs from the current value. The date dialog wraps the
 * Material3 `DatePicker` and converts dates through UTC-midnight millis. The time dialog uses two
 * snapping wheels whose centered row is the selection. Both dialogs share the `PickerDialog`
 * shell, and it keeps confirm disabled while any wheel is still moving.
 */
package ru.calrabex.diary.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Prints the day number, the full month name in Russian, and a four-digit year; used only for
 * display, never for the stored value.
 */
private val RussianDate = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))
/**
 * Zero-padded 24-hour clock with ASCII digits, so hour 7 and minute 5 become "07:05" whatever the
 * device locale.
 */
private val CanonicalTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

@Composable
fun DatePickerField(label: String, value: String, tag: String = label, enabled: Boolean = true, onChange: (String) -> Unit) {
    // Keyed on value and tag, so a new value or tag brings the field back closed; saveable, so an
    // open picker survives configuration changes.
    val showPicker = rememberSaveable(value, tag) { mutableStateOf(false) }
    // Closes a dialog left open when the field becomes disabled; the check in the `if` below also
    // stops it from showing in the meantime.
    LaunchedEffect(enabled) { if (!enabled) showPicker.value = false }
    // Null for anything that is not a valid ISO date; the card then shows the raw text, or the
    // "Выбрать дату" placeholder when the value is blank.
    val date = remember(value) { pickerDate(value) }
    PickerField(
        label = label,
        value = date?.format(RussianDate) ?: value.ifBlank { "Выбрать дату" },
        tag = tag,
        enabled = enabled,
        icon = { Icon(Icons.Outlined.CalendarToday, null) },
        onClick = { if (enabled) showPicker.value = true },
    )
    if (showPicker.value && enabled) {
        // Starts on today when the stored value does not parse. `choose` closes the dialog first
        // and re-checks `enabled`, because the field may have been disabled while the dialog was
        // open.
        CalendarDialog(
            title = label,
            originalValue = value,
            initial = date ?: LocalDate.now(),
            tag = tag,
            dismiss = { showPicker.value = false },
            choose = {
                showPicker.value = false
                if (enabled && it != value) onChange(it)
            },
        )
    }
}

@Composable
fun TimePickerField(label: String, value: String, tag: String = label, enabled: Boolean = true, onChange: (String) -> Unit) {
    val showPicker = rememberSaveable(value, tag) { mutableStateOf(false) }
    LaunchedEffect(enabled) { if (!enabled) showPicker.value = false }
    // Unlike the date field, the time is shown exactly as stored, with no reformatting.
    PickerField(
        label = label,
        value = value.ifBlank { "Выбрать время" },
        tag = tag,
        enabled = enabled,
        icon = { ClockFieldIcon() },
        onClick = { if (enabled) showPicker.value = true },
    )
    if (showPicker.value && enabled) {
        // Evaluated on each recomposition while open; falls back to the current clock time when
        // the stored value is not a valid "HH:mm".
        val initial = pickerTime(value) ?: LocalTime.now()
        WheelTimeDialog(
            title = label,
            time = initial,
            tag = tag,
            dismiss = { showPicker.value = false },
            choose = {
                showPicker.value = false
                if (enabled && it != value) onChange(it)
            },
        )
    }
}

/**
 * Card layout shared by both fields: label above value, with a trailing icon. The whole surface is
 * the click target and carries the test tag.
 */
@Composable
private fun PickerField(
    label: String,
    value: String,
    tag: String,
    enabled: Boolean,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .testTag(tag),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    label,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(value, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyLarge)
            }
            // Tints the icon through `LocalContentColor`, which both `Icon` and `ClockFieldIcon`
            // read, so each draws in the primary color.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.primary) {
                icon()
            }
        }
    }
}

/**
 * `DatePicker` works in UTC-midnight millis. `initial` goes in through `dateAtUtcStart` and the
 * selection comes back through `dateFromUtcMillis`, so the calendar date round-trips with no shift
 * from the device's time zone.
 */
@Composable
fun CalendarDialog(title: String, originalValue: String, initial: LocalDate, tag: String, dismiss: () -> Unit, choose: (String) -> Unit) {
    val state = rememberDatePickerState(
        initialSelectedDateMillis = dateAtUtcStart(initial),
        initialDisplayedMonthMillis = dateAtUtcStart(initial),
        yearRange = (minOf(1900, initial.year))..maxOf(2100, initial.year),
    )
    // Null when the state holds no selected date; confirm stays disabled in that case, and the
    // preview falls back to `originalValue`.
    val selected = state.selectedDateMillis?.let { dateFromUtcMillis(it) }
    // Confirm reads the state again and emits `LocalDate.toString()`, which is the ISO
    // "yyyy-MM-dd" form that `pickerDate` accepts.
    PickerDialog(title, tag, dismiss, canConfirm = selected != null, confirm = {
        state.selectedDateMillis?.let { choose(dateFromUtcMillis(it).toString()) }
    }) {
        Text(
            selected?.format(RussianDate) ?: originalValue,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .testTag("$tag.preview"),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Shrink the calendar on screens narrower than 360dp so it fits without clipping.
            val originalDensity = LocalDensity.current
            // For example, a 300dp-wide box gives 300/360 ≈ 0.83, so every dp inside the calendar
            // shrinks by that factor. At 400dp the factor is capped at 1, so the calendar never
            // grows. Font scale is passed through unchanged.
            val compactScale = (maxWidth / 360.dp).coerceAtMost(1f)
            val scaledDensity = Density(originalDensity.density * compactScale, originalDensity.fontScale)
            CompositionLocalProvider(LocalDensity provides scaledDensity) {
                DatePicker(
                    state = state,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("$tag.calendar"),
                    title = null,
                    headline = null,
                    showModeToggle = false,
                )
            }
        }
    }
}

@Composable
private fun WheelTimeDialog(title: String, time: LocalTime, tag: String, dismiss: () -> Unit, choose: (String) -> Unit) {
    // Starts each wheel with the initial value as its first visible item. Because the wheel has
    // one row of top padding, that item sits in the middle, highlighted row.
    val hourState = rememberLazyListState(time.hour)
    val minuteState = rememberLazyListState(time.minute)
    // `derivedStateOf` re-reads the layout as the list scrolls, so the preview and highlight
    // follow the wheel live. The fallback covers the frames before the first layout.
    val selectedHour by remember { derivedStateOf { hourState.centeredWheelItem(time.hour) } }
    val selectedMinute by remember { derivedStateOf { minuteState.centeredWheelItem(time.minute) } }
    // Set by `TimeWheel` while an animated jump is pending or running. This covers the gap after a
    // tap when `isScrollInProgress` may still be false.
    val hourMovingState = remember { mutableStateOf(false) }
    val minuteMovingState = remember { mutableStateOf(false) }
    val canConfirm = !hourState.isScrollInProgress &&
        !minuteState.isScrollInProgress &&
        !hourMovingState.value &&
        !minuteMovingState.value
    // Re-checks the same conditions at click time and reads the centered rows straight from the
    // current layout, rather than relying on the derived values.
    PickerDialog(title, tag, dismiss, canConfirm = canConfirm, confirm = {
        if (!hourState.isScrollInProgress &&
            !minuteState.isScrollInProgress &&
            !hourMovingState.value &&
            !minuteMovingState.value
        ) {
            // Wheel indices are the values themselves, so centered rows 9 and 5 produce "09:05".
            choose(
                formattedPickerTime(
                    hourState.centeredWheelItem(time.hour),
                    minuteState.centeredWheelItem(time.minute),
                ),
            )
        }
    }) {
        Text(
            formattedPickerTime(selectedHour, selectedMinute),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .testTag("$tag.preview"),
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 24 rows, so indices 0..23 map one-to-one to hours; the minute wheel below does the
            // same with 60 rows.
            TimeWheel(
                label = "Часы",
                state = hourState,
                count = 24,
                selectedValue = selectedHour,
                tag = "$tag.hours",
                itemTag = "$tag.hour",
                moving = { hourMovingState.value = it },
                modifier = Modifier.weight(1f),
            )
            TimeWheel(
                label = "Минуты",
                state = minuteState,
                count = 60,
                selectedValue = selectedMinute,
                tag = "$tag.minutes",
                itemTag = "$tag.minute",
                moving = { minuteMovingState.value = it },
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            "Прокрутите колёсики или нажмите нужное число",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws a three-row window with a highlight behind the middle row and a `LazyColumn` over it. The
 * list is padded by one row above and below, so the first and last values can reach the center.
 * Flings snap to the center, and whichever row sits there is the value. Taps and accessibility
 * actions go through `selectItem`, which animates the chosen index into place and reports motion
 * through `moving`.
 */
@Composable
private fun TimeWheel(
    label: String,
    state: LazyListState,
    count: Int,
    selectedValue: Int,
    tag: String,
    itemTag: String,
    modifier: Modifier,
    moving: (Boolean) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // Row height is the headline font size in dp plus 20dp, with a 52dp floor. A 28sp style at
    // font scale 1 gives 48dp, raised to 52dp; at scale 1.5 it gives 62dp.
    val numberHeight = with(LocalDensity.current) { MaterialTheme.typography.headlineMedium.fontSize.toDp() } + 20.dp
    val itemHeight = numberHeight.coerceAtLeast(52.dp)
    // Scrolls the wheel to the given index; returns false when the index is out of range.
    fun selectItem(index: Int): Boolean {
        if (index !in 0 until count) return false
        // Raised before the coroutine starts, so confirm disables right away. The `finally` clears
        // it even when the animation is cancelled, for example by a drag or by the dialog closing.
        moving(true)
        coroutineScope.launch {
            try {
                state.animateScrollToItem(index)
            } finally {
                moving(false)
            }
        }
        return true
    }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // Exactly three rows tall: the padding rows above and below frame the single centered
        // value.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight * 3),
            contentAlignment = Alignment.Center,
        ) {
            // Composed before the list, so the highlight is drawn behind the numbers in the middle
            // row.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemHeight),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {}
            LazyColumn(
                state = state,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(tag)
                    .semantics(mergeDescendants = false) {
                        role = Role.ValuePicker
                        contentDescription = label
                        stateDescription = "%02d".format(Locale.ROOT, selectedValue)
                        // The increase and decrease actions step from the row that is centered
                        // right now. At the ends `selectItem` refuses: "Увеличить" at 23 asks for
                        // 24 and returns false.
                        customActions = listOf(
                            CustomAccessibilityAction("Увеличить") {
                                selectItem(state.centeredWheelItem(selectedValue) + 1)
                            },
                            CustomAccessibilityAction("Уменьшить") {
                                selectItem(state.centeredWheelItem(selectedValue) - 1)
                            },
                        )
                        // `steps` counts the values strictly between the ends, so 0..23 with 22
                        // steps gives 24 discrete hour values.
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            current = selectedValue.toFloat(),
                            range = 0f..(count - 1).toFloat(),
                            steps = count - 2,
                        )
                        // Truncates and clamps the requested value, so 59.7 becomes 59 and 75
                        // becomes 59 on the minute wheel.
                        setProgress { targetValue ->
                            selectItem(targetValue.toInt().coerceIn(0, count - 1))
                        }
                    },
                contentPadding = PaddingValues(vertical = itemHeight),
                flingBehavior = rememberSnapFlingBehavior(state, SnapPosition.Center),
            ) {
                // The key equals the index and the displayed value, which is the assumption
                // `centeredWheelItem` relies on.
                items(count, key = { it }) { value ->
                    val selected = value == selectedValue
                    // The clip comes before `clickable`, so the press ripple follows the rounded
                    // shape. A tap animates the tapped value into the center.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(itemHeight)
                            .testTag("$itemTag.$value")
                            .semantics { this.selected = selected }
                            .clip(MaterialTheme.shapes.medium)
                            .clickable(role = Role.Button) { selectItem(value) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "%02d".format(Locale.ROOT, value),
                            color = if (selected) {
                                MaterialTheme.colorScheme.onPrimaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared dialog shell: title, scrollable content, and Cancel/Confirm. The window ignores the
 * platform default width and system-window fitting, and `safeDrawingPadding` keeps the card clear
 * of bars and cutouts.
 */
@Composable
private fun PickerDialog(
    title: String,
    tag: String,
    dismiss: () -> Unit,
    canConfirm: Boolean,
    confirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's density is captured here and provided again inside the dialog content.
    // `CalendarDialog`'s scaled density is applied deeper inside, so it still takes effect.
    val originalDensity = LocalDensity.current
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        CompositionLocalProvider(LocalDensity provides originalDensity) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                contentAlignment = Alignment.Center,
            ) {
                // A 360dp-wide window or a font scale of 1.4 both count as compact; the card then
                // drops its rounded corners.
                val compact = maxWidth < 380.dp || originalDensity.fontScale > 1.3f
                // Caps the width at 440dp and the height at the space available, so the buttons
                // stay on screen.
                Surface(
                    modifier = Modifier
                        .widthIn(max = 440.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        .testTag("$tag.picker"),
                    shape = if (compact) RectangleShape else MaterialTheme.shapes.extraLarge,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column {
                        Text(title, Modifier.fillMaxWidth().padding(20.dp), style = MaterialTheme.typography.titleLarge)
                        // With `weight(1f, fill = false)`, the content takes only the height left
                        // after the title and buttons, and scrolls when it needs more.
                        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                            content()
                        }
                        // With large fonts, Cancel and Confirm wrap onto a second line instead of
                        // being squeezed, and stay right-aligned.
                        FlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            TextButton(
                                onClick = dismiss,
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .testTag("$tag.cancel"),
                            ) { Text("Отмена") }
                            Button(
                                onClick = confirm,
                                enabled = canConfirm,
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .testTag("$tag.confirm"),
                            ) { Text("Выбрать") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a clock face in the current content color on a 24dp canvas. The circle radius is 0.39 of
 * the shorter side (about 9.4dp); one hand points up to 27% of the height, the other down-right to
 * (68%, 60%).
 */
@Composable
private fun ClockFieldIcon() {
    val color = LocalContentColor.current
    Canvas(Modifier.size(24.dp)) {
        val stroke = 1.7.dp.toPx()
        drawCircle(color = color, radius = size.minDimension * 0.39f, style = Stroke(stroke))
        drawLine(color, center, Offset(center.x, size.height * 0.27f), stroke, StrokeCap.Round)
        drawLine(color, center, Offset(size.width * 0.68f, size.height * 0.60f), stroke, StrokeCap.Round)
    }
}

// Index of the visible item closest to the viewport center, or the fallback when nothing is laid out.
private fun LazyListState.centeredWheelItem(fallback: Int): Int {
    // The viewport offsets already account for content padding. With a 52dp row and 52dp padding
    // in a 156dp box, the offsets are -52 and 104, giving a center of 26, and a row at offset 0 is
    // then exactly centered. On a tie, the earlier visible item wins.
    val center = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    return layoutInfo.visibleItemsInfo.minByOrNull { item ->
        abs(item.offset + item.size / 2f - center)
    }?.index ?: fallback
}

/**
 * The regex demands a four-digit year and two-digit month and day. `LocalDate.parse` then rejects
 * impossible dates such as month 13, and the year check turns "0000-..." into null.
 */
fun pickerDate(value: String): LocalDate? =
    if (!Regex("""\d{4}-\d{2}-\d{2}""").matches(value)) null
    else runCatching { LocalDate.parse(value) }.getOrNull()?.takeIf { it.year in 1..9999 }

/**
 * Always lands on a whole multiple of 86,400,000 ms; `dateFromUtcMillis` is its inverse.
 */
fun dateAtUtcStart(date: LocalDate): Long = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Reads the millis in UTC, so any instant within the same UTC day yields the same date, whatever
 * the device time zone.
 */
fun dateFromUtcMillis(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).toLocalDate()

/**
 * Requires exactly "dd:dd" with no seconds; `LocalTime.of` rejects "24:00" or "12:60", and
 * `runCatching` turns that into null.
 */
fun pickerTime(value: String): LocalTime? =
    if (!Regex("""\d{2}:\d{2}""").matches(value)) null
    else runCatching { LocalTime.of(value.take(2).toInt(), value.takeLast(2).toInt()) }.getOrNull()

/**
 * `LocalTime.of` throws for an hour outside 0..23 or a minute outside 0..59; the wheels only pass
 * indices within those ranges.
 */
fun formattedPickerTime(hour: Int, minute: Int): String = LocalTime.of(hour, minute).format(CanonicalTime)
