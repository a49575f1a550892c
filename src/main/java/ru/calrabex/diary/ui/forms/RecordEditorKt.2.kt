package ru.calrabex.diary.ui.forms

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.UUID
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiaryIcons
import ru.calrabex.diary.ui.components.recordSymbol
import ru.calrabex.diary.ui.components.recordTitle

/**
 * Full-screen editor for a diary record: the form for the record type, the save and
 * delete actions, and the save and delete confirmation dialogs.
 */
@Composable
fun RecordEditor(
    type: String,
    date: LocalDate,
    existing: DiaryRecord?,
    save: suspend (DiaryRecord) -> Unit,
    delete: suspend (String) -> Unit,
    onSaved: (LocalDate) -> Unit,
    close: () -> Unit,
    mealTools: (@Composable (MealToolDraft, (EntryPayload.Meal) -> Unit) -> Unit)? = null,
    preset: String? = null,
    seed: EntryPayload.Meal? = null,
) {
    // Saved so a new record keeps one id across recreation and repeated save attempts; an existing
    // record keeps its own id.
    val recordId = rememberSaveable { existing?.id ?: UUID.randomUUID().toString() }
    // Rebuilt only when the record id, type or preset change; a new date or seed alone keeps the
    // old initial values.
    val initial = remember(existing?.id, type, preset) {
        // The seed meal is wrapped in a DiaryRecord only so initialFields can read it; submit gets
        // recordId, never this "seed" id. The offset is in minutes, e.g. +03:00 gives 10800 / 60 =
        // 180.
        val seedRecord = existing ?: seed?.let {
            DiaryRecord(
                id = "seed",
                date = date.toString(),
                createdAtEpochMillis = System.currentTimeMillis(),
                zoneOffsetMinutes = ZonedDateTime.now().offset.totalSeconds / 60,
                updatedAtEpochMillis = System.currentTimeMillis(),
                payload = it,
            )
        }
        initialFields(type, date, seedRecord, preset)
    }
    // Restore casts every stored value to String, so the map must hold only string values.
    val saver = remember {
        mapSaver(
            save = { fields -> fields.toMap() },
            restore = { stored -> mutableStateMapOf<String, String>().also { map -> stored.forEach { map[it.key] = it.value as String } } },
        )
    }
    // Without keys, restored fields win over initial after recreation; initial only seeds the
    // first composition, and later changes to initial do not reach an already created map.
    val fields = rememberSaveable(saver = saver) { mutableStateMapOf<String, String>().apply { putAll(initial) } }
    // A meal payload comes from the existing record, otherwise from the seed; a non-meal record
    // falls back to the seed.
    val formPayload = (existing?.payload as? EntryPayload.Meal) ?: seed
    // Only meal and water payloads carry an estimate; other types start with none.
    val formEstimate = formPayload?.nutritionEstimate ?: (existing?.payload as? EntryPayload.Water)?.nutritionEstimate
    val photo = rememberSaveable { mutableStateOf<String?>(formPayload?.photoId) }
    val estimateJson = rememberSaveable {
        mutableStateOf(formEstimate?.let { diaryJson.encodeToString(NutritionEstimate.serializer(), it) })
    }
    val estimate = estimateJson.value?.let { diaryJson.decodeFromString(NutritionEstimate.serializer(), it) }
    val pageIndex = rememberSaveable { mutableIntStateOf(0) }
    // These use plain remember, so an error, a running save or an open dialog is lost on
    // recreation.
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped on each failed attempt so the effect reruns even when the error text is the same as
    // before.
    val submitCount = remember { mutableIntStateOf(0) }
    val saving = remember { mutableStateOf(false) }
    val showDiscard = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val errorBringIntoView = remember { BringIntoViewRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Снимаем фокус и прячем клавиатуру, ждём кадр и прокручиваем форму к ошибке.
    LaunchedEffect(error.value, submitCount.intValue) {
        if (error.value == null) return@LaunchedEffect
        focusManager.clearFocus()
        keyboard?.hide()
        // Waiting one frame lets the error surface be attached and laid out, and the layout settle
        // after the keyboard hides, before bringIntoView is asked to scroll to it.
        withFrameNanos { }
        errorBringIntoView.bringIntoView()
    }
    // Any field differing from its initial value, a changed photo or a changed estimate makes
    // closing ask for confirmation.
    val dirty = fields.toMap() != initial || photo.value != formPayload?.photoId || estimate != formEstimate

    // Keyed on estimate so the handler always passes the current decoded estimate to
    // onFieldChanged.
    val onChange: (String, String) -> Unit = remember(fields, pageIndex, estimateJson, type, estimate) {
        { key, value -> onFieldChanged(fields, type, estimate, saving, pageIndex, estimateJson, error, key, value) }
    }

    // System back goes through the same dirty check as the back and cancel buttons.
    BackHandler { requestClose(dirty, close, saving, showDiscard) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            // Компактная раскладка: при нехватке высоты скроллится весь экран, а не только секция полей.
            val compact = maxHeight < 360.dp
            val outerScroll = rememberScrollState()
            val sectionScroll = rememberScrollState()
            // Only one scroll applies at a time: in compact mode the whole column scrolls and the
            // field section drops its weight and own scroll, since a vertical scroll measured
            // inside another with unbounded height fails.
            Column(Modifier.fillMaxSize().then(if (compact) Modifier.verticalScroll(outerScroll) else Modifier)) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    IconButton(onClick = { requestClose(dirty, close, saving, showDiscard) }, enabled = !saving.value) {
                        DiaryIcon(DiaryIcons.Back, description = "Назад")
                    }
                    Column(Modifier.weight(1f)) {
                        Text(
                            recordTitle(type),
                            Modifier.fillMaxWidth().semantics { heading() },
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(
                            if (existing == null) "Новая запись" else "Редактирование",
                            Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                            DiaryIcon(recordSymbol(type))
                        }
                    }
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .then(if (compact) Modifier else Modifier.weight(1f).verticalScroll(sectionScroll))
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Sleep records have no "Когда" section; SleepForm is given the enabled flag
                    // itself.
                    if (type != "sleep") Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            FormSection("Когда") { whenSectionContent(fields, onChange, saving) }
                        }
                    }
                    // An unknown type shows no form fields, only the shared actions.
                    when (type) {
                        "meal" -> {
                            FormSection("Фотография") {
                                mealSectionContent(fields, estimate, mealTools, recordId, pageIndex, onChange, photo, estimateJson, saving)
                            }
                            MealForm(fields, onChange)
                        }
                        "pressure" -> PressureForm(fields, onChange)
                        "weight" -> FormSection("Измерение") { WeightForm(fields, onChange) }
                        "steps" -> FormSection("Шаги за день") { StepsForm(fields, onChange) }
                        "sleep" -> SleepForm(fields, onChange, !saving.value)
                        "stool" -> FormSection("Самочувствие") { StoolForm(fields, onChange) }
                        "water" -> WaterForm(fields, onChange)
                        else -> {}
                    }
                    // Deleting is offered only for a record that already exists.
                    if (existing != null) TextButton(
                        onClick = { showDelete.value = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("editor.delete"),
                        enabled = !saving.value,
                    ) { Text("Удалить запись") }
                    // This surface is the target of errorBringIntoView and is announced politely
                    // to accessibility services.
                    error.value?.let {
                        Surface(
                            Modifier
                                .fillMaxWidth()
                                .testTag("editor.error")
                                .bringIntoViewRequester(errorBringIntoView)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            shape = MaterialTheme.shapes.medium,
                            color = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        ) { Text(it, Modifier.fillMaxWidth().padding(16.dp), style = MaterialTheme.typography.bodyMedium) }
                    }
                }
                Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
                    Column(Modifier.fillMaxWidth()) {
                        FlowRow(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            maxItemsInEachRow = if (LocalDensity.current.fontScale > 1.3f) 1 else 2,
                        ) {
                            OutlinedButton(
                                onClick = { requestClose(dirty, close, saving, showDiscard) },
                                modifier = Modifier.weight(1f),
                                enabled = !saving.value,
                            ) { Text("Отмена") }
                            Button(
                                onClick = {
                                    submit(scope, saving, type, fields, existing, estimate, recordId, photo, error, submitCount, save, onSaved)
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !saving.value,
                            ) {
                                // While saving, every action is disabled and a spinner replaces
                                // the label, so a second submit cannot start.
                                if (saving.value) {
                                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                } else {
                                    Text("Сохранить")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Confirming this dialog saves; leaving without saving is the dismiss choice.
    if (showDiscard.value) AlertDialog(
        onDismissRequest = { showDiscard.value = false },
        title = { Text("Сохранить изменения?") },
        text = { Text("Несохранённые изменения могут быть потеряны.") },
        confirmButton = {
            TextButton({
                // Hidden before submit so a failed save shows its error on the editor, not under
                // the dialog.
                showDiscard.value = false
                submit(scope, saving, type, fields, existing, estimate, recordId, photo, error, submitCount, save, onSaved)
            }) { Text("Сохранить") }
        },
        dismissButton = {
            Column {
                TextButton({ discardConfirm(close, showDiscard) }) { Text("Выйти без сохранения") }
                TextButton({ showDiscard.value = false }) { Text("Остаться") }
            }
        },
    )
    // The existing check also lets deleteConfirm receive a non-null record.
    if (showDelete.value && existing != null) AlertDialog(
        onDismissRequest = { showDelete.value = false },
        title = { Text("Удалить запись?") },
        text = { Text("Запись исчезнет из дневника и будет удалена при следующей синхронизации.") },
        confirmButton = { TextButton({ deleteConfirm(scope, showDelete, saving, delete, existing, close, error, submitCount) }) { Text("Удалить") } },
        dismissButton = { TextButton({ showDelete.value = false }) { Text("Отмена") } },
    )
}
