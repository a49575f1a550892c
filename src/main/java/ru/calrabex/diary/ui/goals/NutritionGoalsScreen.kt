package ru.calrabex.diary.ui.goals

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.goals.GoalAiTopic
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.nutritionGoalForDate

@Composable
fun NutritionGoalsScreen(
    revisions: List<NutritionGoalRevision>,
    latestWeight: DiaryRecord?,
    onSave: suspend (NutritionGoalRevision) -> Unit,
    onClear: suspend () -> Unit,
    onClose: () -> Unit,
    onAskAi: (NutritionGoalRevision, GoalAiTopic) -> Unit,
    today: LocalDate = LocalDate.now(),
    now: () -> Long = System::currentTimeMillis,
) {
    var mode by rememberSaveable { mutableStateOf("overview") }
    var previewSource by rememberSaveable { mutableStateOf("calculated") }
    // Saves the field map as a plain map and rebuilds a SnapshotStateMap on restore. Every value
    // must be a String, or the cast fails.
    val fieldsSaver = remember {
        mapSaver<SnapshotStateMap<String, String>>(
            save = { it.toMap() },
            restore = { values ->
                mutableStateMapOf<String, String>().apply {
                    for ((key, value) in values) put(key, value as String)
                }
            },
        )
    }
    val fields = rememberSaveable(saver = fieldsSaver) {
        mutableStateMapOf<String, String>().apply { putAll(goalDraftFields(null, null, today)) }
    }
    // Starts equal to the initial fields, so a fresh screen is not dirty.
    var fieldsJson by rememberSaveable { mutableStateOf(diaryJson.encodeToString(fields.toMap())) }
    var pendingPreviewJson by rememberSaveable { mutableStateOf<String?>(null) }
    // An undecodable stored preview becomes null, and preview then shows saveError or "Цели не
    // заданы." instead of crashing.
    val pendingPreview = pendingPreviewJson?.let {
        runCatching { diaryJson.decodeFromString<NutritionGoalRevision>(it) }.getOrNull()
    }
    var warnings by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var saveAfterPreview by rememberSaveable { mutableStateOf(false) }
    var energyAccepted by rememberSaveable { mutableStateOf(false) }
    // Not saveable, so an error message is lost on recreation while the preview itself survives.
    var saveError by remember { mutableStateOf<String?>(null) }
    var historyRequestId by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var showDiscard by remember { mutableStateOf(false) }
    var showHistory by rememberSaveable { mutableStateOf(false) }
    var disableSheetVisible by rememberSaveable { mutableStateOf(false) }
    // Kept as raw text so the date field can hold partial input. It is parsed only when disabling
    // is confirmed.
    var formSessionDate by rememberSaveable { mutableStateOf(today.toString()) }
    var showClear by remember { mutableStateOf(false) }
    var localRevisions by remember { mutableStateOf(emptyList<NutritionGoalRevision>()) }
    var clearLocalRevisions by remember { mutableStateOf(false) }
    val currentRevisions by rememberUpdatedState(revisions)
    // Server revisions and locally saved ones are merged by id. associateBy keeps the last value
    // for a repeated key, so a local copy replaces a server copy with the same id. While
    // clearLocalRevisions is set, the server list is hidden entirely.
    val mergedRevisions = ((if (clearLocalRevisions) emptyList() else revisions) + localRevisions)
        .associateBy { it.id }
        .values
        .toList()
    val activeGoal = nutritionGoalForDate(mergedRevisions, today)
    // Picks the newest revision that carries a profile, by createdAtMillis with id breaking ties.
    // It is null when no revision has a profile.
    val selectedProfileRevision = mergedRevisions
        .sortedWith(compareBy<NutritionGoalRevision> { it.createdAtMillis }.thenBy { it.id })
        .lastOrNull { it.profile != null }
    val currentProfile = selectedProfileRevision?.profile

    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val bringIntoView = remember { BringIntoViewRequester() }

    // Dirty means the current fields differ from the snapshot in fieldsJson. It is never dirty in
    // overview, so leaving from there closes without asking.
    val dirty = mode != "overview" &&
        diaryJson.encodeToString(fields.toMap()) != fieldsJson

    // While a save is running, a dirty form ignores close. Neither onClose nor the discard dialog
    // is triggered.
    fun close() {
        if (!dirty) {
            onClose()
        } else if (!saving && mode != "overview") {
            showDiscard = true
        }
    }

    // Shared by a successful save, a successful disable and a saved preview seen in revisions. It
    // returns to overview with the success status.
    fun acknowledgeSaved(revision: NutritionGoalRevision) {
        pendingPreviewJson = null
        energyAccepted = false
        mode = "overview"
        saveError = null
        status = "Цели сохранены"
    }

    // Server revisions stay hidden after a clear until the incoming list is actually empty. Only
    // then is the flag dropped, so an older non-empty list cannot reappear in between.
    LaunchedEffect(revisions, clearLocalRevisions) {
        if (revisions.isEmpty() && clearLocalRevisions) clearLocalRevisions = false
    }
    // pendingPreviewJson survives recreation through rememberSaveable, but the save coroutine does
    // not. Once a revision equal to the pending preview arrives in revisions, it is treated as
    // saved.
    LaunchedEffect(pendingPreviewJson, revisions) {
        val preview = pendingPreview ?: return@LaunchedEffect
        if (revisions.any { it == preview }) {
            acknowledgeSaved(preview)
        }
    }
    // Keyed on historyRequestId as well as saveError. A second failure with the same message bumps
    // the counter, so focus and keyboard are dropped and the error is scrolled into view again.
    LaunchedEffect(saveError, historyRequestId) {
        if (saveError != null) {
            focusManager.clearFocus()
            keyboardController?.hide()
            bringIntoView.bringIntoView()
        }
    }

    // In preview, back returns to the originating form unless a save is in flight. Everywhere else
    // it goes through close() and its discard check.
    BackHandler {
        if (mode == "preview" && !saving) {
            mode = previewSource
            saveError = null
        } else close()
    }

    Surface(
        modifier = Modifier.fillMaxSize().testTag("goals.screen"),
        color = MaterialTheme.colorScheme.background,
    ) {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(::close) { Text("Назад") }
                    Text(
                        when (mode) {
                            "overview" -> "Цели"
                            "preview" -> "Предпросмотр"
                            else -> "Моя норма"
                        },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.size(72.dp))
                }
                // The unsaved-changes hint is suppressed while an error is shown and in preview.
                if (dirty && saveError == null && mode != "preview") {
                    Text("Есть несохранённые изменения", color = MaterialTheme.colorScheme.primary)
                }
                status?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                when (mode) {
                    "overview" -> {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Takes the dirty-check snapshot at the moment editing opens, so only
                            // edits made after this count as unsaved.
                            Button(
                                onClick = {
                                    fieldsJson = diaryJson.encodeToString(fields.toMap())
                                    mode = previewSource
                                },
                                modifier = Modifier.weight(1f).testTag("goals.open.edit"),
                            ) {
                                Text("Цели")
                            }
                            Button(
                                onClick = { activeGoal?.let { onAskAi(it, GoalAiTopic.EXPLAIN) } },
                                enabled = activeGoal != null,
                                modifier = Modifier.weight(1f).testTag("goals.ai.ask"),
                            ) {
                                Text("ИИ")
                            }
                        }
                        GoalField(
                            label = "Энергия",
                            value = activeGoal?.energyKcal?.toString() ?: "Не заданы",
                            tag = "goals.field.energy",
                            editable = false,
                        )
                        if (activeGoal == null) {
                            Text("Цели не заданы.")
                        } else {
                            TextButton(onClick = { disableSheetVisible = true }) { Text("Выключить цели") }
                        }
                        if (mergedRevisions.isNotEmpty()) {
                            TextButton(onClick = { showHistory = true }) { Text("История") }
                        }
                        // Clearing is offered when either a profile or any revision exists, even
                        // if no goal is active today.
                        if (currentProfile != null || mergedRevisions.isNotEmpty()) {
                            TextButton(onClick = { showClear = true }) { Text("Удалить историю") }
                        }
                    }
                    "preview" -> {
                        val display = pendingPreview
                        if (display == null) {
                            Text(saveError ?: "Цели не заданы.")
                        } else {
                            // Energy is shown only when the preview has it, and the save button is
                            // offered either way.
                            display.energyKcal?.let { GoalField("Энергия", "$it ккал", "goals.preview.energy", false) }
                            warnings.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            Button(
                                onClick = {
                                    scope.launch {
                                        saving = true
                                        saveError = null
                                        // The failure message falls back to toString() when the
                                        // exception has no message.
                                        runCatching { onSave(display) }
                                            .onSuccess {
                                                // The saved revision is added locally so the
                                                // overview shows it before the revisions parameter
                                                // catches up.
                                                localRevisions = localRevisions + display
                                                saveAfterPreview = false
                                                acknowledgeSaved(display)
                                            }
                                            .onFailure {
                                                saveError = it.message ?: it.toString()
                                                // Bumped on each failure so the error effect runs
                                                // even when the message text repeats.
                                                historyRequestId += 1
                                            }
                                        saving = false
                                    }
                                },
                                enabled = !saving,
                                modifier = Modifier.testTag("goals.preview.save"),
                            ) { Text(if (saving) "Сохраняем…" else "Сохранить") }
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(
                                onClick = {
                                    mode = previewSource
                                    saveError = null
                                },
                                enabled = !saving,
                            ) {
                                Text("Изменить параметры")
                            }
                        }
                    }
                    else -> {
                        // Form rows appear only for keys present in the draft. Fiber is shown
                        // alongside the macro split and is empty when missing.
                        fields[GoalEnergyTargetField]?.let {
                            GoalField(goalEnergyLabel(fields), "$it ккал", "goals.form.energy", false)
                        }
                        fields[GoalMacroSplitField]?.let {
                            GoalField("Белки/углеводы/жиры", it, "goals.form.bzhu", false)
                            GoalField("Клетчатка", fields[GoalFiberField].orEmpty(), "goals.form.fiber", false)
                        }
                        Button(
                            onClick = {
                                focusManager.clearFocus()
                                keyboardController?.hide()
                                val generated = nutritionGoalCandidateFromDraft(fields.toMap(), now())
                                if (generated is NutritionGoalGenerationResult.Success) {
                                    pendingPreviewJson = diaryJson.encodeToString(generated.result.preview)
                                    saveError = null
                                    // Remembers which form produced the preview, so back and
                                    // "Изменить параметры" return to that same form.
                                    previewSource = mode
                                    mode = "preview"
                                } else if (generated is NutritionGoalGenerationResult.Failed) {
                                    saveError = generated.message
                                    // A generation failure also bumps the counter, so the message
                                    // is brought into view and the keyboard is hidden.
                                    historyRequestId += 1
                                }
                            },
                            enabled = !saving,
                            modifier = Modifier.testTag("goals.form.calculate"),
                        ) { Text("Рассчитать") }
                    }
                }
                // This text is the bringIntoView target used by the error effect.
                saveError?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.bringIntoViewRequester(bringIntoView),
                    )
                }
            }
        }
    }

    if (showDiscard) {
        GoalDialog(
            "Закрыть без сохранения?",
            { showDiscard = false },
            {
                TextButton(
                    onClick = {
                        showDiscard = false
                        onClose()
                    },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.discard"),
                ) { Text("Закрыть") }
            },
            {
                TextButton(
                    onClick = { showDiscard = false },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.keepEditing"),
                ) { Text("Остаться") }
            },
        ) {
            Text("Несохранённые изменения будут потеряны.")
        }
    }
    if (showHistory) {
        GoalHistoryDialog(mergedRevisions, today) { showHistory = false }
    }
    if (disableSheetVisible) {
        GoalDialog(
            "Выключить цели?",
            { if (!saving) disableSheetVisible = false },
            {
                TextButton(
                    onClick = {
                        val createdAt = now()
                        val fromDate = runCatching { LocalDate.parse(formSessionDate) }.getOrNull() ?: today
                        scope.launch {
                            saving = true
                            saveError = null
                            // currentRevisions comes from rememberUpdatedState, so the coroutine
                            // reads the newest revisions rather than the list captured when this
                            // click lambda was composed.
                            val revision = disabledNutritionGoal(currentRevisions, fromDate, createdAt)
                            runCatching { onSave(revision) }
                                .onSuccess {
                                    localRevisions = localRevisions + revision
                                    disableSheetVisible = false
                                    acknowledgeSaved(revision)
                                }
                                .onFailure {
                                    saveError = it.message ?: it.toString()
                                    historyRequestId += 1
                                }
                            saving = false
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.disable.confirm"),
                    enabled = !saving,
                ) { Text(if (saving) "Сохраняем…" else "Выключить цели") }
            },
            {
                TextButton(
                    onClick = { disableSheetVisible = false },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !saving,
                ) {
                    Text("Отмена")
                }
            },
        ) {
            OutlinedTextField(
                value = formSessionDate,
                onValueChange = { formSessionDate = it },
                enabled = !saving,
                singleLine = true,
                label = { Text("Дата") },
                modifier = Modifier.fillMaxWidth(),
            )
            saveError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    if (showClear) {
        GoalDialog(
            "Удалить профиль и историю целей?",
            { if (!saving) showClear = false },
            {
                TextButton(
                    onClick = {
                        scope.launch {
                            saving = true
                            saveError = null
                            runCatching { onClear() }
                                .onSuccess {
                                    // Resets the draft to defaults and re-snapshots fieldsJson, so
                                    // the emptied form does not count as unsaved.
                                    fields.clear()
                                    fields.putAll(goalDraftFields(null, null, today))
                                    localRevisions = emptyList()
                                    // Hides the server revisions still being passed in until an
                                    // empty list confirms the clear.
                                    clearLocalRevisions = true
                                    pendingPreviewJson = null
                                    fieldsJson = diaryJson.encodeToString(fields.toMap())
                                    showClear = false
                                    mode = "overview"
                                    status = null
                                }
                                .onFailure {
                                    saveError = it.message ?: it.toString()
                                    historyRequestId += 1
                                }
                            saving = false
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.clear.confirm"),
                    enabled = !saving,
                ) { Text(if (saving) "Удаляем…" else "Удалить историю") }
            },
            {
                TextButton(
                    onClick = {
                        showClear = false
                        saveError = null
                    },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.clear.cancel"),
                    enabled = !saving,
                ) { Text("Отмена") }
            },
        ) {
            Text(
                "Будут удалены все версии целей и сохранённые с ними параметры профиля. Записи еды, веса и самочувствия останутся.",
                style = MaterialTheme.typography.bodyMedium,
            )
            saveError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
