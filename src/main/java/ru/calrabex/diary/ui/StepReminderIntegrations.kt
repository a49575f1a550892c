/*
 * Builds the steps card for the diary's integrations and links the choice of step source to the
 * phone sensor service, Health Connect and the settings store. stepReminderIntegrations copies the
 * given integrations with a card hook and a manual-source hook. Both hooks share one
 * StepSettingsUpdater, whose Compose state holds the settings and whose writes also go to
 * DiarySettingsStore. Every change of source passes through chooseStepSource, which stops or
 * starts SensorStepService; StepsCard turns the start result into a message or a permission
 * request. The card re-reads availability and permissions on each resume, and saves the Health
 * Connect total in a coroutine that clears the busy flag when it ends.
 */
package ru.calrabex.diary.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.reminders.NotificationPermissionPrompt
import ru.calrabex.diary.settings.DiarySettings
import ru.calrabex.diary.settings.DiarySettingsStore
import ru.calrabex.diary.steps.HealthConnectSteps
import ru.calrabex.diary.steps.SensorCollectionStatus
import ru.calrabex.diary.steps.SensorMutations
import ru.calrabex.diary.steps.SensorStartResult
import ru.calrabex.diary.steps.SensorStepService
import ru.calrabex.diary.steps.StepBackgroundDestination
import ru.calrabex.diary.steps.StepSources
import ru.calrabex.diary.steps.openStepBackgroundSettings
import ru.calrabex.diary.steps.selectedStepReading
import ru.calrabex.diary.steps.sensorAvailable

/**
 * Button content slots are held as top-level values, so every button using one passes the same
 * lambda instance.
 */
internal val healthConnectTotalText: @Composable RowScope.() -> Unit = { Text("Получить итог из Health Connect") }

internal val manualStepsText: @Composable RowScope.() -> Unit = { Text("Шаги вручную") }

internal val stopCollectingText: @Composable RowScope.() -> Unit = { Text("Остановить сбор шагов") }

internal val backgroundAutostartText: @Composable RowScope.() -> Unit =
    { Text("Работа в фоне и автозапуск") }

internal val energySavingSettingsText: @Composable RowScope.() -> Unit =
    { Text("Настройки энергосбережения") }

internal val grantStepsReadText: @Composable RowScope.() -> Unit = { Text("Разрешить чтение шагов") }

internal val openHealthConnectText: @Composable RowScope.() -> Unit =
    { Text("Открыть Health Connect") }

internal val saveTimeText: @Composable RowScope.() -> Unit = { Text("Сохранить время") }

internal val setupNotificationsText: @Composable RowScope.() -> Unit =
    { Text("Настроить уведомления") }

/**
 * Adds the steps card to [integrations]. It shows each day's steps from the chosen source and saves
 * the Health Connect total through [saveRecord]; opening the manual steps editor makes manual
 * steps the chosen source.
 */
@Composable
fun stepReminderIntegrations(integrations: DiaryIntegrations, saveRecord: suspend (DiaryRecord) -> Unit): DiaryIntegrations {
    val context = LocalContext.current
    val settings = rememberStepSettings()
    // The remember below is not keyed on saveRecord, so the card's save lambda reads this updated
    // state and always calls the latest saveRecord.
    val save by rememberUpdatedState(saveRecord)
    // Remembered, so recomposition hands on the same hooks and equal integrations.
    return remember(integrations, settings) {
        // The steps hook gets the day and the two editor callbacks; its save lambda goes through
        // the updated state rather than capturing saveRecord directly.
        integrations.copy(
            steps = { day, openManual, edit -> StepsCard(day, settings, openManual, edit) { save(it) } },
            selectManualSteps = { chooseStepSource(context, settings, StepSource.MANUAL) },
        )
    }
}

/** The chosen step source, read from the settings store once and saved back on every change. */
@Composable
private fun rememberStepSettings(): StepSettingsUpdater {
    val context = LocalContext.current
    // The store is loaded once per context and seeds the state; later changes pass through the
    // updater, which writes both the store and the state.
    return remember(context) { DiarySettingsStore(context).let { StepSettingsUpdater(it, mutableStateOf(it.load())) } }
}

