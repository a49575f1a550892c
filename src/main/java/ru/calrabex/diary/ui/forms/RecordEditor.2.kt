package ru.calrabex.diary.ui.forms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.time.LocalDate
import kotlinx.coroutines.launch
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.ui.components.DatePickerField
import ru.calrabex.diary.ui.components.TimePickerField

@Composable
fun RecordEditor(
    kind: String,
    record: DiaryRecord?,
    estimate: NutritionEstimate?,
    recordId: String,
    initialValues: Map<String, String>,
    initialNote: String,
    onSave: suspend (DiaryRecord) -> Unit,
    onSaved: (LocalDate) -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // State is keyed on record, so initialValues and initialNote are applied only when record
    // changes; later changes to them leave current edits in place.
    val values = remember(record) { mutableStateMapOf<String, String>().apply { putAll(initialValues) } }
    var note by remember(record) { mutableStateOf(initialNote) }
    var nutritionError by remember(record) { mutableStateOf<String?>(null) }
    var editCount by remember(record) { mutableIntStateOf(0) }
    var error by remember(record) { mutableStateOf<String?>(null) }
    var errorAttempt by remember(record) { mutableIntStateOf(0) }
    var busy by remember(record) { mutableStateOf(false) }
    var confirmClose by remember(record) { mutableStateOf(false) }
    var showDetails by remember(record) { mutableStateOf(false) }

    val onValueChange: (String, String) -> Unit = remember(values, kind, estimate) {
        { key: String, value: String ->
            if (!busy && values[key] != value) {
                // Compared after trimming, so whitespace-only edits to these fields keep an
                // existing AI or recipe estimate.
                val textChanged = key in listOf("description", "amount", "aiContext") &&
                    values[key]?.trim() != value.trim()
                values[key] = value
                editCount++
                if (key in nutrientKeys) {
                    nutritionError = null
                } else if (kind == "meal" && textChanged &&
                    estimate?.source in listOf(NutritionSource.AI, NutritionSource.RECIPE)
                ) {
                    // Editing the meal text invalidates an AI or recipe based estimate.
                    nutritionError = null
                    values.putAll(nutritionFields(null))
                }
                error = null
            }
        }
    }

    fun requestClose(hasChanges: Boolean) {
        if (busy) return
        if (hasChanges) {
            confirmClose = true
            return
        }
        onCancel()
    }

    fun submit() {
        if (busy) return
        // Any exception from building the record, such as failed validation, is shown as the error
        // and nothing is saved.
        runCatching {
            buildRecord(kind, values, record, note, estimate).copy(recordId)
        }.fold(
            onSuccess = { built ->
                busy = true
                scope.launch {
                    // busy was set before launch, so edits, closing and another submit are ignored
                    // until finally clears it.
                    try {
                        onSave(built)
                        // Runs only after onSave succeeds; a date that fails to parse is reported
                        // as a save failure.
                        onSaved(LocalDate.parse(built.localDate))
                    } catch (e: Exception) {
                        error = "Не удалось сохранить запись. Введённые значения остаются в форме. Попробуйте ещё раз."
                        errorAttempt++
                    } finally {
                        busy = false
                    }
                }
            },
            onFailure = { e ->
                error = e.message ?: "Проверьте поля"
                errorAttempt++
            },
        )
    }
}

@Composable
private fun ColumnScope.DateAndTimeFields(values: MutableMap<String, String>, update: (String, String) -> Unit, isSaving: Boolean) {
    // getValue throws unless values contains both "date" and "time".
    DatePickerField("Дата", values.getValue("date"), "record.date", !isSaving) { update("date", it) }
    TimePickerField("Время", values.getValue("time"), "record.time", !isSaving) { update("time", it) }
}
