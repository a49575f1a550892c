/*
 * Renders the stool entry fields from values and reports each edit to change under its key;
 * getValue throws if consistency, discomfort or note is missing.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.Composable

@Composable
fun StoolForm(values: Map<String, String>, change: (String, String) -> Unit) {
    FormText("Консистенция словами", values.getValue("consistency"), placeholder = "Например, оформленный или жидкий") { change("consistency", it) }
    Choices("Дискомфорт", listOf("Не отмечено", "Нет", "Есть"), values.getValue("discomfort")) { change("discomfort", it) }
    FormText("Заметка", values.getValue("note")) { change("note", it) }
}
