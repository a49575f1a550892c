package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import ru.calrabex.diary.goals.GoalAiTopic
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.manualGoalEnergyWarning

/**
 * Mode value compared against currentMode to choose between the preview actions and the draft
 * action.
 */
private const val GOAL_MODE_PREVIEW = "preview"

// Picking a date is ignored while a save is running.
private fun onDatePicked(
    date: LocalDate,
    isSaving: MutableState<Boolean>,
    dateText: MutableState<String>,
    dirty: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    if (!isBusy(isSaving)) {
        // LocalDate.toString gives ISO-8601 text (yyyy-MM-dd), so the stored text matches what the
        // date field shows.
        dateText.value = date.toString()
        // Marks the form dirty and clears any earlier error, because a new date invalidates the
        // previous result.
        dirty.value = true
        errorMessage.value = null
    }
}

/**
 * Forwards a topic choice only while no save is running, so a topic cannot start mid-save.
 */
private fun onTopicChosen(
    onTopicSelected: (NutritionGoalRevision, GoalAiTopic) -> Unit,
    isSaving: MutableState<Boolean>,
    revision: NutritionGoalRevision,
    topic: GoalAiTopic,
) {
    if (!isBusy(isSaving)) onTopicSelected(revision, topic)
}

@Composable
private fun ColumnScope.EffectiveDateField(
    draftValues: SnapshotStateMap<String, String>,
    date: LocalDate,
    warningAcknowledged: MutableState<Boolean>,
    dateText: MutableState<String>,
    dirty: MutableState<Boolean>,
    mode: MutableState<String>,
    pendingModeState: MutableState<String>,
) {
    // The field shows the draft text under "date", or an empty string when none has been typed
    // yet.
    GoalEffectiveDate(
        value = draftValues["date"].orEmpty(),
        selectedDate = date,
        semanticsKey = "goals.effectiveDate",
        onValueChange = remember(
            draftValues,
            warningAcknowledged,
            dateText,
        ) {
            { value: String ->
                changeField(
                    draftValues = draftValues,
                    dirty = dirty,
                    mode = mode,
                    pendingModeState = pendingModeState,
                    warningAcknowledged = warningAcknowledged,
                    dateText = dateText,
                    key = "date",
                    value = value,
                )
            }
        },
    )
}

@Composable
private fun NutritionGoalsActions(
    revision: NutritionGoalRevision?,
    warningAcknowledged: MutableState<Boolean>,
    dateText: State<String>,
    dirty: MutableState<Boolean>,
    mode: MutableState<String>,
    date: LocalDate,
    scope: CoroutineScope,
    onTopicSelected: (NutritionGoalRevision, GoalAiTopic) -> Unit,
    pendingModeState: MutableState<String>,
    draft: MutableState<*>,
    draftValues: SnapshotStateMap<String, String>,
    previewReady: MutableState<*>,
    onDone: () -> Unit,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    errorMessage: MutableState<String?>,
    errorCount: MutableIntState,
    isSaving: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
    pendingSave: MutableState<*>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Preview mode shows apply and back. Every other mode shows one button that opens the
        // preview.
        if (currentMode(mode) == GOAL_MODE_PREVIEW) {
            Button(
                onClick = remember(
                    revision,
                    warningAcknowledged,
                    dateText,
                    dirty,
                    mode,
                    date,
                    scope,
                    onTopicSelected,
                ) {
                    {
                        // The button is already disabled without a revision, so a null here makes
                        // the click do nothing rather than fail.
                        if (revision != null) {
                            val hasEnergyWarning = revision.source == GoalSource.MANUAL &&
                                revision.targets?.manualGoalEnergyWarning() != null
                            // A manual revision whose targets produce an energy warning cannot be
                            // saved until that warning is acknowledged. Otherwise the click only
                            // reports an error and nothing is saved.
                            if (hasEnergyWarning && !isWarningAcknowledged(warningAcknowledged)) {
                                showError(errorMessage, errorCount, "Подтвердите, что проверили несоответствие калорий и БЖУ, или вернитесь к значениям.")
                            } else {
                                saveNutritionGoals(
                                    scope,
                                    isSaving,
                                    dateText,
                                    dirty,
                                    warningAcknowledged,
                                    mode,
                                    errorMessage,
                                    saveStatus,
                                    date,
                                    errorCount,
                                    onTopicSelected,
                                    pendingSave,
                                    revision,
                                )
                            }
                        }
                    }
                },
                enabled = !isBusy(isSaving) && revision != null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("goals.apply"),
            ) {
                // While a save runs, the label changes and the button is disabled, so a second tap
                // cannot start another save.
                Text(if (isBusy(isSaving)) "Сохраняем…" else "Применить цели")
            }
            TextButton(
                onClick = remember(mode, pendingModeState) {
                    {
                        // Back returns to whichever mode pendingModeState recorded, not to a fixed
                        // mode, and drops any error shown for the preview.
                        val previous = pendingMode(pendingModeState)
                        mode.value = previous
                        errorMessage.value = null
                    }
                },
                enabled = !isBusy(isSaving),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("goals.preview.back"),
            ) {
                Text("Назад к черновику")
            }
        } else {
            Button(
                onClick = remember(
                    draft,
                    warningAcknowledged,
                    draftValues,
                    date,
                    mode,
                    previewReady,
                    onDone,
                    dirty,
                    pendingModeState,
                    focusManager,
                    keyboardController,
                ) {
                    {
                        openPreview(
                            date = date,
                            focusManager = focusManager,
                            keyboardController = keyboardController,
                            isSaving = isSaving,
                            errorMessage = errorMessage,
                            draft = draft,
                            warningAcknowledged = warningAcknowledged,
                            draftValues = draftValues,
                            errorCount = errorCount,
                            onDone = onDone,
                            mode = mode,
                            previewReady = previewReady,
                            dirty = dirty,
                            pendingModeState = pendingModeState,
                        )
                    }
                },
                enabled = !isBusy(isSaving),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("goals.preview"),
            ) {
                // Manual mode checks typed values, while other modes show a calculation, so the
                // label names what the preview will contain.
                Text(if (currentMode(mode) == "manual") "Проверить значения" else "Посмотреть расчёт")
            }
        }
        // The progress bar appears only during a save. Its description gives screen readers the
        // saving state, since the bar has no text.
        if (isBusy(isSaving)) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = "Сохраняем цели"
                },
            )
        }
    }
}