/**
 * Saves the settings before showing them, then tells the sensor gate's observers that the step
 * source changed.
 */
private fun saveStepSettings(store: DiarySettingsStore, state: MutableState<DiarySettings>, settings: DiarySettings) {
    // The store is written before the state, and observers are told last, once both hold the new
    // value.
    store.save(settings)
    state.value = settings
    SensorMutations.gate.settingsChanged()
}

/**
 * Leaving the sensor ends its collection, so a chosen source other than SENSOR never has the
 * service counting; choosing the sensor starts it and returns how the start went.
 */
private fun chooseStepSource(context: Context, settings: StepSettingsUpdater, source: StepSource): SensorStartResult? {
    // Stopping happens only when leaving SENSOR. For example, SENSOR to MANUAL stops the service,
    // saves MANUAL and returns null, while MANUAL to SENSOR skips the stop, saves SENSOR, then
    // returns the result of starting.
    if (settings.settings.stepSource == StepSource.SENSOR && source != StepSource.SENSOR) SensorStepService.stop(context)
    settings(settings.settings.copy(stepSource = source))
    return if (source == StepSource.SENSOR) SensorStepService.start(context) else null
}

/**
 * STARTED and null map to no message, so the card's message line is cleared after a successful or
 * non-sensor choice.
 */
private fun sensorStartMessage(result: SensorStartResult?): String? = when (result) {
    SensorStartResult.UNAVAILABLE -> "На телефоне нет датчика шагов."
    SensorStartResult.PERMISSION_REQUIRED -> "Без доступа к физической активности шаги не считаются."
    SensorStartResult.RESTRICTED -> "Сбор шагов сейчас не запустить. Откройте приложение и попробуйте снова."
    SensorStartResult.STARTED, null -> null
}

/**
 * The steps card of one day: the total from the chosen source, the choice of source and what each
 * source needs. Manual steps open the editor, a new record through [openManual] and the day's own
 * manual record through [edit]; the Health Connect total is saved through [save].
 */
