/*
 * Renders a weight entry form whose fields read their text from values and report each edit
 * through change, keyed by field name.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.Composable
import ru.calrabex.diary.ui.components.NumberField

@Composable
fun WeightForm(values: Map<String, String>, change: (String, String) -> Unit) {
    // values must hold both the kilograms and note keys, since getValue throws when a key is
    // absent.
    NumberField("Вес", values.getValue("kilograms"), "кг", "weight.kilograms", { change("kilograms", it) }, true)
    FormText("Заметка", values.getValue("note")) { change("note", it) }
}
