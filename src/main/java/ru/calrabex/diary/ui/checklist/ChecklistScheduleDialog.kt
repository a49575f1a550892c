/*
 * Shows a modal dialog that edits a checklist item's weekly schedule from a given date: the user
 * picks weekdays and can turn on a reminder time. The weekday, switch and time state starts from
 * the item's schedule on that date and survives configuration changes. Saving needs at least one
 * day and, when the reminder is on, a valid HH:mm time. The notification-permission flag is read
 * at start, again on each resume and again after the permission request returns; when the reminder
 * is on and the flag is false, a hint and a button appear. While busy is true, every control is
 * disabled and the dialog cannot be dismissed.
 */
package ru.calrabex.diary.ui.checklist

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.domain.scheduleOn
import ru.calrabex.diary.reminders.ChecklistReminderFeature
import ru.calrabex.diary.reminders.checklistRemindersCanNotify
import ru.calrabex.diary.reminders.NotificationPermissionPrompt
import ru.calrabex.diary.ui.components.TimePickerField

@Composable
fun ChecklistScheduleDialog(
    date: LocalDate,
    item: DailyChecklistItem,
    busy: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (DailyItemSchedule) -> Unit,
) {
    // existing is null when the item has no schedule on this date, and each state below then falls
    // back to a default: all seven days, reminder off, time 09:00.
    val existing = item.scheduleOn(date)
    // Keying on item.id and the date string resets the saved state when either changes, so edits
    // for one item or date never carry over to another. Weekdays are the numbers 1 to 7, matching
    // the label list below.
    val days = rememberSaveable(item.id, date.toString()) {
        mutableStateOf(existing?.weekdays ?: (1..7).toList())
    }
    val reminderEnabled = rememberSaveable(item.id, date.toString()) {
        mutableStateOf(existing?.reminderTime != null)
    }
    // The time is kept even while the reminder is off, so switching it back on restores the
    // previous value. It is dropped only when the schedule is built on save.
    val time = rememberSaveable(item.id, date.toString()) {
        mutableStateOf(existing?.reminderTime ?: "09:00")
    }
    // Both checks are needed. The regex demands exactly two digits, a colon and two digits, so
    // "9:00" or "09:00:30" fail. The parse rejects out-of-range values such as "25:00" that the
    // regex lets through.
    val timeValid = time.value.matches(Regex("[0-9]{2}:[0-9]{2}")) &&
        runCatching { LocalTime.parse(time.value) }.isSuccess
    // Examples: no days gives false whatever the reminder state; days [1] with the reminder off
    // and an invalid time gives true, because the time is ignored then.
    val canSave = days.value.isNotEmpty() && (!reminderEnabled.value || timeValid)
    val context = LocalContext.current
    // This is plain remember, not saveable, so after recreation the flag is recomputed from the
    // current system state rather than restored.
    val canNotify = remember { mutableStateOf(checklistRemindersCanNotify(context)) }
    val permissionError = remember { mutableStateOf<String?>(null) }
    // The granted/denied result is ignored; the flag is re-read through
    // checklistRemindersCanNotify instead. The reminder feature is refreshed only if from(context)
    // yields one.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        canNotify.value = checklistRemindersCanNotify(context)
        ChecklistReminderFeature.from(context)?.refresh()
    }
    val permissionPrompt = remember(context) { NotificationPermissionPrompt(context) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-reading on every ON_RESUME picks up a permission changed in system settings while the app
    // was in the background. onDispose removes the observer, so it does not outlive this
    // composition or a replaced lifecycle.
    DisposableEffect(lifecycle, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                canNotify.value = checklistRemindersCanNotify(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Back presses and outside taps are ignored while busy, so the dialog stays open until the
    // caller clears busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (canSave && !busy) {
                        // fromDate is the ISO yyyy-MM-dd text of date. reminderTime is null
                        // whenever the switch is off, even if a time was picked.
                        onSave(
                            DailyItemSchedule(
                                fromDate = date.toString(),
                                weekdays = days.value.sorted(),
                                reminderTime = time.value.takeIf { reminderEnabled.value },
                            ),
                        )
                    }
                },
                enabled = canSave && !busy,
                modifier = Modifier.heightIn(min = 48.dp).testTag("checklist.schedule.save"),
            ) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !busy,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Отмена") }
        },
        title = { Text("Расписание", style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                // The pattern prints the day without a leading zero and the month name in Russian.
                Text(
                    "С ${date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru")))}. Прежнее расписание и все отметки останутся в дневнике.",
                )
                Text("Дни недели", style = MaterialTheme.typography.titleSmall)
                // weekday = index + 1 numbers the rows from 1 for the first label to 7 for the
                // last, the same range as the default day list.
                listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье").forEachIndexed { index, name ->
                    val weekday = index + 1
                    val on = weekday in days.value
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .testTag("checklist.schedule.day.$weekday")
                            .toggleable(
                                value = on,
                                enabled = !busy,
                                role = Role.Checkbox,
                                onValueChange = { enabled ->
                                    days.value = if (enabled) (days.value + weekday).distinct().sorted() else days.value - weekday
                                },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null so only the row's toggleable reacts to taps; the
                        // checkbox is purely visual and a tap cannot toggle twice.
                        Checkbox(checked = on, enabled = !busy, onCheckedChange = null, modifier = Modifier.size(48.dp))
                        Text(name, Modifier.weight(1f))
                    }
                }
                // This hint mirrors the empty-days condition that disables the save button.
                if (days.value.isEmpty()) Text("Выберите хотя бы один день", color = MaterialTheme.colorScheme.error)
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .testTag("checklist.schedule.reminder")
                        .toggleable(
                            value = reminderEnabled.value,
                            enabled = !busy,
                            role = Role.Switch,
                            onValueChange = { reminderEnabled.value = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Напоминать", Modifier.weight(1f))
                    // As with the checkboxes, a null onCheckedChange leaves the switching to the
                    // row's toggleable.
                    Switch(checked = reminderEnabled.value, enabled = !busy, onCheckedChange = null)
                }
                if (reminderEnabled.value) {
                    TimePickerField(
                        label = "Время",
                        value = time.value,
                        tag = "checklist.schedule.time",
                        enabled = !busy,
                        onChange = { time.value = it },
                    )
                    // The hint switches to the error colour whenever the typed time fails the
                    // timeValid checks.
                    Text(
                        if (timeValid) "По местному времени телефона" else "Выберите время напоминания",
                        color = if (timeValid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Android может доставить напоминание позже из-за энергосбережения. Неотмеченный пункт не означает пропущенный приём лекарства.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Saving stays possible without permission; this block only explains that
                    // reminders will not show and offers a way to grant them.
                    if (!canNotify.value) {
                        Text(
                            "Уведомления выключены. Расписание сохранится; для напоминаний разрешите уведомления.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedButton(
                            onClick = {
                                val started = permissionPrompt.openOrRequest("checklist-reminders") {
                                    permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                }
                                if (!started) permissionError.value = "Откройте настройки уведомлений приложения в системе."
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .testTag("checklist.schedule.permission"),
                            shape = MaterialTheme.shapes.medium,
                        ) { Text(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "Разрешить уведомления" else "Открыть настройки уведомлений") }
                        // Once set, the message stays visible for as long as the dialog remains
                        // composed.
                        permissionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        },
    )
}
