/*
 * Builds the blood-pressure form: period, systolic, diastolic and pulse in one section, and a note
 * in another. Each field reads its text from the map and reports edits through the single change
 * callback as a key and new value, so the caller holds all state.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.calrabex.diary.ui.components.NumberField

@Composable
fun PressureForm(values: Map<String, String>, change: (String, String) -> Unit) {
    FormSection("Измерение") {
        // getValue throws if a key is absent, so the map must hold period, systolic, diastolic,
        // pulse and note.
        val choice = values.getValue("period")
        // Remembered per change callback, so the field keeps the same lambda across recompositions
        // until a new callback arrives.
        val changeChoice = remember(change) { { value: String -> change("period", value) } }
        Choices(
            "Период измерения",
            listOf("Утро", "Вечер"),
            choice,
            changeChoice,
        )
        val systolic = values.getValue("systolic")
        val changeSystolic = remember(change) { { value: String -> change("systolic", value) } }
        NumberField(
            "Верхнее давление",
            systolic,
            "мм рт. ст.",
            "pressure.systolic",
            changeSystolic,
        )
        val diastolic = values.getValue("diastolic")
        val changeDiastolic = remember(change) { { value: String -> change("diastolic", value) } }
        NumberField(
            "Нижнее давление",
            diastolic,
            "мм рт. ст.",
            "pressure.diastolic",
            changeDiastolic,
        )
        val pulse = values.getValue("pulse")
        val changePulse = remember(change) { { value: String -> change("pulse", value) } }
        NumberField(
            "Пульс (необязательно)",
            pulse,
            "уд/мин",
            "pressure.pulse",
            changePulse,
        )
    }
    FormSection("Дополнительно") {
        val note = values.getValue("note")
        val changeNote = remember(change) { { value: String -> change("note", value) } }
        FormText(
            "Заметка",
            note,
            onChange = changeNote,
        )
    }
}
