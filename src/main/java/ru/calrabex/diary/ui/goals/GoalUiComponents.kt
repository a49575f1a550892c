/*
 * Shared Compose pieces for the goal screens: radio and checkbox rows, label/value summaries, a
 * text field, an alert dialog wrapper, text helpers for dates and goal sources, and a start-date
 * picker. Dates move between the caller and these pieces as ISO `yyyy-MM-dd` strings.
 * `goalDateLabel` renders such a string for display. `GoalEffectiveDate` parses the string into
 * UTC-midnight epoch millis for the Material `DatePicker` and returns the chosen day through
 * `change` as `LocalDate.toString()`. The callers own every value; the only state held here is the
 * date picker's open flag and its picker state.
 */
package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.calrabex.diary.domain.formatNutritionNumber
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionTargets
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

/**
 * Formats with the Russian locale: day without a leading zero, the full month name and a
 * four-digit year; `GoalEffectiveDate` also uses it for its live preview line.
 */
internal val GoalDateFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

/**
 * Parses an ISO local date. Any failure returns the input unchanged, so a malformed or empty
 * string is shown as it is and never throws into composition.
 */
internal fun goalDateLabel(value: String): String = try {
    LocalDate.parse(value).format(GoalDateFormat)
} catch (_: Throwable) {
    value
}

/**
 * One choice card in a radio group. The whole row carries `selectable` with `Role.RadioButton`, so
 * a tap anywhere calls `onClick` and accessibility sees a single radio node. Container, content
 * and border colours all switch on `selected`, and `heightIn(min = 48.dp)` keeps the touch target
 * at least 48dp tall.
 */
@Composable
internal fun GoalOption(
    title: String,
    description: String? = null,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        },
        contentColor = if (selected) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        border = BorderStroke(
            1.dp,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag(tag)
                .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `onClick = null` makes the radio purely visual, so the row's `selectable` handles
            // the tap once rather than twice.
            RadioButton(selected = selected, onClick = null)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.fillMaxWidth())
                // The description line is left out when it is null, so the card holds only the
                // title.
                if (description != null) {
                    Text(description, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Checkbox row built the same way as `GoalOption`: `toggleable` on the row passes the negated
 * `checked` to `change`. `enabled` is passed both to the row and to the checkbox, so a disabled
 * row ignores taps and also looks disabled.
 */
@Composable
internal fun GoalCheck(
    title: String,
    checked: Boolean,
    tag: String,
    enabled: Boolean = true,
    change: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(tag)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = change,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // `onCheckedChange = null` leaves toggling to the row's `toggleable`, so the checkbox is
        // display-only.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
        )
        // `weight(1f)` lets a long title wrap within the remaining width instead of pushing the
        // row wider.
        Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
    }
}

/**
 * Stacks a small muted label above a larger value, both left-aligned across the full width.
 */
@Composable
internal fun GoalSummaryLine(title: String, value: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(value, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Calories are always shown in kcal. Each macro is nullable: a present value is passed through
 * `formatNutritionNumber` with a gram suffix, and a null value shows the fixed "Не указаны" text
 * instead.
 */
@Composable
internal fun GoalTargetValues(targets: NutritionTargets) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        GoalSummaryLine("Калории", "${formatNutritionNumber(targets.caloriesKcal)} ккал")
        GoalSummaryLine("Белки", targets.proteinGrams?.let { "${formatNutritionNumber(it)} г" } ?: "Не указаны")
        GoalSummaryLine("Жиры", targets.fatGrams?.let { "${formatNutritionNumber(it)} г" } ?: "Не указаны")
        GoalSummaryLine("Углеводы", targets.carbsGrams?.let { "${formatNutritionNumber(it)} г" } ?: "Не указаны")
    }
}

/** A labelled value; read only unless [editable]. */
@Composable
internal fun GoalField(label: String, value: String, tag: String, editable: Boolean, change: (String) -> Unit = {}) {
    // `readOnly` keeps the field focusable and its text selectable, unlike `enabled = false`.
    // `change` defaults to a no-op, so read-only callers can leave it out.
    OutlinedTextField(value, change, Modifier.fillMaxWidth().testTag(tag), readOnly = !editable, label = { Text(label) })
}

/** An alert dialog with a title, two buttons and a column of content. */
@Composable
internal fun GoalDialog(
    title: String,
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's content runs inside a `Column` with 12dp spacing, which is why it receives a
    // `ColumnScope`.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp), content = content) },
    )
}

/**
 * The `when` is used as an expression over the enum, so a new `GoalSource` constant stops
 * compilation until it gets a label here.
 */
internal fun goalSourceLabel(source: GoalSource): String =
    when (source) {
        GoalSource.CALCULATED -> "Расчёт приложения"
        GoalSource.MANUAL -> "Введено вручную"
        GoalSource.DISABLED -> "Цели выключены"
    }

/**
 * Button that shows the current start date and opens a calendar dialog in which only today or
 * later can be picked. `today` is passed in rather than read from the clock, so the lower bound
 * follows the caller. Confirming hands the chosen day to `change` as an ISO string; cancelling or
 * dismissing changes nothing.
 */
