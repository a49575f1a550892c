package ru.calrabex.diary.ui.forms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.diaryJson

// Helpers of the RecordEditor screen: the meal section, the cancel/save row,
// the dialog actions and the state setters.

private fun onMealChanged(
    index: Int,
    currentMeal: EntryPayload.Meal,
    fields: SnapshotStateMap<String, String>,
    isSaving: MutableState<Boolean>,
    currentIndex: MutableIntState,
    photoId: MutableState<String?>,
    nutritionJson: MutableState<String?>,
    newMeal: EntryPayload.Meal,
) {
    // Ignore the update while a save is running or after the selected index has moved away from
    // the one this callback was made for, so a late result cannot overwrite another meal's fields.
    if (!isSaving.value && currentIndex.intValue == index) {
        // Nutrient fields are rewritten only when the estimate itself changed, so values typed by
        // hand survive updates that touch only the description, amount or context.
        if (currentMeal.nutritionEstimate != newMeal.nutritionEstimate) {
            fields.putAll(nutritionFields(newMeal.nutritionEstimate))
        }
        fields["description"] = newMeal.description.orEmpty()
        fields["amount"] = newMeal.amount.orEmpty()
        fields["aiContext"] = newMeal.aiContext.orEmpty()
        setPhotoId(photoId, newMeal.photoId)
        // A null estimate clears the stored JSON instead of keeping the previous one.
        setNutritionJson(nutritionJson, newMeal.nutritionEstimate?.let { diaryJson.encodeToString(it) })
    }
}

@Composable
private fun ColumnScope.aiSectionContent(
    fields: SnapshotStateMap<String, String>,
    nutritionEstimate: NutritionEstimate?,
    mealForm: (@Composable (MealToolDraft, (EntryPayload.Meal) -> Unit) -> Unit)?,
    subtitle: String,
    currentIndex: MutableIntState,
    onAiContextChange: (String, String) -> Unit,
    photoId: MutableState<String?>,
    nutritionJson: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    val currentPhotoId = photoId.value
    // Parsing the hand-entered nutrients can throw on bad input; a failure yields no estimate
    // rather than breaking composition.
    val parsedEstimate = nutritionEstimate ?: runCatching { manualNutrition(fields) }.getOrNull()
    val meal = mealFromFields(fields, currentPhotoId, parsedEstimate)
    // True when some nutrient field holds a value and the estimate did not come from AI or a recipe.
    val hasManualNutrition =
        nutritionEstimate?.source !in listOf(NutritionSource.AI, NutritionSource.RECIPE) &&
            nutrientKeys.any { !fields[it].isNullOrBlank() }
    // Captured once per composition; the callbacks below compare it with the live index to detect
    // a stale draft.
    val payloadIndex = currentIndex.intValue

    if (mealForm != null) {
        val enabled = !isSaving.value
        // Reads the state when called, not when remembered, so the draft can see that saving
        // started or the index changed after it was built.
        val isCurrent = remember(currentIndex, payloadIndex) {
            { !isSaving.value && currentIndex.intValue == payloadIndex }
        }
        val aiContext = fields["aiContext"] ?: ""
        val onContextChange: (String) -> Unit = remember(onAiContextChange) {
            { value -> onAiContextChange("aiContext", value) }
        }
        val draft = MealToolDraft(
            meal,
            payloadIndex,
            subtitle,
            enabled,
            hasManualNutrition,
            isCurrent,
            aiContext,
            onContextChange,
        )
        // The current meal is one of the keys, so the callback always diffs the incoming meal
        // against the fields it was built from.
        val onChange: (EntryPayload.Meal) -> Unit =
            remember(currentIndex, payloadIndex, meal, fields, photoId, nutritionJson) {
                { nextMeal: EntryPayload.Meal ->
                    onMealChanged(payloadIndex, meal, fields, isSaving, currentIndex, photoId, nutritionJson, nextMeal)
                }
            }
        mealForm(draft, onChange)
    } else {
        // With no photo attached, a hint explains that the photo is optional.
        Text(if (photoId.value == null) "Фотографию можно пропустить и описать еду ниже." else "Фотография прикреплена.")
        val aiContext = fields["aiContext"] ?: ""
        val onContextChange: (String) -> Unit = remember(onAiContextChange) {
            { value -> onAiContextChange("aiContext", value) }
        }
        MealAiContextField(aiContext, onContextChange)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.saveRow(
    allowClose: Boolean,
    onClose: () -> Unit,
    title: String,
    fields: SnapshotStateMap<String, String>,
    record: DiaryRecord?,
    photoId: MutableState<String?>,
    nutritionEstimate: NutritionEstimate?,
    source: String,
    scope: CoroutineScope,
    onSave: suspend (DiaryRecord) -> Unit,
    onSaved: (DiaryRecord) -> Unit,
    isSaving: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
    nutritionJson: MutableState<String?>,
    currentIndex: MutableIntState,
) {
    val onCancel = remember(allowClose, onClose) {
        { requestClose(allowClose, onClose, isSaving, confirmOpen) }
    }
    FilledTonalButton(
        onClick = onCancel,
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 56.dp),
        enabled = !isSaving.value,
        shape = MaterialTheme.shapes.large,
    ) {
        Text("Отмена")
    }
    val onSubmit = remember(title, fields, record, photoId, nutritionEstimate, source, scope, onSave, onSaved) {
        {
            submit(
                scope,
                isSaving,
                title,
                fields,
                record,
                nutritionEstimate,
                source,
                photoId,
                nutritionJson,
                currentIndex,
                onSave,
                onSaved,
            )
        }
    }
    Button(
        onClick = onSubmit,
        modifier = Modifier
            .weight(2f)
            .heightIn(min = 56.dp)
            .testTag("editor.save"),
        enabled = !isSaving.value,
        shape = MaterialTheme.shapes.large,
    ) {
        Text(if (isSaving.value) "Сохраняем…" else "Сохранить")
    }
}

/**
 * The dialog flag is cleared before the close callback runs.
 */
private fun dismissAndInvoke(onClose: () -> Unit, confirmOpen: MutableState<Boolean>) {
    confirmOpen.value = false
    onClose()
}

private fun confirmRecordAction(
    scope: CoroutineScope,
    actionDialogOpen: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    recordAction: suspend (DiaryRecord) -> Unit,
    record: DiaryRecord,
    onClose: () -> Unit,
    statusText: MutableState<String?>,
    statusVersion: MutableIntState,
) {
    // The dialog closes and the buttons lock before the action starts, so it cannot be started
    // twice.
    actionDialogOpen.value = false
    isSaving.value = true
    scope.launch {
        runCatching { recordAction(record) }
            .onSuccess { onClose() }
            .onFailure { error ->
                setStatusText(statusText, error.message)
                // Bumping the version marks every failure as new, even when its message matches
                // the previous one.
                setStatusVersion(statusVersion, statusVersion.intValue + 1)
            }
        // Reached after both outcomes, so the buttons unlock again after a failure.
        isSaving.value = false
    }
}

private fun setPhotoId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setNutritionJson(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun setStatusText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setStatusVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}
