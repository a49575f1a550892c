package ru.calrabex.diary.ui.goals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.encodeToString
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.NutritionProfile
import ru.calrabex.diary.goals.calculateNutritionGoal
import ru.calrabex.diary.goals.validateNutritionGoalRevision
import ru.calrabex.diary.goals.validateNutritionTargets

@Composable
fun NutritionGoalsScreen(
    profile: NutritionProfile,
    currentRevision: NutritionGoalRevision?,
    today: LocalDate,
    nowMillis: () -> Long = System::currentTimeMillis,
    onDismiss: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    var mode by rememberSaveable { mutableStateOf("overview") }
    var previousMode by rememberSaveable { mutableStateOf("overview") }
    var draftJson by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingJson by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so advisories and history reset when the screen is recreated.
    var advisories by remember { mutableStateOf(emptyList<String>()) }
    var individualPlanRequired by rememberSaveable { mutableStateOf(false) }
    var confirmSave by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Bumped on every error so the same message is shown again.
    var errorToken by rememberSaveable { mutableIntStateOf(0) }
    var notice by rememberSaveable { mutableStateOf<String?>(null) }
    var saving by rememberSaveable { mutableStateOf(false) }
    var confirmExit by rememberSaveable { mutableStateOf(false) }
    var showDatePicker by rememberSaveable { mutableStateOf(false) }
    var showAdvanced by rememberSaveable { mutableStateOf(false) }
    var revisionJson by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmDisable by rememberSaveable { mutableStateOf(false) }
    var history by remember { mutableStateOf(emptyList<NutritionGoalRevision>()) }
    var showHistory by rememberSaveable { mutableStateOf(false) }

    val fields = remember { mutableStateMapOf<String, String>() }
    // Unsaved changes exist only after start() has set the draftJson baseline and the current
    // fields no longer serialize to that same JSON.
    val hasUnsavedChanges = draftJson != null && draftJson != diaryJson.encodeToString(fields.toMap())

    fun acknowledgeSaved(revision: NutritionGoalRevision) {
        pendingJson = null
        confirmSave = false
        mode = "overview"
        error = null
        notice = if (revision.source == GoalSource.DISABLED) {
            "Выключение сохранено с ${goalDateLabel(revision.effectiveFrom)}."
        } else {
            "Цели сохранены с ${goalDateLabel(revision.effectiveFrom)}."
        }
    }

    fun showError(message: String) {
        error = message
        errorToken++
    }

    fun change(key: String, value: String) {
        // Edits are ignored while saving. Setting an unchanged value keeps the current notice and
        // error.
        if (saving || fields[key] == value) return
        fields[key] = value
        error = null
        notice = null
        // Any edit clears the individual-plan flag and the pending save confirmation.
        individualPlanRequired = false
        confirmSave = false
    }

    fun start(nextMode: String) {
        if (saving) return
        fields.clear()
        // Each start rebuilds the fields from the profile and current targets, dropping earlier
        // edits.
        fields.putAll(goalDraftFields(profile, currentRevision?.targets, today))
        draftJson = diaryJson.encodeToString(fields.toMap())
        pendingJson = null
        advisories = emptyList()
        individualPlanRequired = false
        confirmSave = false
        error = null
        notice = null
        mode = nextMode
    }

    fun close() {
        if (saving) return
        // Preview always asks before closing, even with no field edits, because the built revision
        // in pendingJson would be lost.
        if (!hasUnsavedChanges && mode != "preview") {
            onDismiss()
            return
        }
        confirmExit = true
    }

    fun preview() {
        if (saving) return
        error = null
        individualPlanRequired = false
        confirmSave = false
        // A missing or unparsable date becomes null and is rejected below. Today is accepted, and
        // earlier dates are not.
        val effectiveFrom = runCatching { LocalDate.parse(fields["date"] ?: "") }.getOrNull()
        if (effectiveFrom == null || effectiveFrom.isBefore(today)) {
            showError("Выберите дату начала: сегодня или позже.")
            return
        }
        val result = runCatching {
            // Any mode other than "manual" is built from the calculator.
            if (mode == "manual") {
                val targets = goalManualTargetsFromFields(fields)
                val problems = validateNutritionTargets(targets)
                require(problems.isEmpty()) { problems.joinToString("\n") }
                advisories = emptyList()
                NutritionGoalRevision(
                    UUID.randomUUID().toString(),
                    effectiveFrom.toString(),
                    nowMillis(),
                    targets,
                    GoalSource.MANUAL,
                    null,
                    null,
                    fields["note"].orEmpty().trim(),
                )
            } else {
                val enteredProfile = goalProfileFromFields(fields)
                val goal = calculateNutritionGoal(enteredProfile)
                advisories = goal.advisories
                val calculation = goal.calculation
                // A missing calculation or any error blocks the preview. Errors are shown first,
                // advisories are shown when there are no errors, and fixed text is used if both
                // are empty.
                if (calculation == null || goal.errors.isNotEmpty()) {
                    individualPlanRequired = goal.requiresIndividualPlan || goal.errors.isNotEmpty()
                    val message = goal.errors.ifEmpty { goal.advisories }.joinToString("\n")
                    throw IllegalArgumentException(
                        message.ifBlank {
                            "Не удалось выполнить расчёт. Проверьте параметры или введите индивидуальные цели вручную."
                        }
                    )
                }
                NutritionGoalRevision(
                    UUID.randomUUID().toString(),
                    effectiveFrom.toString(),
                    nowMillis(),
                    calculation.targets,
                    GoalSource.CALCULATED,
                    enteredProfile,
                    calculation,
                    fields["note"].orEmpty().trim(),
                )
            }
        }
        // Every failure above ends up here, including the joined validation problems from require.
        // This path returns without entering preview.
        val revision = result.getOrElse {
            showError(it.message ?: "Проверьте введённые значения.")
            return
        }
        // The built revision is checked as a whole as well, not only its targets.
        val problems = validateNutritionGoalRevision(revision)
        if (problems.isNotEmpty()) {
            showError(problems.joinToString("\n"))
            return
        }
        // The revision is kept as JSON so the preview survives recreation through
        // rememberSaveable.
        pendingJson = diaryJson.encodeToString(revision)
        // Kept so leaving preview can return to the editor it came from.
        previousMode = mode
        mode = "preview"
        // keyboard can be null, so hiding it is optional.
        focusManager.clearFocus()
        keyboard?.hide()
    }
}
