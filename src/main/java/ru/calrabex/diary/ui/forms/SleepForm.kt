/*
 * Renders a sleep form with date and time pickers for falling asleep and waking, passes each edit
 * to change under its field key, and shows the sleep length once both moments parse and the end
 * comes after the start.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import java.time.Duration
import java.time.LocalDateTime

import ru.calrabex.diary.ui.components.DatePickerField
import ru.calrabex.diary.ui.components.TimePickerField

@Composable
fun SleepForm(values: Map<String, String>, change: (String, String) -> Unit, enabled: Boolean = true) {
    Text("Сон относится к дню пробуждения.", Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    FormSection("Засыпание") {
        // getValue throws if a key is missing, so values must hold startDate, startTime, endDate
        // and endTime.
        DatePickerField("Дата засыпания", values.getValue("startDate"), "sleep.start.date", enabled, onChange = { change("startDate", it) })
        TimePickerField("Время засыпания", values.getValue("startTime"), "sleep.start.time", enabled, onChange = { change("startTime", it) })
    }
    FormSection("Пробуждение") {
        DatePickerField("Дата пробуждения", values.getValue("endDate"), "sleep.end.date", enabled, onChange = { change("endDate", it) })
        TimePickerField("Время пробуждения", values.getValue("endTime"), "sleep.end.time", enabled, onChange = { change("endTime", it) })
    }
    // Joining date and time as date + "T" + time and catching parse errors gives null for blank or
    // partial input, so nothing is shown.
    val minutes = runCatching {
        val start = LocalDateTime.parse(values["startDate"] + "T" + values["startTime"])
        val end = LocalDateTime.parse(values["endDate"] + "T" + values["endTime"])
        Duration.between(start, end).toMinutes()
    }.getOrNull()
    // Zero or negative spans are hidden; for example, 450 minutes shows as 7 h 30 min.
    if (minutes != null && minutes > 0) Text("Продолжительность: ${minutes / 60} ч ${minutes % 60} мин", Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyLarge)
}
