/*
 * Shows one numeric field for the day's manual step total and reports each edit through change
 * under the "total" key.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.calrabex.diary.ui.components.NumberField

@Composable
fun StepsForm(values: Map<String, String>, change: (String, String) -> Unit) {
    Text("Ручной ввод · укажите общий итог за выбранный день.", Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    // getValue throws if values has no "total" entry; unlike SleepForm, this field takes no
    // enabled flag.
    NumberField("Итог за день", values.getValue("total"), "шагов", "steps.total", onChange = { change("total", it) })
}
