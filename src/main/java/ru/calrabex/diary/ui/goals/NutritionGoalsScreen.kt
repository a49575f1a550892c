/*
 * Shows the nutrition goal in force today and lets the user build, preview and store new goal
 * revisions, either calculated from a profile or typed by hand, plus disable and clear actions.
 * The goal and history come from the revisions parameter merged with revisions saved during this
 * session. Editing fills a string-keyed draft map. openPreview turns the draft into a candidate
 * revision with nutritionGoalCandidateFromDraft and keeps it as JSON. Applying goes through save,
 * which validates, calls onSave in a coroutine and returns to the overview. The screen's state
 * lives in holders that the top-level helpers write directly, and a shared busy flag blocks edits,
 * dates, AI requests and repeated saves while a save or clear runs.
 */
package ru.calrabex.diary.ui.goals

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.calrabex.diary.R
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.domain.formatNutritionNumber
import ru.calrabex.diary.goals.GoalAiTopic
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.calculateNutritionGoal
import ru.calrabex.diary.goals.manualGoalEnergyWarning
import ru.calrabex.diary.goals.nutritionGoalForDate
import ru.calrabex.diary.goals.validateNutritionGoalRevision
import ru.calrabex.diary.goals.validateNutritionTargets
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol
import ru.calrabex.diary.ui.forms.FormText

/**
 * Must stay equal to the literal "preview" that the screen writes into mode. NutritionGoalsActions
 * compares against this constant while the screen compares against the literal.
 */
private const val GOAL_MODE_PREVIEW = "preview"