@Composable
internal fun GoalEffectiveDate(
    value: String,
    today: LocalDate,
    tag: String,
    enabled: Boolean = true,
    change: (String) -> Unit,
) {
    // `rememberSaveable` keeps the dialog open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    // Closes the dialog when the control becomes disabled; the `open && enabled` check below also
    // hides it at once, before this effect runs.
    LaunchedEffect(enabled) { if (!enabled) open = false }
    OutlinedButton(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).testTag(tag),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Дата начала", style = MaterialTheme.typography.labelLarge, modifier = Modifier.fillMaxWidth())
            Text(
                goalDateLabel(value),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.width(12.dp))
        DiaryIcon(DiarySymbol.Calendar)
    }
    if (open && enabled) {
        // An unparsable stored value falls back to `today`, so the picker always has a valid
        // start.
        val parsed = try { LocalDate.parse(value) } catch (_: Throwable) { today }
        // Clamps the preselection so it is never a blocked past day; a stored date earlier than
        // `today` opens the picker on `today`.
        val initial = parsed.coerceAtLeast(today)
        // UTC midnight of `today` in epoch millis. `DatePicker` reports days as UTC-midnight
        // millis, so `>= minimum` accepts `today` itself and rejects every earlier day.
        val minimum = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // Keyed on `today`, so the bounds object is rebuilt, with a fresh `minimum`, when the
        // caller's day changes.
        val dates = remember(today) {
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis >= minimum
                override fun isSelectableYear(year: Int): Boolean = year >= today.year
            }
        }
        // This state lives inside the `if (open && enabled)` block, so it is dropped on close and
        // rebuilt from `initial` on each opening. The year range starts at the current year and
        // ends at 2100, or later if `initial` lies beyond that year.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            initialDisplayedMonthMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            yearRange = today.year..maxOf(2100, initial.year, today.year),
            selectableDates = dates,
        )
        // Reads the caller's density before entering the dialog, so the dialog content can
        // re-provide it below.
        val callerDensity = LocalDensity.current
        // With platform width and window decor fitting turned off, the content can fill the whole
        // window. `safeDrawingPadding` then keeps it clear of system bars and cutouts, and
        // `contentAlignment` centres the card.
        Dialog(
            onDismissRequest = { open = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            CompositionLocalProvider(LocalDensity provides callerDensity) {
                BoxWithConstraints(
                    Modifier.fillMaxSize().safeDrawingPadding(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The card is at most 440dp wide and no taller than the safe area
                    // (`maxHeight`), so it never overflows on small screens.
                    Surface(
                        modifier = Modifier
                            .widthIn(max = 440.dp)
                            .fillMaxWidth()
                            .heightIn(max = maxHeight)
                            .testTag("$tag.dialog"),
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Column {
                            Text(
                                "Когда применять цели",
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.fillMaxWidth().padding(20.dp),
                            )
                            // `weight(1f, fill = false)` lets this middle section shrink and
                            // scroll when space is short, while the title and buttons stay
                            // visible. With `fill = false` it does not stretch when its content
                            // already fits.
                            Column(
                                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                            ) {
                                Text(
                                    "Сегодня или позже. Прошлые дни не изменятся.",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                                )
                                // Live preview of the current pick, converted back through UTC so
                                // it names the same day as the calendar; nothing is shown while no
                                // day is selected.
                                state.selectedDateMillis?.let { millis ->
                                    Text(
                                        Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).toLocalDate()
                                            .format(GoalDateFormat),
                                        style = MaterialTheme.typography.bodyLarge,
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                                    )
                                }
                                BoxWithConstraints(Modifier.fillMaxWidth()) {
                                    val local = LocalDensity.current
                                    // Shrink the calendar proportionally when the dialog is narrower than 360dp
                                    val scale = (maxWidth / 360.dp).coerceAtMost(1f)
                                    // The density is multiplied by `scale` and `fontScale` is
                                    // kept, so the picker's fixed dp sizes render smaller. With a
                                    // 300dp-wide box, for example, scale is 300/360 ≈ 0.83; at
                                    // 360dp or wider it stays 1.
                                    CompositionLocalProvider(
                                        LocalDensity provides Density(local.density * scale, local.fontScale),
                                    ) {
                                        DatePicker(
                                            state = state,
                                            modifier = Modifier.fillMaxWidth().testTag("$tag.calendar"),
                                            title = null,
                                            headline = null,
                                            showModeToggle = false,
                                        )
                                    }
                                }
                            }
                            // `FlowRow` moves the buttons to a second line when the width or a
                            // large font leaves no room, instead of squeezing them.
                            FlowRow(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                horizontalArrangement = Arrangement.End,
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                TextButton(
                                    onClick = { open = false },
                                    modifier = Modifier.heightIn(min = 48.dp).testTag("$tag.cancel"),
                                ) {
                                    // `IntrinsicSize.Max` sizes the label to its single-line
                                    // width, so it is not broken across lines.
                                    Text(
                                        "Отмена",
                                        modifier = Modifier.width(IntrinsicSize.Max)
                                    )
                                }
                                // Enabled only when a day is selected on or after `minimum`. The
                                // click handler checks the same two conditions again: a null
                                // selection or a day before `today` leaves the dialog open and
                                // calls nothing. Otherwise it passes the ISO string to `change`
                                // and closes the dialog.
                                Button(
                                    onClick = {
                                        val selected = state.selectedDateMillis
                                        if (selected != null) {
                                            val date = Instant.ofEpochMilli(selected).atOffset(ZoneOffset.UTC)
                                                .toLocalDate()
                                            if (!date.isBefore(today)) {
                                                change(date.toString())
                                                open = false
                                            }
                                        }
                                    },
                                    modifier = Modifier.heightIn(min = 48.dp).testTag("$tag.confirm"),
                                    enabled = state.selectedDateMillis?.let { it >= minimum } == true,
                                ) {
                                    Text(
                                        "Выбрать",
                                        modifier = Modifier.width(IntrinsicSize.Max)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
