/*
 * Builds the whole app around one DayViewModel. It collects the selected date, the day and the
 * restore revision, keeps every navigation flag in state, and picks one layer to compose per pass.
 * Full-screen layers are checked in a fixed order: editor, goals, recipes, food library, settings,
 * report, then the day note. Each returns early, so the tabs and dialogs below are not composed.
 * Background loads of recorded dates, goals, the week, the latest weight and the library snapshot
 * run in LaunchedEffects keyed on the restore revision and retry counters. Note saving and the
 * no-stool mark share one busy flag and one error message.
 */
package ru.calrabex.diary.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.calrabex.diary.chat.ChatDraftSeed
import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.domain.nutritionTotals
import ru.calrabex.diary.domain.typeName
import ru.calrabex.diary.domain.WeeklySummary
import ru.calrabex.diary.domain.weeklySummary
import ru.calrabex.diary.goals.GoalAiTopic
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.buildGoalChatDraft
import ru.calrabex.diary.goals.nutritionGoalForDate
import ru.calrabex.diary.recipes.RecipesScreen
import ru.calrabex.diary.ui.components.CalendarDialog
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol
import ru.calrabex.diary.ui.components.recordSymbol
import ru.calrabex.diary.ui.components.recordTitle
import ru.calrabex.diary.ui.food.FoodLibraryScreen
import ru.calrabex.diary.ui.forms.FormText
import ru.calrabex.diary.ui.forms.RecordEditor
import ru.calrabex.diary.ui.goals.NutritionGoalUi
import ru.calrabex.diary.ui.goals.NutritionGoalsScreen
import ru.calrabex.diary.ui.history.HistoryScreen
import ru.calrabex.diary.ui.profile.ProfileScreen
import ru.calrabex.diary.ui.settings.SettingsScreen
import ru.calrabex.diary.ui.summary.WeeklySummaryCard
import ru.calrabex.diary.ui.today.DayViewModel
import ru.calrabex.diary.ui.today.TodayScreen
import ru.calrabex.diary.ui.ComposableSingletonsDiaryAppKt as Texts

/** The record types the entry chooser offers, in its order. */
private val entryTypes = listOf("meal", "water", "pressure", "weight", "sleep", "stool", "steps")

/**
 * The app's main composable: the tabs (today, history, chat, profile), the screens opened over
 * them and their dialogs. Every screen gets its callbacks here; [integrations] adds the parts that
 * live outside the diary itself.
 */