@Composable
private fun StepsCard(
    day: DaySnapshot,
    settings: StepSettingsUpdater,
    openManual: () -> Unit,
    edit: (DiaryRecord) -> Unit,
    save: suspend (DiaryRecord) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val date = LocalDate.parse(day.state.localDate)
    val source = settings.settings.stepSource
    val health = remember(context) { HealthConnectSteps(context) }
    // The third reader ignores its first argument and picks the reading from this day's records
    // for the given source; the other three come straight from the sensor check and the Health
    // Connect helper.
    val sources = StepSources({ sensorAvailable(context) }, health::available, { _, it -> selectedStepReading(day.records, it) }, health::readDay)
    // Keyed on the date, so moving to another day drops the previous day's message.
    val message = remember(date) { mutableStateOf<String?>(null) }
    // While true, the source chips and the Health Connect button are disabled, so a save cannot be
    // started twice.
    val busy = remember { mutableStateOf(false) }
    // Permissions and notification settings change in system screens, so they are read again on
    // every resume.
    var resumed by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Each resume bumps the counter, and the counter keys the availability, notification and
        // permission checks below, so they run again.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumed++ }
        lifecycle.addObserver(observer)
        // Disposing removes the observer when the lifecycle changes or the card leaves
        // composition.
        StepReminderObserverDisposable(lifecycle, observer)
    }
    val available = remember(resumed) { sources.available() }
    val notificationsOn = remember(resumed) { NotificationManagerCompat.from(context).areNotificationsEnabled() }
    // Starts true, so the Health Connect permission prompt stays hidden until the check below
    // reports that reading is not allowed.
    var canRead by remember { mutableStateOf(true) }
    // The check runs only while Health Connect is the chosen source; on other sources canRead
    // keeps its last value.
    LaunchedEffect(resumed, source) { if (source == StepSource.HEALTH_CONNECT) canRead = health.hasReadPermission() }
    // Both permission results bump the counter, so the checks rerun at once instead of waiting for
    // the next resume.
    val healthPermission = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { resumed++ }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { resumed++ }
    // A grant starts the service again and shows its result; a refusal shows the
    // PERMISSION_REQUIRED message.
    val sensorPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        message.value = sensorStartMessage(if (granted) SensorStepService.start(context) else SensorStartResult.PERMISSION_REQUIRED)
    }
    val collection by SensorStepService.state.collectAsState()
    val gate by SensorMutations.gate.state.collectAsState()
    // chooseStepSource has already saved the new source before any permission request. So SENSOR
    // stays chosen while ACTIVITY_RECOGNITION is asked for, and the message stays empty until the
    // request's result arrives.
    fun choose(next: StepSource) {
        message.value = try {
            when (val result = chooseStepSource(context, settings, next)) {
                SensorStartResult.PERMISSION_REQUIRED -> null.also { sensorPermission.launch(Manifest.permission.ACTIVITY_RECOGNITION) }
                else -> sensorStartMessage(result)
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException from choosing a source is shown to the user as its message;
            // a null message leaves the line empty.
            e.message
        }
    }
    fun background(destination: StepBackgroundDestination) {
        // When no settings screen could be opened, the user is told to open the app settings by
        // hand.
        if (!openStepBackgroundSettings(context, destination)) message.value = "Откройте настройки приложения в системе."
    }
    val button = Modifier.fillMaxWidth().heightIn(min = 48.dp)
    Surface(Modifier.fillMaxWidth().testTag("steps.card"), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Шаги", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
            // The total shown comes from the chosen source's reading in this day's records; an
            // incomplete reading gets a note after the count.
            val reading = selectedStepReading(day.records, source)
            Text(reading?.let { "${it.total} шагов" + if (it.complete) "" else " · итог неполный" } ?: "Нет данных за день", Modifier.testTag("steps.total"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only sources reported available at the last resume get a chip.
                available.forEach { option ->
                    val name = when (option) { StepSource.MANUAL -> "Вручную"; StepSource.SENSOR -> "Датчик телефона"; StepSource.HEALTH_CONNECT -> "Health Connect" }
                    FilterChip(option == source, { choose(option) }, { Text(name) }, Modifier.heightIn(min = 48.dp).testTag("steps.source.$option"), enabled = !busy.value)
                }
            }
            if (source == StepSource.SENSOR) {
                Text(
                    gate.reconciliationError ?: when (collection.status) {
                        SensorCollectionStatus.RUNNING -> "Шаги считаются в фоне."
                        SensorCollectionStatus.STARTING -> "Сбор шагов запускается."
                        SensorCollectionStatus.STOPPED -> "Сбор шагов остановлен."
                        SensorCollectionStatus.RESTRICTED -> "Android не дал запустить сбор шагов."
                        SensorCollectionStatus.ERROR -> "Датчик шагов не отвечает."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Stopping is the same as choosing MANUAL, which stops the service through
                // chooseStepSource.
                OutlinedButton({ choose(StepSource.MANUAL) }, button, content = stopCollectingText)
                TextButton({ background(StepBackgroundDestination.APP) }, button, content = backgroundAutostartText)
                TextButton({ background(StepBackgroundDestination.BATTERY) }, button, content = energySavingSettingsText)
                // Shown only while notifications are off for the app, a state that is re-read on
                // each resume.
                if (!notificationsOn) TextButton(
                    {
                        // The callback asks for POST_NOTIFICATIONS; a false return gets the
                        // fallback message.
                        val started = NotificationPermissionPrompt(context).openOrRequest(SensorStepService.CHANNEL) {
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        if (!started) message.value = "Откройте настройки уведомлений приложения в системе."
                    },
                    button,
                    content = setupNotificationsText,
                )
            }
            if (source == StepSource.HEALTH_CONNECT) {
                // The permission request and the Health Connect link appear only after the check
                // finds that steps cannot be read.
                if (!canRead) {
                    Text("Разрешите приложению читать шаги в Health Connect.", style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton({ healthPermission.launch(HealthConnectSteps.PERMISSIONS) }, button, content = grantStepsReadText)
                    TextButton(
                        {
                            try {
                                // A phone without Health Connect raises ActivityNotFoundException,
                                // which becomes a message instead of a crash.
                                context.startActivity(HealthConnectClient.getHealthConnectManageDataIntent(context))
                            } catch (_: ActivityNotFoundException) {
                                message.value = "Health Connect не найден на телефоне."
                            }
                        },
                        button,
                        content = openHealthConnectText,
                    )
                }
                Button(
                    {
                        // Busy is set before the coroutine starts, so a second tap is blocked even
                        // before the save begins.
                        busy.value = true
                        scope.launch { saveStepDaySteps(sources, date, save, message, busy) }
                    },
                    button.testTag("steps.health"),
                    enabled = !busy.value,
                    content = healthConnectTotalText,
                )
            }
            // The day's latest manual record is edited in place; without one a new record opens.
            val manual = day.records.filter { (it.payload as? EntryPayload.Steps)?.source == StepSource.MANUAL }.maxByOrNull { it.updatedAtMillis }
            // With a manual record, the editor opens on it; otherwise the new-record editor opens.
            OutlinedButton({ manual?.let(edit) ?: openManual() }, button.testTag("steps.manual"), content = manualStepsText)
            // Messages from source choice, permissions and saving all share this one line at the
            // bottom of the card.
            message.value?.let { Text(it, Modifier.testTag("steps.message"), style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/**
 * Reads the Health Connect total for the date and saves it as a steps record, reporting the
 * outcome in message. It clears busy on every exit path.
 */
private suspend fun saveStepDaySteps(
    sources: StepSources,
    date: LocalDate?,
    save: suspend (DiaryRecord) -> Unit,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null reading returns early with a hint to check the permission or enter steps by hand;
        // the finally block still clears busy.
        val reading = sources.readDay(date!!, StepSource.HEALTH_CONNECT)
        if (reading == null) {
            message.value = "Нет доступного итога. Проверьте разрешение в настройках или внесите шаги вручную."
            return
        }
        // The offset is stored in minutes. For example, a +03:00 zone has 10800 seconds, so 10800
        // / 60 = 180.
        val now = ZonedDateTime.now()
        // The id depends only on the date, so every Health Connect save for one day carries the
        // same id.
        save(
            DiaryRecord(
                id = "steps-health-$date",
                localDate = date.toString(),
                atMillis = now.toInstant().toEpochMilli(),
                offsetMinutes = now.offset.totalSeconds / 60,
                updatedAtMillis = System.currentTimeMillis(),
                payload = EntryPayload.Steps(reading.total, StepSource.HEALTH_CONNECT, reading.complete),
            ),
        )
        message.value = "Итог сохранён в дневник."
    } catch (error: CancellationException) {
        // Cancellation must propagate instead of being reported as a save failure.
        throw error
    } catch (_: Exception) {
        // Any other failure, from reading or saving, gives one general retry message.
        message.value = "Не удалось сохранить итог. Попробуйте снова."
    } finally {
        // Runs after success, the early return, failure and cancellation alike, so the buttons
        // always become usable again.
        busy.value = false
    }
}

/**
 * Forwards each new settings value, with the held store and state, to
 * saveStepSettings.
 */
private class StepSettingsUpdater(
    private val store: DiarySettingsStore,
    private val settingsState: MutableState<DiarySettings>,
) : (DiarySettings) -> Unit {
    /**
     * Reading through the state lets composables that read settings recompose when a new value is
     * saved.
     */
    val settings: DiarySettings get() = settingsState.value

    /**
     * The updater is also the function type, so callers write settings(newSettings) to persist and
     * publish a change.
     */
    override fun invoke(newSettings: DiarySettings) {
        saveStepSettings(store, settingsState, newSettings)
    }
}

/**
 * Returned from the card's DisposableEffect; it removes the resume observer when the effect is
 * disposed.
 */
private class StepReminderObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