/**
 * Shows the goal in force and its history, and builds new revisions from a profile ("calculated")
 * or from targets typed by hand ("manual"), each applied from a chosen date. The disable dialog
 * stores a new revision with no targets and source DISABLED, starting at the chosen date.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NutritionGoalsScreen(
    revisions: List<NutritionGoalRevision>,
    latestWeight: DiaryRecord?,
    onSave: suspend (NutritionGoalRevision) -> Unit,
    onClear: suspend () -> Unit,
    onClose: () -> Unit,
    onAskAi: (NutritionGoalRevision, GoalAiTopic) -> Unit,
    today: LocalDate = LocalDate.now(),
    now: () -> Long = CurrentTimeMillis,
) {
    // The helpers below take the state holders themselves; the screen reads them by delegation.
    val modeState = rememberSaveable { mutableStateOf("overview") }
    // Holds "overview", "calculated", "manual" or "preview". Any other value renders the form
    // branch, which is the manual form only for "manual" and the profile form otherwise.
    var mode by modeState
    // The form that produced the last preview. Back from preview returns to it, and the overview's
    // edit button reopens it, so the first edit opens the calculated form.
    val previewSourceState = rememberSaveable { mutableStateOf("calculated") }
    var previewSource by previewSourceState
    // Saves the snapshot map as a plain map and rebuilds a SnapshotStateMap on restore. This lets
    // the draft survive recreation while staying observable.
    val fieldsSaver = remember {
        mapSaver<SnapshotStateMap<String, String>>(
            save = { it.toMap() },
            restore = { values ->
                mutableStateMapOf<String, String>().apply {
                    // The cast holds because save only ever stores the String values of the draft
                    // map.
                    for ((key, value) in values) put(key, value as String)
                }
            },
        )
    }
    // The draft keyed by field name, with "date" and "note" shared by both forms. It starts from
    // goalDraftFields with no profile and no targets, and start refills it before each form opens.
    val fields = rememberSaveable(saver = fieldsSaver) {
        mutableStateMapOf<String, String>().apply { putAll(goalDraftFields(null, null, today)) }
    }
    // Baseline JSON of the draft taken when a form is opened, when the edit button is pressed or
    // after a clear. dirty is true while the current draft encodes differently.
    val fieldsJsonState = rememberSaveable { mutableStateOf(diaryJson.encodeToString(fields.toMap())) }
    var fieldsJson by fieldsJsonState
    // The candidate is kept as a JSON string so rememberSaveable can store it. It is decoded on
    // every composition, and a failed decode yields a null preview.
    val pendingPreviewState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingPreviewJson by pendingPreviewState
    val pendingPreview = pendingPreviewJson?.let {
        runCatching { diaryJson.decodeFromString<NutritionGoalRevision>(it) }.getOrNull()
    }
    // The calculator's advisories for the current preview. They are shown under the preview values
    // and replaced on each successful preview.
    var warnings by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Records that the user confirmed a manual calorie and macro mismatch. Any field change, start
    // and acknowledgeSaved reset it, so every new set of values needs a fresh confirmation.
    val energyAcceptedState = rememberSaveable { mutableStateOf(false) }
    var energyAccepted by energyAcceptedState
    // Set when a failed calculation asks for individual targets. It shows the button that switches
    // to the manual form and is cleared by any field change.
    val individualPlanState = rememberSaveable { mutableStateOf(false) }
    var individualPlanRequired by individualPlanState
    // saveError, status and busy use plain remember, so unlike the draft they start empty again
    // after recreation.
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    var saveError by saveErrorState
    // Bumped by showError on every failure, so the LaunchedEffect on errorAttempt fires again even
    // when the message text is unchanged.
    val errorAttemptState = remember { mutableIntStateOf(0) }
    var errorAttempt by errorAttemptState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // True while a save or clear coroutine runs. It is passed as the holder itself, so helpers and
    // click lambdas read its latest value rather than one captured at composition.
    val busy = remember { mutableStateOf(false) }
    val saving by busy
    var showDiscard by remember { mutableStateOf(false) }
    var showHistory by rememberSaveable { mutableStateOf(false) }
    var showDisableDialog by rememberSaveable { mutableStateOf(false) }
    val disableDateState = rememberSaveable { mutableStateOf(today.toString()) }
    val disableDate by disableDateState
    val showClearState = remember { mutableStateOf(false) }
    var showClear by showClearState
    // Revisions saved successfully in this session. save appends each one after onSave returns, so
    // the history and the goal in force show it even before the revisions parameter includes it.
    val localRevisionsState = remember { mutableStateOf(emptyList<NutritionGoalRevision>()) }
    val localRevisions by localRevisionsState
    // Set after a successful clear to hide the parameter's revisions. The LaunchedEffect below
    // resets it once the parameter arrives empty.
    val clearLocalRevisionsState = remember { mutableStateOf(false) }
    var clearLocalRevisions by clearLocalRevisionsState
    // save reads this holder inside its coroutine after onSave finishes, so it sees the revisions
    // passed in by the latest composition.
    val observedRevisions = rememberUpdatedState(revisions)
    val currentRevisions by observedRevisions
    // associateBy keeps the last value per id in first-seen position. For example, parameter [A,
    // B] plus local [B2] with B2 sharing B's id gives [A, B2], so a local copy replaces the
    // passed-in one.
    val mergedRevisions = ((if (clearLocalRevisions) emptyList() else revisions) + localRevisions)
        .associateBy { it.id }
        .values
        .toList()
    // A disabled revision in force counts as no goal.
    val activeGoal = nutritionGoalForDate(mergedRevisions, today)?.takeIf { it.targets != null }
    // Picks the newest revision carrying a profile, by createdAtMillis with id as tie-breaker.
    // This is the same order disabledNutritionGoal uses, and start pre-fills the forms from it.
    val selectedProfileRevision = mergedRevisions
        .sortedWith(compareBy<NutritionGoalRevision> { it.createdAtMillis }.thenBy { it.id })
        .lastOrNull { it.profile != null }
    val currentProfile = selectedProfileRevision?.profile

    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Attached to the save error text so the LaunchedEffect on errors can scroll it into view.
    val bringIntoView = remember { BringIntoViewRequester() }

    // Never dirty in the overview. In preview it can be true, but the unsaved-changes banner is
    // hidden there and close asks for confirmation in preview anyway.
    val dirty = mode != "overview" &&
        diaryJson.encodeToString(fields.toMap()) != fieldsJson

    // The profile form, the manual form and the date field share one change handler.
    val changeField: (String, String) -> Unit = remember {
        // Built once with the holders rather than their values, so the same handler instance stays
        // correct across recompositions and remember needs no keys.
        FieldChangeHandler(fields, busy, saveErrorState, statusState, individualPlanState, energyAcceptedState)
    }

    // While a save is running, close is ignored. Neither onClose nor the discard dialog is
    // triggered.
    fun close() {
        // A clean form or the overview closes at once. A dirty form or any preview opens the
        // discard dialog instead.
        if (saving) return
        if (!dirty && mode != "preview") {
            onClose()
            return
        }
        showDiscard = true
    }

    // Rebuilds the draft from the newest profile and the active goal's targets, then re-snapshots
    // the baseline so a freshly opened form is not dirty. It also drops any preview, warnings and
    // flags left from earlier work.
    fun start(nextMode: String) {
        if (saving) return
        fields.clear()
        fields.putAll(goalDraftFields(currentProfile, activeGoal?.targets, today))
        fieldsJson = diaryJson.encodeToString(fields.toMap())
        pendingPreviewJson = null
        warnings = emptyList()
        individualPlanRequired = false
        energyAccepted = false
        saveError = null
        status = null
        mode = nextMode
    }

    // Focus and keyboard are dropped first, so the preview or the error is not covered by the
    // keyboard.
    fun openPreview() {
        focusManager.clearFocus()
        keyboardController?.hide()
        // The manual flag is read from the current mode, so the form on screen decides whether
        // typed targets or the calculator are used.
        val generated = nutritionGoalCandidateFromDraft(fields.toMap(), now, mode == "manual", today)
        if (generated is NutritionGoalGenerationResult.Success) {
            pendingPreviewJson = diaryJson.encodeToString(generated.result.preview)
            warnings = generated.result.advisories
            saveError = null
            // Remembers which form produced the preview, so back and "Назад к черновику" return
            // to that same form.
            previewSource = mode
            mode = "preview"
        } else if (generated is NutritionGoalGenerationResult.Failed) {
            saveError = generated.message
            individualPlanRequired = generated.individualPlan
            errorAttempt += 1
        }
    }

    // Hands the holders to save so its coroutine writes into live state after this composition has
    // passed. The optional completed callback runs only when the revision counts as saved.
    fun saveRevision(revision: NutritionGoalRevision, completed: () -> Unit = {}) = save(
        scope, busy, observedRevisions, pendingPreviewState, energyAcceptedState, modeState, saveErrorState,
        statusState, today, errorAttemptState, onSave, localRevisionsState, revision, completed,
    )

    // Revisions are hidden after a clear until the parameter comes back empty. That empty list is
    // taken as confirmation, and the parameter's revisions are shown again after it.
    LaunchedEffect(revisions, clearLocalRevisions) {
        if (revisions.isEmpty() && clearLocalRevisions) clearLocalRevisions = false
    }
    // Whenever the parameter's revisions contain a revision equal to the pending preview, the
    // screen treats it as saved and returns to the overview, whatever the save call itself
    // reports.
    LaunchedEffect(pendingPreviewJson, revisions) {
        val preview = pendingPreview ?: return@LaunchedEffect
        if (revisions.any { it == preview }) {
            acknowledgeSaved(pendingPreviewState, energyAcceptedState, modeState, saveErrorState, statusState, preview)
        }
    }
    // Keyed on errorAttempt as well as saveError. A second failure with the same message bumps
    // the counter, so focus and keyboard are dropped and the error is scrolled into view again.
    LaunchedEffect(saveError, errorAttempt) {
        // Runs only for a non-null error. Clearing the error also bumps nothing, so the effect
        // does no work then.
        if (saveError != null) {
            focusManager.clearFocus()
            keyboardController?.hide()
            bringIntoView.bringIntoView()
        }
    }

    // In preview, back returns to the form that produced it. While saving it falls through to
    // close, which then does nothing.
    BackHandler {
        if (mode == "preview" && !saving) {
            mode = previewSource
            saveError = null
        } else close()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (mode) {
                            "overview" -> stringResource(R.string.goals_title)
                            "preview" -> "Предпросмотр"
                            else -> "Моя норма"
                        }
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = ::close,
                        modifier = Modifier.testTag("goals.back")
                    ) { DiaryIcon(DiarySymbol.Back, "Назад") }
                },
                actions = {
                    if (mode == "overview") {
                        // Reopens the previous form without resetting the draft, re-taking the
                        // baseline from the current fields so the reopened form is not dirty.
                        // After a save the fields still hold the applied draft.
                        TextButton(
                            onClick = {
                                fieldsJson = diaryJson.encodeToString(fields.toMap())
                                mode = previewSource
                            },
                            modifier = Modifier.testTag("goals.edit")
                        ) { Text(stringResource(R.string.goals_change_plan)) }
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).imePadding().verticalScroll(rememberScrollState())
                .padding(16.dp).testTag("goals.screen"),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Hidden while an error is shown, so only one message sits above the form at a time.
            if (dirty && saveError == null && mode != "preview") {
                Text("Есть несохранённые изменения", color = MaterialTheme.colorScheme.primary)
            }
            status?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            when (mode) {
                "overview" -> {
                    // onTopicChosen drops the request while busy. The button is disabled when no
                    // goal is in force, including when a disabled revision is in force.
                    Button(
                        onClick = { activeGoal?.let { onTopicChosen(onAskAi, busy, it, GoalAiTopic.EXPLAIN) } },
                        enabled = activeGoal != null,
                        modifier = Modifier.fillMaxWidth().testTag("goals.ai.ask"),
                    ) {
                        Text("ИИ")
                    }
                    GoalField(
                        label = "Энергия",
                        value = activeGoal?.targets?.let { "${formatNutritionNumber(it.caloriesKcal)} ккал" } ?: "Не заданы",
                        tag = "goals.field.energy",
                        editable = false,
                    )
                    if (activeGoal == null) {
                        Text("Цели не заданы.")
                    }
                    // History counts as present when a profile or any revision exists, even if no
                    // goal is active today.
                    GoalReviewContent(
                        hasGoal = activeGoal != null,
                        hasHistory = currentProfile != null || mergedRevisions.isNotEmpty(),
                        enabled = !saving,
                        onCalculate = { start("calculated") },
                        onManual = { start("manual") },
                        onDisable = { showDisableDialog = true },
                        onClear = { showClear = true },
                    )
                    // The history button is hidden when there are no revisions, including right
                    // after a clear.
                    if (mergedRevisions.isNotEmpty()) {
                        TextButton(onClick = { showHistory = true }, modifier = Modifier.testTag("goals.history.open")) { Text("История") }
                    }
                    Text(text = autoApplyLabel(), style = MaterialTheme.typography.bodyMedium)
                }
                "preview" -> {
                    // A null preview means the JSON was missing or failed to decode. The current
                    // error is shown then, or the no-goal text if there is none.
                    val display = pendingPreview
                    if (display == null) {
                        Text(saveError ?: "Цели не заданы.")
                    } else {
                        display.targets?.let { GoalTargetValues(it) }
                        GoalSummaryLine("Источник", goalSourceLabel(display.source))
                        GoalSummaryLine("Дата начала", goalDateLabel(display.effectiveFrom))
                        warnings.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        // Manual targets whose macros do not add up to the calories are saved
                        // only once the mismatch is acknowledged here.
                        val energyWarning = display.targets?.let(::manualGoalEnergyWarning)
                            ?.takeIf { display.source == GoalSource.MANUAL }
                        // The confirm checkbox and the way back appear only for a manual revision
                        // whose targets trigger manualGoalEnergyWarning. The apply button checks
                        // the same condition.
                        if (energyWarning != null) {
                            Text(energyWarning, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("goals.energy.warning"))
                            GoalCheck("Значения проверены", energyAccepted, "goals.energy.accept", !saving) { energyAccepted = it }
                            OutlinedButton(
                                onClick = {
                                    mode = previewSource
                                    saveError = null
                                },
                                enabled = !saving,
                            ) { Text("Вернуться к значениям") }
                        }
                    }
                }
                else -> {
                    // Both forms write through changeField, which ignores edits while saving.
                    if (mode == "manual") {
                        GoalManualForm(fields, changeField)
                    } else {
                        GoalProfileForm(fields, latestWeight, changeField)
                    }
                    EffectiveDateField(fields, today, !saving, changeField)
                    FormText("Примечание", fields["note"].orEmpty(), "goals.note") { changeField("note", it) }
                    // Offered only outside the manual form. start("manual") rebuilds the draft, so
                    // values typed into the calculated form are replaced by goalDraftFields'
                    // output.
                    if (individualPlanRequired && mode != "manual") {
                        OutlinedButton(onClick = { start("manual") }, modifier = Modifier.fillMaxWidth()) {
                            Text("Ввести индивидуальные цели вручную")
                        }
                    }
                }
            }
            if (mode != "overview") {
                // Shown in every form and in preview. The holders are passed so the actions read
                // the current mode and flags at click time.
                NutritionGoalsActions(
                    pendingPreview, energyAcceptedState, modeState, previewSourceState, saveErrorState,
                    errorAttemptState, busy, { saveRevision(it) }, ::openPreview,
                )
            }
            // This is the element the error LaunchedEffect brings into view.
            saveError?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.bringIntoViewRequester(bringIntoView),
                )
            }
        }
    }

    // Neither button saves anything. "Не сохранять" leaves through onClose with the stored goals
    // unchanged.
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
                ) { Text("Не сохранять") }
            },
            {
                TextButton(
                    onClick = { showDiscard = false },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.keepEditing"),
                ) { Text("Продолжить ввод") }
            },
        ) {
            Text(
                "Новые значения ещё не применены. Подтверждённые цели останутся прежними.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    // The dialog gets the same merged list as the overview, so locally saved revisions appear in
    // it.
    if (showHistory) {
        GoalHistoryDialog(mergedRevisions, today) { showHistory = false }
    }
    // Dismissal is ignored while saving, and the dialog closes only through saveRevision's
    // completed callback or cancel. A failed disable keeps it open with the error shown.
    if (showDisableDialog) {
        GoalDialog(
            title = stringResource(R.string.goals_disable_title),
            onDismiss = { if (!saving) showDisableDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val createdAt = now()
                        val fromDate = runCatching { LocalDate.parse(disableDate) }.getOrNull() ?: today
                        // currentRevisions comes from rememberUpdatedState, so the click reads the
                        // newest revisions rather than the list captured when this click lambda
                        // was composed.
                        val revision = disabledNutritionGoal(currentRevisions, fromDate, createdAt)
                        saveRevision(revision) { showDisableDialog = false }
                    },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.disable.confirm"),
                    enabled = !saving,
                ) { Text(if (saving) "Сохраняем…" else stringResource(R.string.goals_disable_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDisableDialog = false },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.disableCancel"),
                    enabled = !saving,
                ) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        ) {
            // The date field writes only disableDate, leaving the draft's date field untouched.
            Text(
                text = "С выбранной даты цели будут выключены до следующей сохранённой версии. Прошлые дни останутся прежними.",
                style = MaterialTheme.typography.bodyMedium
            )
            // onDatePicked ignores picks while busy and clears the previous error.
            GoalEffectiveDate(
                disableDate,
                today,
                "goals.disableDate",
                !saving,
                { onDatePicked(LocalDate.parse(it), busy, disableDateState, saveErrorState) }
            )
            // Effective dates are ISO strings, so string order is date order.
            if (mergedRevisions.any {
                // Disabled revisions are skipped, so only later revisions with targets trigger the
                // note that those plans stay in place.
                it.targets != null &&
                    it.effectiveFrom > disableDate
            }
            ) Text(
                text = "Ранее запланированные цели с более поздними датами сохранятся.",
                style = MaterialTheme.typography.bodyMedium
            )
            // The error is repeated inside the dialog because the screen's own error text sits
            // behind it.
            saveError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    // Busy is set before the coroutine starts, so both buttons disable in the same frame.
    // clearGoalsDraft resets busy in its finally block.
    if (showClear) {
        GoalDialog(
            "Удалить профиль и историю целей?",
            { if (!saving) showClear = false },
            {
                TextButton(
                    onClick = {
                        setBusy(busy, true)
                        saveError = null
                        scope.launch {
                            clearGoalsDraft(
                                onClear, fields, today, localRevisionsState, clearLocalRevisionsState, pendingPreviewState,
                                fieldsJsonState, showClearState, modeState, statusState, saveErrorState, errorAttemptState, busy,
                            )
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("goals.clear.confirm"),
                    enabled = !saving,
                ) { Text(if (saving) "Удаляем…" else "Удалить историю") }
            },
            {
                // Cancel also clears the error so a failed clear's message does not stay on the
                // screen.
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

/**
 * The default clock for createdAtMillis. Callers can pass any other () -> Long to control the
 * stored creation times.
 */
internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/**
 * Adapts change to the (key, value) function type by holding the state holders it needs.
 */
internal class FieldChangeHandler(
    private val fields: SnapshotStateMap<String, String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val individualPlan: MutableState<Boolean>,
    private val energyAccepted: MutableState<Boolean>
) : (String, String) -> Unit {
    /**
     * Every edit goes through change, which applies the busy and same-value checks.
     */
    override fun invoke(key: String, value: String) =
        change(fields, busy, error, status, individualPlan, energyAccepted, key, value)
}

/** A revision built from the draft, with the calculator's advisories to show beside it. */
internal class NutritionGoalCandidate(val preview: NutritionGoalRevision, val advisories: List<String>)

/**
 * Success carries the candidate revision. Failed carries text meant for the error line.
 */
internal sealed interface NutritionGoalGenerationResult {
    class Success(val result: NutritionGoalCandidate) : NutritionGoalGenerationResult

    /** [individualPlan] is set when the calculator asks for individual targets entered by hand. */
    class Failed(val message: String, val individualPlan: Boolean = false) : NutritionGoalGenerationResult
}

/** Builds the revision the draft describes: typed targets when [manual], else the calculation. */
internal fun nutritionGoalCandidateFromDraft(
    fields: Map<String, String>,
    nowMillis: () -> Long,
    manual: Boolean,
    today: LocalDate,
): NutritionGoalGenerationResult {
    // Both are var so the calculated branch can set them inside runCatching before throwing, and
    // the failure path can still read them.
    var advisories = emptyList<String>()
    var individualPlanRequired = false
    // A missing "date" key parses the empty string, which fails and becomes null.
    val effectiveFrom = runCatching { LocalDate.parse(fields["date"] ?: "") }.getOrNull()
    // Today passes and any earlier day fails, so a preview can never start in the past relative to
    // today.
    if (effectiveFrom == null || effectiveFrom.isBefore(today)) {
        return NutritionGoalGenerationResult.Failed("Выберите дату начала: сегодня или позже.")
    }
    // runCatching turns the require failure and the thrown IllegalArgumentException into a Failed
    // result with their message.
    val result = runCatching {
        if (manual) {
            val targets = goalManualTargetsFromFields(fields)
            val problems = validateNutritionTargets(targets)
            // All target problems go into one message, one per line.
            require(problems.isEmpty()) { problems.joinToString("\n") }
            // The manual revision stores the trimmed note but no profile or calculation, unlike
            // the calculated branch, which fills those two positions.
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
            // Advisories are kept even when the calculation fails, so they can serve as the
            // failure message.
            val goal = calculateNutritionGoal(enteredProfile)
            advisories = goal.advisories
            val calculation = goal.calculation
            // A calculation with errors is rejected even when non-null. For example, no errors, a
            // null calculation and advisories ["a", "b"] give the message "a\nb" with
            // individualPlan equal to requiresIndividualPlan.
            if (calculation == null || goal.errors.isNotEmpty()) {
                // Any error forces the individual-plan offer. Otherwise the calculator's own flag
                // decides it.
                individualPlanRequired = goal.requiresIndividualPlan || goal.errors.isNotEmpty()
                val message = goal.errors.ifEmpty { goal.advisories }.joinToString("\n")
                // If errors and advisories are both empty, the joined message is blank and the
                // generic fallback text is used.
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
    // The getOrElse block returns from the function, carrying any individual-plan flag set before
    // the throw. A failure without a message uses the generic text.
    val revision = result.getOrElse {
        return NutritionGoalGenerationResult.Failed(it.message ?: "Проверьте введённые значения.", individualPlanRequired)
    }
    // Both branches also pass the whole-revision check. Its failure never sets the individual-plan
    // flag.
    val problems = validateNutritionGoalRevision(revision)
    if (problems.isNotEmpty()) {
        return NutritionGoalGenerationResult.Failed(problems.joinToString("\n"))
    }
    // Advisories are returned only with a calculated revision. The manual branch leaves the list
    // empty.
    return NutritionGoalGenerationResult.Success(NutritionGoalCandidate(revision, advisories))
}

/**
 * A revision with no targets that turns the goals off from [from]. It carries the newest profile,
 * so a later calculation still starts from it.
 */
internal fun disabledNutritionGoal(
    revisions: List<NutritionGoalRevision>,
    from: LocalDate,
    createdAtMillis: Long,
) = NutritionGoalRevision(
    UUID.randomUUID().toString(),
    from.toString(),
    createdAtMillis,
    null,
    GoalSource.DISABLED,
    revisions.sortedWith(compareBy<NutritionGoalRevision> { it.createdAtMillis }.thenBy { it.id })
        .lastOrNull { it.profile != null }?.profile,
)

// Readers and writers of the screen's state holders, as the helpers below call them.
private fun isBusy(busy: State<Boolean>) = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun setError(error: MutableState<String?>, value: String?) { error.value = value }
private fun setStatus(status: MutableState<String?>, value: String?) { status.value = value }
private fun setMode(mode: MutableState<String>, value: String) { mode.value = value }
private fun setClear(clear: MutableState<Boolean>, value: Boolean) { clear.value = value }
private fun setCandidateJson(candidateJson: MutableState<String?>, value: String?) { candidateJson.value = value }
private fun setBaselineJson(baselineJson: MutableState<String>, value: String) { baselineJson.value = value }
private fun setLocallyCleared(locallyCleared: MutableState<Boolean>, value: Boolean) { locallyCleared.value = value }
private fun setLocalRevisions(revisions: MutableState<List<NutritionGoalRevision>>, value: List<NutritionGoalRevision>) {
    revisions.value = value
}
private fun localRevisionsOf(revisions: State<List<NutritionGoalRevision>>) = revisions.value
private fun observedRevisionsOf(revisions: State<List<NutritionGoalRevision>>) = revisions.value
private fun currentMode(mode: State<String>) = mode.value
/**
 * Reads the previewSource holder, the form the preview came from.
 */
private fun pendingMode(pendingModeState: State<String>) = pendingModeState.value
private fun isWarningAcknowledged(warningAcknowledged: State<Boolean>) = warningAcknowledged.value

// Bumped on every error so the same message is shown again.
private fun showError(error: MutableState<String?>, errorAttempt: MutableIntState, message: String) {
    // The counter changes even when the message repeats, so effects keyed on it run again.
    error.value = message
    errorAttempt.intValue++
}

/**
 * Applies one field edit to the draft and clears the error, status, individual-plan offer and
 * energy confirmation that the old values had produced.
 */
internal fun change(
    fields: SnapshotStateMap<String, String>,
    busy: State<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    individualPlan: MutableState<Boolean>,
    energyAccepted: MutableState<Boolean>,
    key: String,
    value: String,
) {
    // While busy the edit is dropped, so the saved draft cannot change under a running save. An
    // unchanged value returns early and leaves the error and confirmation in place.
    if (isBusy(busy) || fields[key] == value) return
    fields[key] = value
    setError(error, null)
    setStatus(status, null)
    // Any real edit drops the energy confirmation, so changed manual values must be confirmed
    // again in the next preview.
    individualPlan.value = false
    energyAccepted.value = false
}

/**
 * Marks a revision as saved. It drops the candidate, returns to the overview and sets a status
 * naming the start date, worded differently for a disable. It leaves busy and localRevisions to
 * the caller.
 */
private fun acknowledgeSaved(
    candidateJson: MutableState<String?>,
    energyAccepted: MutableState<Boolean>,
    mode: MutableState<String>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    revision: NutritionGoalRevision,
) {
    // Dropping the candidate stops the pending-preview LaunchedEffect from acknowledging the same
    // revision again.
    setCandidateJson(candidateJson, null)
    energyAccepted.value = false
    setMode(mode, "overview")
    setError(error, null)
    setStatus(
        status,
        if (revision.source == GoalSource.DISABLED) {
            "Выключение сохранено с ${goalDateLabel(revision.effectiveFrom)}."
        } else {
            "Цели сохранены с ${goalDateLabel(revision.effectiveFrom)}."
        }
    )
}

// Saves a goal revision: checks the date and the values, then runs the save.
private fun save(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    observedRevisions: State<List<NutritionGoalRevision>>,
    candidateJson: MutableState<String?>,
    energyAccepted: MutableState<Boolean>,
    mode: MutableState<String>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    date: LocalDate,
    errorAttempt: MutableIntState,
    onSave: suspend (NutritionGoalRevision) -> Unit,
    localRevisions: MutableState<List<NutritionGoalRevision>>,
    revision: NutritionGoalRevision,
    completed: () -> Unit
) {
    // A second tap while a save runs starts nothing. The apply and disable buttons are disabled
    // too, but this guards callers that do not check.
    if (isBusy(busy)) return
    // Если эта revision уже есть среди наблюдаемых, считаем save успешным.
    if (observedRevisionsOf(observedRevisions).any { it == revision }) {
        acknowledgeSaved(
            candidateJson,
            energyAccepted,
            mode,
            error,
            status,
            revision
        )
        // completed runs on every path that counts as saved, which is what closes the disable
        // dialog.
        completed()
        return
    }
    // Непарсируемая дата считается прошедшей.
    val startsInPast = runCatching { LocalDate.parse(revision.effectiveFrom).isBefore(date) }
        .getOrDefault(true)
    // The check uses the screen's today parameter, so a preview built on an earlier day than the
    // current today is refused here with a message.
    if (startsInPast) {
        showError(error, errorAttempt, "Дата начала уже прошла. Выберите сегодня или более поздний день.")
        return
    }
    // Validation runs again here because the disable dialog builds its revision directly, without
    // nutritionGoalCandidateFromDraft.
    val validation = validateNutritionGoalRevision(revision)
    if (validation.isNotEmpty()) {
        showError(error, errorAttempt, validation.joinToString("\n"))
        return
    }
    // Busy is raised and the old error cleared before launching, so the UI shows saving in the
    // same frame. finally lowers busy on every outcome.
    setBusy(busy, true)
    setError(error, null)
    scope.launch {
        try {
            // If onSave throws, the local list is not updated and control goes to the catch blocks
            // below.
            onSave(revision)
            // Сохраняем revision и в локальную модель, заменяя запись с тем же id.
            val afterSave = localRevisionsOf(localRevisions)
                .filterNot { it.id == revision.id } + revision
            setLocalRevisions(localRevisions, afterSave)
            acknowledgeSaved(
                candidateJson,
                energyAccepted,
                mode,
                error,
                status,
                revision
            )
            completed()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Если revision уже есть в snapshot, draft считается сохранённым
            // даже при ошибке.
            if (observedRevisionsOf(observedRevisions)
                    .any { it == revision }
            ) {
                acknowledgeSaved(
                    candidateJson,
                    energyAccepted,
                    mode,
                    error,
                    status,
                    revision
                )
                completed()
                return@launch
            }
            // The draft, candidate and mode are left as they were, so the user can press apply
            // again.
            showError(
                error,
                errorAttempt,
                "Не удалось сохранить цели. Все значения остаются здесь. " +
                    "Попробуйте ещё раз."
            )
        } finally {
            setBusy(busy, false)
        }
    }
}

/**
 * Runs in the screen's coroutine after the caller has set busy. It wipes local revisions and the
 * draft only after onClear succeeds, and always lowers busy.
 */
internal suspend fun clearGoalsDraft(
    onClear: suspend () -> Unit, fields: SnapshotStateMap<String, String>,
    today: LocalDate,
    localRevisions: MutableState<List<NutritionGoalRevision>>,
    locallyCleared: MutableState<Boolean>,
    candidateJson: MutableState<String?>,
    baselineJson: MutableState<String>,
    clear: MutableState<Boolean>,
    mode: MutableState<String>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    errorAttempt: MutableIntState,
    busy: MutableState<Boolean>
) {
    try {
        // onClear runs first, so if it throws, no local state has been changed yet. Server
        // revisions still being passed in stay hidden until an empty list confirms the clear.
        onClear(); setLocalRevisions(localRevisions, emptyList()); setLocallyCleared(locallyCleared, true)
        // Resets the draft to defaults and re-snapshots the baseline, so the emptied form does
        // not count as unsaved.
        setCandidateJson(candidateJson, null); fields.clear(); fields.putAll(goalDraftFields(null, null, today))
        // Re-taking the baseline from the reset map keeps a later form from counting as dirty
        // against the old draft.
        setBaselineJson(baselineJson, diaryJson.encodeToString(fields.toMap()))
        // Turning off the clear flag closes the dialog, and the status line then reports the
        // removal in the overview.
        setClear(clear, false); setMode(mode, "overview"); setStatus(status, "Профиль и история целей удалены.")
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        // On failure the dialog stays open with the error, and no local state has changed because
        // onClear threw first.
        showError(error, errorAttempt, "Не удалось удалить историю целей. Она сохранена. Попробуйте ещё раз.")
    } finally { setBusy(busy, false) }
}

// Picking a date is ignored while a save is running.
private fun onDatePicked(
    date: LocalDate,
    isSaving: State<Boolean>,
    dateText: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    // While saving, picks are dropped, so the disable date cannot change under a running save.
    if (!isBusy(isSaving)) {
        dateText.value = date.toString()
        // Clears any earlier error, because a new date invalidates the previous result.
        errorMessage.value = null
    }
}

private fun onTopicChosen(
    onTopicSelected: (NutritionGoalRevision, GoalAiTopic) -> Unit,
    isSaving: State<Boolean>,
    revision: NutritionGoalRevision,
    topic: GoalAiTopic,
) {
    // Requests made while a save runs are dropped rather than queued.
    if (!isBusy(isSaving)) onTopicSelected(revision, topic)
}

/**
 * Binds the shared date picker to the draft's "date" key through changeField, so picking a date
 * goes through the same busy and same-value checks as typing.
 */
@Composable
private fun ColumnScope.EffectiveDateField(
    draftValues: SnapshotStateMap<String, String>,
    date: LocalDate,
    enabled: Boolean,
    changeField: (String, String) -> Unit,
) {
    GoalEffectiveDate(
        value = draftValues["date"].orEmpty(),
        today = date,
        tag = "goals.effectiveDate",
        enabled = enabled,
        change = remember(changeField) { { value: String -> changeField("date", value) } },
    )
}

/**
 * The bottom buttons for forms and preview. In preview it offers apply and back to draft, in a
 * form it offers preview, and a progress bar shows while busy.
 */
@Composable
private fun NutritionGoalsActions(
    revision: NutritionGoalRevision?,
    warningAcknowledged: State<Boolean>,
    mode: MutableState<String>,
    pendingModeState: State<String>,
    errorMessage: MutableState<String?>,
    errorCount: MutableIntState,
    isSaving: State<Boolean>,
    onApply: (NutritionGoalRevision) -> Unit,
    onPreview: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // GOAL_MODE_PREVIEW must equal the literal the screen stores in mode, or this branch never
        // shows.
        if (currentMode(mode) == GOAL_MODE_PREVIEW) {
            Button(
                onClick = {
                    if (revision != null) {
                        // The same test as the preview's warning block: only manual revisions
                        // whose targets produce an energy warning need confirmation.
                        val hasEnergyWarning = revision.source == GoalSource.MANUAL &&
                            revision.targets?.let(::manualGoalEnergyWarning) != null
                        // Applying without the confirmation shows an error instead of saving, and
                        // the bumped counter scrolls it into view.
                        if (hasEnergyWarning && !isWarningAcknowledged(warningAcknowledged)) {
                            showError(errorMessage, errorCount, "Подтвердите, что проверили несоответствие калорий и БЖУ, или вернитесь к значениям.")
                        } else {
                            // onApply is the screen's saveRevision, which repeats the busy, date
                            // and validation checks.
                            onApply(revision)
                        }
                    }
                },
                enabled = !isBusy(isSaving) && revision != null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("goals.apply"),
            ) {
                Text(if (isBusy(isSaving)) "Сохраняем…" else "Применить цели")
            }
            // Keyed on the holders, which keep their identity, so the lambda is built once and
            // reads previewSource at click time.
            TextButton(
                onClick = remember(mode, pendingModeState) {
                    {
                        val previous = pendingMode(pendingModeState)
                        mode.value = previous
                        // Clearing the error here hides any save failure once the user goes back
                        // to edit.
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
                onClick = onPreview,
                enabled = !isBusy(isSaving),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("goals.preview"),
            ) {
                // The wording follows the form on screen: checking typed values for manual, seeing
                // the calculation otherwise.
                Text(if (currentMode(mode) == "manual") "Проверить значения" else "Посмотреть расчёт")
            }
        }
        // Shown for both saving and clearing, since both raise the same busy flag.
        if (isBusy(isSaving)) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = "Сохраняем цели"
                },
            )
        }
    }
}