@Composable
fun DiaryApp(model: DayViewModel, integrations: DiaryIntegrations = DiaryIntegrations()) {
    // collectAsStateWithLifecycle collects these model flows only while the lifecycle is at least
    // started.
    val date by model.date.collectAsStateWithLifecycle()
    val day by model.day.collectAsStateWithLifecycle()
    val revision by model.restoreRevision.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Tab keys are plain strings. Any value other than "history", "chat" or "profile" falls to the
    // today screen in the when below.
    var tab by rememberSaveable { mutableStateOf("today") }
    // Each tab's saved state (the chat's draft, History's filter) is kept while the user is away from it.
    val tabStates = rememberSaveableStateHolder()
    // The open editor is described by four saveable strings, so it survives recreation. A non-null
    // editorType alone decides whether the editor is shown.
    var editorType by rememberSaveable { mutableStateOf<String?>(null) }
    var editorRecordId by rememberSaveable { mutableStateOf<String?>(null) }
    var editorPreset by rememberSaveable { mutableStateOf<String?>(null) }
    // The meal seed is kept as its JSON text and decoded again each time the editor is composed.
    var editorSeed by rememberSaveable { mutableStateOf<String?>(null) }
    // choosing shows the entry-type chooser and picking shows the calendar dialog.
    var choosing by rememberSaveable { mutableStateOf(false) }
    var picking by rememberSaveable { mutableStateOf(false) }
    // A non-null noteText means the note screen is open and holds the text being edited.
    // noteLeaving shows the unsaved-changes dialog.
    var noteText by rememberSaveable { mutableStateOf<String?>(null) }
    var noteLeaving by rememberSaveable { mutableStateOf(false) }
    var confirmingNoStool by rememberSaveable { mutableStateOf(false) }
    var showingReport by rememberSaveable { mutableStateOf(false) }
    // Unlike the states above, busy and error are only remembered, so they reset on recreation.
    // Both are shared by note saving, the no-stool mark and the food library's busy check.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val marked = remember { mutableStateOf(emptySet<LocalDate>()) }
    val historyError = remember { mutableStateOf<String?>(null) }
    // Incrementing historyAttempt restarts the recorded-dates collection. This is how the retry
    // button of the history load error works.
    val historyAttempt = remember { mutableIntStateOf(0) }
    val goalRevisions = remember { mutableStateOf(emptyList<NutritionGoalRevision>()) }
    val goalsError = remember { mutableStateOf<String?>(null) }
    // Starts true, so the profile shows goals as loading until the first value or a failure
    // arrives.
    val goalsLoading = remember { mutableStateOf(true) }
    val latestWeight = remember { mutableStateOf<DiaryRecord?>(null) }
    // Possible values are null (tabs shown), "goals", "recipes" and "settings".
    var screen by rememberSaveable { mutableStateOf<String?>(null) }
    // The update notification asks for the updates card, which lives in the settings screen.
    val updatesRequested by (integrations.updateNavigation?.requested ?: remember { MutableStateFlow(false) }).collectAsStateWithLifecycle()
    // Keyed on the flag, so the effect runs each time the request turns true. It closes the editor
    // and the report before opening settings, then consumes the request.
    LaunchedEffect(updatesRequested) {
        if (updatesRequested) {
            editorType = null
            showingReport = false
            screen = "settings"
            integrations.updateNavigation?.consume()
        }
    }
    val goalsAttempt = remember { mutableIntStateOf(0) }
    // rememberUpdatedState lets the food lambda read the current date when it is called, not the
    // date captured when it was built.
    val dateState = rememberUpdatedState(date)
    // Holds the date the library was opened for, as a string, so a meal used from the library is
    // added to that date.
    val foodDate = rememberSaveable { mutableStateOf<String?>(null) }
    val librarySnapshot = remember { mutableStateOf<DiarySnapshot?>(null) }
    val libraryRevision = remember { mutableIntStateOf(0) }
    val showingFood = rememberSaveable { mutableStateOf(false) }
    // Every caller opens the library through openFood with the same shared states.
    val food = { openFood(busy, dateState, foodDate, librarySnapshot, libraryRevision, showingFood) }

    // Today follows the clock: coming back to the app on a new day moves a screen that was on
    // today to the new today.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, model) {
        // Only ON_RESUME reacts. Coming back to the app is when the day may have changed.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.refreshToday() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Both collections start again for each restore revision; values from an older revision are
    // dropped, so a finished restore never shows the data it replaced.
    LaunchedEffect(revision, historyAttempt.intValue) {
        try {
            // The collection runs until the effect's keys change. A new revision or a retry
            // cancels it and starts a fresh one, and ensureActive stops a value that arrives after
            // cancellation from being applied.
            model.repository.observeRecordedDates().collect { value ->
                ensureActive()
                if (model.restoreRevision.value == revision) {
                    // Each value clears any earlier load error, so the history screen replaces its
                    // error view as soon as data flows again.
                    marked.value = value
                    historyError.value = null
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing lets a restarting effect end quietly instead of showing a load error.
            throw e
        } catch (e: Exception) {
            // Any other failure ends the collection. Only a retry, through historyAttempt, starts
            // it again.
            historyError.value = "Не удалось загрузить историю."
        }
    }
    // Same pattern as the recorded dates. A value or a failure also ends the loading state, and a
    // retry bumps goalsAttempt.
    LaunchedEffect(revision, goalsAttempt.intValue) {
        try {
            model.repository.observeNutritionGoals().collect { value ->
                if (model.restoreRevision.value == revision) {
                    goalRevisions.value = value
                    goalsError.value = null
                    goalsLoading.value = false
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            goalsError.value = "Не удалось загрузить цели."
            goalsLoading.value = false
        }
    }
    // The library reads the whole diary again each time it opens or a template changes.
    LaunchedEffect(libraryRevision.intValue, revision) {
        // Only loads while the library is shown. openFood sets showingFood in the same step as the
        // revision bump, so the flag is already true here. A failed read leaves the snapshot null.
        if (showingFood.value) librarySnapshot.value = runCatching { model.repository.snapshot() }.getOrNull()
    }
    // The week ending on the selected day, read again whenever the day changes.
    val week = remember { mutableStateOf<WeeklySummary?>(null) }
    LaunchedEffect(date, revision, day) {
        // Covers seven days inclusive. For 10 March the range is 4 to 10 March. A failed read sets
        // week to null, which hides the weekly card.
        week.value = runCatching { weeklySummary(model.repository.snapshot(DateRange(date.minusDays(6), date)), date) }.getOrNull()
    }
    // The profile shows the latest weight of the whole diary, read again whenever the day changes.
    LaunchedEffect(tab, screen, revision, day) {
        // Only reads while the profile tab or the goals screen is visible. Weights are ordered by
        // date, then by atMillis, so of two weights on the same day the later one wins. The result
        // is null when there are none or the read fails.
        if (tab == "profile" || screen == "goals") latestWeight.value = runCatching { model.repository.snapshot() }.getOrNull()?.records
            ?.filter { it.payload is EntryPayload.Weight }?.maxWithOrNull(compareBy({ it.localDate }, { it.atMillis }))
    }

    // Opens the record editor. A new steps record (no recordId) first calls selectManualSteps when
    // that integration exists. Editing an existing steps record does not.
    fun openEditor(type: String, recordId: String? = null, preset: String? = null, seed: EntryPayload.Meal? = null) {
        if (type == "steps" && recordId == null) integrations.selectManualSteps?.invoke()
        editorType = type
        editorRecordId = recordId
        editorPreset = preset
        editorSeed = seed?.let { diaryJson.encodeToString(EntryPayload.Meal.serializer(), it) }
    }

    // Copied to a local val, because a delegated var cannot be smart cast to non-null.
    val editing = editorType
    if (editing != null) {
        // The record is looked up only in the loaded day. If it is not there, the editor gets null
        // as existing.
        val existing = editorRecordId?.let { id -> day?.records?.firstOrNull { it.id == id } }
        // A successful save moves the selection to the date the record was saved for, then closes
        // the editor.
        RecordEditor(
            type = editing,
            date = date,
            existing = existing,
            save = model::save,
            delete = model::delete,
            onSaved = { saved ->
                model.selectDate(saved)
                editorType = null
            },
            close = { editorType = null },
            mealTools = integrations.mealTools,
            preset = editorPreset,
            seed = editorSeed?.let { diaryJson.decodeFromString(EntryPayload.Meal.serializer(), it) },
        )
        // Returning here composes only the editor. The tabs, dialogs and other layers stay out of
        // composition until editorType is null again.
        return
    }
    // Hands a chat draft about the goal in force to the chat and opens it; without a chat the AI
    // actions are not offered.
    val askAi: ((NutritionGoalRevision, GoalAiTopic) -> Unit)? = integrations.prepareGoalChat?.let { prepare ->
        { revision, topic ->
            runCatching { buildGoalChatDraft(revision, date, day?.records?.nutritionTotals(date.toString()), topic) }
                .onFailure { error.value = it.message }
                .getOrNull()
                ?.let { text -> if (prepare(ChatDraftSeed(text))) { screen = null; tab = "chat" } }
        }
    }
    // While goalsError is set, the load error takes the place of the goals screen. Its retry bumps
    // goalsAttempt to restart the collection. Without a chat, askAi is null and the goals screen's
    // AI action does nothing. When askAi exists, a draft that fails to build puts its message in
    // the shared error, and the chat tab opens only when prepare returns true.
    if (screen == "goals") {
        FullScreen({ screen = null }) {
            goalsError.value?.let { message ->
                LoadError(message, { goalsAttempt.intValue++ }, { screen = null }, Texts.goalsRetryLabel, Texts.goalsBackLabel)
            } ?: NutritionGoalsScreen(
                revisions = goalRevisions.value,
                latestWeight = latestWeight.value,
                onSave = model.repository::saveNutritionGoalRevision,
                onClear = model.repository::clearNutritionGoalRevisions,
                onClose = { screen = null },
                onAskAi = askAi ?: { _, _ -> },
            )
        }
        return
    }
    // Closes both the library and the recipes screen, moves to the date the library was opened
    // for, then opens a meal editor seeded with the meal. If the library was never opened,
    // foodDate is null and the selected date stays.
    val useMeal: (EntryPayload.Meal) -> Unit = { meal ->
        showingFood.value = false
        screen = null
        foodDate.value?.let { model.selectDate(LocalDate.parse(it)) }
        openEditor("meal", seed = meal)
    }
    if (screen == "recipes") {
        FullScreen({ screen = null }) {
            // My Food closes recipes and opens the library through openFood. While busy is set,
            // nothing opens.
            RecipesScreen(onBack = { screen = null }, onMyFood = { screen = null; food() }, onAdd = useMeal)
        }
        return
    }
    if (showingFood.value) {
        FullScreen({ showingFood.value = false }) {
            // The date falls back to the selected date when no library date was stored.
            FoodLibraryScreen(
                snapshot = librarySnapshot.value,
                date = foodDate.value?.let(LocalDate::parse) ?: date,
                onUse = useMeal,
                onSaveTemplate = { title, meal ->
                    model.saveMealTemplate(title, meal)
                    librarySnapshot.value = model.repository.snapshot()
                },
                onDeleteTemplate = { id ->
                    model.deleteMealTemplate(id)
                    librarySnapshot.value = model.repository.snapshot()
                },
                onRecipes = { showingFood.value = false; screen = "recipes" },
                onBack = { showingFood.value = false },
            )
        }
        return
    }
    if (screen == "settings") {
        FullScreen({ screen = null }) {
            SettingsScreen(onBack = { screen = null }, extra = integrations.settings)
        }
        return
    }
    // The report integration draws the report and closes it through the callback. Without that
    // integration, showingReport is ignored.
    if (showingReport && integrations.report != null) {
        integrations.report.invoke(date) { showingReport = false }
        return
    }
    val current = noteText
    // The note screen shows only while the day is loaded.
    if (current != null && day != null) {
        // Compares the raw edited text, but saving trims it. With a stored note of "a", the text
        // "a " counts as changed even though it would save as "a".
        val changed = current != day?.state?.note
        // Back with unsaved changes asks first. Without changes it just closes the note.
        BackHandler { if (changed) noteLeaving = true else noteText = null }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ if (changed) noteLeaving = true else noteText = null }, Modifier.testTag("note.back"), content = Texts.noteBackIcon)
                    Text("Заметка дня", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
                }
                FormText("Заметка дня", current, ref = "note.text", minLines = 4) { noteText = it }
                // Disabled while busy. Success closes the note through done, and a failure keeps
                // the screen open with the error below.
                Button({ saveNote(scope, model, day, current, busy, error) { noteText = null } }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("note.save"), enabled = !busy.value, content = Texts.saveNoteLabel)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        // Save closes the note only after a successful save. Discard closes it without saving.
        // Keep editing only hides the dialog.
        if (noteLeaving) AlertDialog(
            onDismissRequest = { noteLeaving = false },
            title = Texts.saveChangesTitle,
            text = Texts.noteChangedText,
            confirmButton = { TextButton({ noteLeaving = false; saveNote(scope, model, day, current, busy, error) { noteText = null } }, content = Texts.saveChangesLabel) },
            dismissButton = {
                Row {
                    TextButton({ noteLeaving = false; noteText = null }, content = Texts.discardChangesLabel)
                    TextButton({ noteLeaving = false }, content = Texts.keepEditingLabel)
                }
            },
        )
        return
    }

    // From any other tab, back returns to today. On today this handler is disabled, so back passes
    // on.
    BackHandler(enabled = tab != "today") { tab = "today" }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The chat tab exists only when a chat integration is present, so the "chat"
                // branch below is never reached without one.
                listOfNotNull(
                    Triple("today", "Сегодня", DiarySymbol.Sun),
                    Triple("history", "История", DiarySymbol.Journal),
                    integrations.chat?.let { Triple("chat", "Чат", DiarySymbol.Chat) },
                    Triple("profile", "Профиль", DiarySymbol.Profile),
                ).forEach { (key, label, symbol) ->
                    NavigationBarItem(tab == key, { tab = key }, { DiaryIcon(symbol) }, Modifier.testTag("tab.$key"), label = { Text(label) })
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The shared error from note saving, the no-stool mark and AI draft building is shown
            // above every tab.
            error.value?.let { Text(it, Modifier.fillMaxWidth().padding(16.dp).testTag("app.error"), color = MaterialTheme.colorScheme.error) }
            // SaveableStateProvider keyed by the tab gives each tab its own saved state, which
            // tabStates keeps while another tab is shown.
            tabStates.SaveableStateProvider(tab) { when (tab) {
                "history" -> historyError.value?.let { message ->
                    LoadError(message, { historyAttempt.intValue++ }, { tab = "today" }, Texts.historyRetryLabel, Texts.historyBackLabel)
                } ?: HistoryScreen(
                    date = date,
                    day = day,
                    marked = marked.value,
                    select = model::selectDate,
                    pick = { picking = true },
                    add = { openEditor(it) },
                    edit = { openEditor(it.payload.typeName, it.id) },
                    note = { noteText = day?.state?.note.orEmpty() },
                    noStool = { confirmingNoStool = true },
                    photo = integrations.photo,
                    steps = integrations.steps,
                    report = integrations.report?.let { { showingReport = true } },
                    chooseEntry = { choosing = true },
                    checklist = { DayChecklist(model, it) },
                )
                "chat" -> integrations.chat?.invoke()
                "profile" -> ProfileScreen(
                    currentGoal = nutritionGoalForDate(goalRevisions.value, date),
                    goalsLoading = goalsLoading.value,
                    goalsError = goalsError.value,
                    latestWeight = latestWeight.value,
                    onGoals = { screen = "goals" },
                    onRetryGoals = { goalsAttempt.intValue++ },
                    onMyFood = food,
                    onReport = integrations.report?.let { { showingReport = true } },
                    onSettings = { screen = "settings" },
                    aiAccess = integrations.aiAccessSummary,
                )
                else -> TodayScreen(
                    date = date,
                    day = day,
                    marked = marked.value,
                    goal = NutritionGoalUi(
                        revision = nutritionGoalForDate(goalRevisions.value, date),
                        onEdit = { screen = "goals" },
                        onAskAi = askAi?.let { ask -> { topic -> nutritionGoalForDate(goalRevisions.value, date)?.let { ask(it, topic) } } },
                    ),
                    select = model::selectDate,
                    pick = { picking = true },
                    chooseEntry = { choosing = true },
                    addFood = { openEditor("meal") },
                    repeatMeal = food,
                    edit = { openEditor(it.payload.typeName, it.id) },
                    note = { noteText = day?.state?.note.orEmpty() },
                    noStool = { confirmingNoStool = true },
                    allRecords = { tab = "history" },
                    photo = integrations.photo,
                    steps = integrations.steps,
                    selectManualSteps = { openEditor("steps") },
                ) {
                    // Content that the today screen places after its own sections: the checklist,
                    // then the weekly card once loaded.
                    DayChecklist(model, it)
                    week.value?.let { WeeklySummaryCard(it, model::selectDate) }
                }
            } }
        }
    }
    if (choosing) AlertDialog(
        onDismissRequest = { choosing = false },
        title = { Text("Новая запись") },
        text = {
            Column {
                // The buttons follow entryTypes order, and each closes the chooser before opening
                // its editor.
                entryTypes.forEach { type ->
                    TextButton({ choosing = false; openEditor(type) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("entry.$type")) {
                        DiaryIcon(recordSymbol(type))
                        Text(recordTitle(type), Modifier.weight(1f).padding(start = 12.dp))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton({ choosing = false }, content = Texts.cancelLabel) },
    )
    // The dialog returns the picked date as a string, which is parsed before selecting it.
    if (picking) CalendarDialog("Выбрать дату", date.toString(), date, "app.calendar", { picking = false }) {
        picking = false
        model.selectDate(LocalDate.parse(it))
    }
    // Copied for the smart cast. The confirm button acts on the day captured in this composition.
    val confirmDay = day
    if (confirmingNoStool && confirmDay != null) AlertDialog(
        onDismissRequest = { confirmingNoStool = false },
        title = Texts.noStoolTitle,
        text = { Text("Записанные сегодня эпизоды стула будут удалены.") },
        confirmButton = {
            TextButton({
                confirmingNoStool = false
                // The dialog closes at once, and the mark itself runs in the background under the
                // shared busy flag.
                confirmNoStool(scope, model, confirmDay, error, busy)
            }, Modifier.testTag("noStool.confirm"), enabled = !busy.value) { Text("Отметить") }
        },
        dismissButton = { TextButton({ confirmingNoStool = false }, content = Texts.cancelLabel) },
    )
}

/** A screen over the tabs, closed by back. */
@Composable
private fun FullScreen(close: () -> Unit, content: @Composable () -> Unit) {
    // While this layer is composed, back calls close.
    BackHandler(onBack = close)
    Surface(Modifier.fillMaxSize().safeDrawingPadding(), color = MaterialTheme.colorScheme.background) { content() }
}

/** A load failure with its retry and back buttons. */
@Composable
private fun LoadError(
    message: String,
    retry: () -> Unit,
    back: () -> Unit,
    retryText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    backText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The test tag is the same for every load error, goals and history alike.
            Button(retry, Modifier.testTag("load.retry"), content = retryText)
            TextButton(back, content = backText)
        }
    }
}

/**
 * Opens the food library for the selected date. The library reloads its snapshot on open, so a
 * new revision is asked for and the old snapshot dropped; nothing opens while an action runs.
 */
private fun openFood(
    busy: MutableState<Boolean>,
    date: State<LocalDate>,
    foodDate: MutableState<String?>,
    librarySnapshot: MutableState<DiarySnapshot?>,
    libraryRevision: MutableIntState,
    showingFood: MutableState<Boolean>,
) {
    // Returns while an action is running, so the library never opens during a save.
    if (busy.value) return
    // The date is stored as a string so it survives recreation along with showingFood.
    foodDate.value = date.value.toString()
    librarySnapshot.value = null
    // The bump restarts the load effect. Clearing the snapshot first means the library shows no
    // data until the new read lands.
    libraryRevision.intValue++
    showingFood.value = true
}

/**
 * Saves the edited note into the day's state on the given scope, or does nothing when the day is
 * not loaded. Success clears the shared error and calls done. Failure shows the exception's
 * message, or a general one, and leaves the note open. busy covers the whole save.
 */
private fun saveNote(
    scope: CoroutineScope,
    model: DayViewModel,
    day: DaySnapshot?,
    text: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    done: () -> Unit,
) {
    val state = day?.state ?: return
    busy.value = true
    scope.launch {
        try {
            // The note is trimmed, so "  text  " is stored as "text".
            model.saveDay(state.copy(note = text.trim()))
            error.value = null
            done()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so it never appears as a save error.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Не удалось сохранить заметку. Попробуйте ещё раз."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Asks the model to mark the day as having no stool, which, as the dialog warns, removes that
 * day's stool entries. Any failure shows a fixed message. busy disables the confirm button while
 * this runs.
 */
private fun confirmNoStool(
    scope: CoroutineScope,
    model: DayViewModel,
    day: DaySnapshot,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    scope.launch {
        try {
            model.confirmNoStool(day)
            error.value = null
        } catch (e: Exception) {
            error.value = "Не удалось сохранить отметку. Попробуйте ещё раз."
        } finally {
            busy.value = false
        }
    }
}
