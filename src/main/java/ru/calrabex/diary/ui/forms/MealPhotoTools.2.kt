package ru.calrabex.diary.ui.forms

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calrabex.diary.ai.AiAccess
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.ai.AiDraftSession
import ru.calrabex.diary.ai.AiMode
import ru.calrabex.diary.ai.AnalysisResponse
import ru.calrabex.diary.ai.DeviceConnection
import ru.calrabex.diary.ai.MealPhotoImportGate
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.media.PhotoStore

// Photo tools of the meal form: taking or picking a photo, importing it into the
// photo store and asking the AI for an approximate nutrition estimate.

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MealPhotoTools(
    draft: MealToolDraft,
    apply: (EntryPayload.Meal) -> Unit,
    photos: PhotoStore,
    client: AiClient,
    readConnection: suspend () -> DeviceConnection?,
    openSettings: () -> Unit,
    connectionRevision: Int = 0,
    readAccess: (suspend () -> AiAccess?)? = null,
    onAccessRejected: (Exception) -> Unit = {},
    prepareAccess: (suspend () -> AiAccess?)? = null,
    onCompleted: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val currentDraft = rememberUpdatedState(draft)
    val currentApply = rememberUpdatedState(apply)
    val currentRevision = rememberUpdatedState(connectionRevision)
    // An explicit readAccess takes precedence; the device connection is only used when none is given.
    val effectiveReadConnection = rememberUpdatedState(
        remember(readAccess, readConnection) {
            suspend {
                // A given readAccess that returns null yields null; it never falls back to the
                // device connection.
                readAccess?.invoke()
                    ?: if (readAccess != null) null
                    else readConnection()?.let { AiAccess(AiMode.SHARED, null, it) }
            }
        },
    )
    // Each record id gets a fresh session, so invalidating the previous record's requests cannot
    // affect this one.
    val session = remember(draft.recordId) { AiDraftSession() }
    val requestJob = remember { mutableStateOf<Job?>(null) }
    val pending = remember { mutableStateOf(false) }
    val requestSequence = remember { mutableLongStateOf(0L) }
    val importing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<AnalysisResponse?>(null) }
    val resultRevision = remember { mutableIntStateOf(-1) }
    val resultBinding = remember { mutableStateOf<ConnectionBinding?>(null) }
    val connection = remember { mutableStateOf<AiAccess?>(null) }
    val loadedRevision = remember { mutableIntStateOf(-1) }
    val foreground = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // The saver is rebuilt for each record id, so the gate is saved and restored under the record
    // that is current now.
    val importGateSaver = remember(draft.recordId) {
        listSaver(
            save = { gate: MealPhotoImportGate -> gate.snapshot(draft.recordId) },
            restore = { values ->
                MealPhotoImportGate.restore(values, draft.recordId)
            },
        )
    }
    val gate = rememberSaveable(draft.recordId, saver = importGateSaver) { MealPhotoImportGate() }
    val queuedPhoto = remember { mutableStateOf<PendingMealPhoto?>(null) }
    val autoPhotoId = remember { mutableStateOf<String?>(null) }
    // ids of photos this form imported. Only these are deleted when replaced or removed; other
    // photos in the draft are kept.
    val ownedIds = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    val cameraUri = rememberSaveable { mutableStateOf<String?>(null) }
    val attemptedHashes = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    // Editing the draft, changing its photo or toggling enabled drops any request in flight and
    // any shown result. The hint appears only if one of them existed.
    LaunchedEffect(draft.revision, draft.meal.photoId, draft.enabled) {
        if (pending.value || result.value != null) {
            "Данные изменились. Нажмите «Пересчитать», чтобы учесть правки.".also { message.value = it }
        }
        // Runs on every key change, so any of these edits drops the shown result.
        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
    }
    LaunchedEffect(connectionRevision) {
        // The pending automatic analysis is dropped only when a connection had already loaded. On
        // a first load it is kept and runs once access arrives.
        if (connection.value != null) autoPhotoId.value = null
        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
        connection.value = null
        // -1 matches no revision, so the analyze button and automatic analysis stay off until this
        // revision's load finishes.
        loadedRevision.intValue = -1
        try {
            val loaded = withContext(Dispatchers.IO) { effectiveReadConnection.value() }
            // A newer revision may have started loading meanwhile.
            if (currentRevision.value == connectionRevision) {
                connection.value = loaded
                loadedRevision.intValue = connectionRevision
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (error: Exception) {
            message.value = error.message
        }
    }
    DisposableEffect(session, lifecycle) {
        // Every lifecycle event recomputes foreground. Only RESUMED counts, and imports and
        // analysis wait for it.
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving the composition, or switching to another session or lifecycle, drops the
            // outstanding request.
            session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
        }
    }
    // foreground.value is a key, so going to the background cancels a running import. The finally
    // block then deletes a file that was imported but never applied.
    LaunchedEffect(queuedPhoto.value, foreground.value) {
        val photo = queuedPhoto.value ?: return@LaunchedEffect
        // The queued photo stays in the queue and is imported once the screen is resumed and the
        // draft is enabled.
        if (!foreground.value || !currentDraft.value.enabled) return@LaunchedEffect
        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
        importing.value = true
        message.value = null
        val recordId = currentDraft.value.recordId
        var imported: PhotoRef? = null
        var applied = false
        try {
            val ref = photos.import(photo.uri)
            imported = ref
            // Stops here if the effect was cancelled during the import, so a stale photo is never
            // applied to the draft.
            ensureActive()
            // These checks run again after the import because the record, the draft, the gate or
            // the lifecycle may have changed while it ran. If any check fails, applied stays false
            // and the imported file is deleted.
            if (
                foreground.value &&
                gate.accepts(photo.ticket) &&
                currentDraft.value.recordId == recordId &&
                currentDraft.value.enabled &&
                currentDraft.value.isCurrent()
            ) {
                // A new list is assigned each time, so the saveable state sees a new value.
                ownedIds.value = ArrayList(ownedIds.value + ref.id)
                // Read before apply, because apply replaces photoId.
                val replaced = currentDraft.value.meal.photoId
                currentApply.value(
                    currentDraft.value.meal.copy(
                        photoId = ref.id,
                        nutritionEstimate = currentDraft.value.meal.nutritionEstimate
                            ?.takeIf { it.source == NutritionSource.MANUAL },
                    ),
                )
                applied = true
                // A photo whose sha256 is already in attemptedHashes is not analysed again
                // automatically, so re-adding the same image needs a manual «Пересчитать».
                autoPhotoId.value = if (ref.sha256 in attemptedHashes.value) null else ref.id
                // The replaced photo is removed only when this form imported it.
                if (replaced != null && replaced in ownedIds.value) {
                    photos.find(replaced)?.let { photos.delete(it) }
                    ownedIds.value = ArrayList(ownedIds.value - replaced)
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (error: Exception) {
            // The error is shown only if the photo's ticket is still accepted and the screen is in
            // the foreground.
            if (foreground.value && gate.accepts(photo.ticket)) {
                message.value = error.message ?: "Не удалось добавить фото"
            }
        } finally {
            // NonCancellable lets the delete finish even when this block runs because the effect
            // was cancelled.
            withContext(NonCancellable) {
                // An imported photo that never reached the draft is dropped again.
                if (!applied) imported?.let { photos.delete(it) }
            }
            // The temporary capture is cleared whether or not the import succeeded.
            if (photo.captured) photos.clearCapture(photo.uri)
            // The queue is cleared only if it still holds this photo, so a photo queued later is
            // kept.
            if (queuedPhoto.value == photo) queuedPhoto.value = null
            cameraUri.value = null
            importing.value = false
        }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraUri.value?.let { captured ->
            val capturedUri = Uri.parse(captured)
            if (saved) {
                receivePhoto(gate, photos, queuedPhoto, capturedUri, true)
            } else {
                // A cancelled capture completes the pending ticket, so the gate no longer waits
                // for this photo.
                gate.completeExternal(gate.pendingTicket())
                photos.clearCapture(capturedUri)
                cameraUri.value = null
                message.value = "Съёмка отменена. Можно сохранить описание."
            }
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { selected ->
        if (selected != null) receivePhoto(gate, photos, queuedPhoto, selected, false)
        else gate.completeExternal(gate.pendingTicket())
    }
    LaunchedEffect(
        autoPhotoId.value,
        draft.revision,
        draft.enabled,
        connection.value,
        loadedRevision.intValue,
        foreground.value,
        importing.value,
    ) {
        val photoId = autoPhotoId.value ?: return@LaunchedEffect
        if (
            !foreground.value ||
            !draft.enabled ||
            importing.value ||
            connection.value == null ||
            loadedRevision.intValue != connectionRevision ||
            draft.meal.photoId != photoId
        ) return@LaunchedEffect
        // Gives the freshly imported photo a moment to settle before the automatic analysis.
        delay(1000L)
        // The draft captured when this effect started may be stale after the delay, so current
        // values are read again. A key change during the delay cancels this run.
        if (
            autoPhotoId.value == photoId &&
            currentDraft.value.meal.photoId == photoId
        ) {
            analyze(
                scope,
                currentDraft,
                currentRevision,
                connection,
                foreground,
                importing,
                loadedRevision,
                autoPhotoId,
                session,
                requestSequence,
                requestJob,
                pending,
                result,
                resultBinding,
                message,
                prepareAccess,
                photos,
                readAccess,
                client,
                onCompleted,
                onAccessRejected,
                attemptedHashes,
                effectiveReadConnection,
                currentApply,
                resultRevision,
                true,
            )
        }
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Новое фото отправляется на сервер Северок и в ИИ Beget после добавления. " +
                "Порция и КБЖУ приблизительные — проверьте их перед сохранением.",
            Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        draft.meal.photoId?.let { photoId ->
            PhotoPreview(photoId, photos, pending.value && foreground.value)
        }
        draft.onAiContextChange?.let { update ->
            MealAiContextField(draft.aiContextValue, update)
        }
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // importing is set when the camera launches, so both buttons stay off while the camera
            // is open.
            val baseEnabled = draft.enabled && foreground.value && !importing.value
            TextButton(
                onClick = {
                    session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
                    importing.value = true
                    camera.launch(Uri.EMPTY)
                },
                Modifier.heightIn(min = 48.dp),
                enabled = baseEnabled,
            ) { Text("Снять фото") }
            TextButton(
                onClick = {
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                Modifier.heightIn(min = 48.dp),
                enabled = baseEnabled,
            ) { Text("Выбрать фото") }
        }
        if (draft.meal.photoId != null) {
            TextButton(
                onClick = {
                    val removed = currentDraft.value.meal.photoId
                    if (removed != null && currentDraft.value.isCurrent()) {
                        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
                        autoPhotoId.value = null
                        currentApply.value(currentDraft.value.meal.copy(photoId = null))
                        if (removed in ownedIds.value) {
                            scope.launch {
                                photos.find(removed)?.let { photos.delete(it) }
                                ownedIds.value = ArrayList(ownedIds.value - removed)
                            }
                        }
                    }
                },
                Modifier.heightIn(min = 48.dp),
                enabled = draft.enabled && !importing.value,
            ) { Text("Убрать фото") }
        }
        if (connection.value == null) {
            OutlinedButton(
                openSettings,
                Modifier.heightIn(min = 48.dp),
                enabled = draft.enabled,
            ) { Text("Настроить ИИ") }
        } else if (draft.meal.photoId != null) {
            Button(
                onClick = {
                    analyze(
                        scope,
                        currentDraft,
                        currentRevision,
                        connection,
                        foreground,
                        importing,
                        loadedRevision,
                        autoPhotoId,
                        session,
                        requestSequence,
                        requestJob,
                        pending,
                        result,
                        resultBinding,
                        message,
                        prepareAccess,
                        photos,
                        readAccess,
                        client,
                        onCompleted,
                        onAccessRejected,
                        attemptedHashes,
                        effectiveReadConnection,
                        currentApply,
                        resultRevision,
                    )
                },
                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("meal.analyze"),
                enabled = draft.enabled &&
                    foreground.value &&
                    !pending.value &&
                    !importing.value &&
                    loadedRevision.intValue == connectionRevision,
            ) { Text(if (pending.value) "Распознаём…" else "Пересчитать") }
        }
        if (pending.value) {
            TextButton(
                {
                    session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
                    "Запрос отменён".also { message.value = it }
                },
                Modifier.heightIn(min = 48.dp),
            ) { Text("Отмена") }
        }
        if (importing.value) {
            Text(
                "Добавляем фотографию…",
                Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        message.value?.let { text ->
            Text(
                text,
                Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        result.value?.let { analysis ->
            val binding = resultBinding.value
            val revision = resultRevision.intValue
            // A missing amount is passed as an empty string, and the estimate is recomputed from
            // the current amount on every recomposition.
            val currentAmount = draft.meal.amount.orEmpty()
            val properties = analysis.estimate(currentAmount)
            Text("Ваши КБЖУ сохранены в форме", style = MaterialTheme.typography.titleSmall)
            Text(
                "ИИ предложил другую приблизительную оценку. " +
                    "Замените значения, только если хотите использовать её.",
            )
            if (properties != null) {
                properties.estimatedPortionText?.let { portion ->
                    Text("Предположенная порция: $portion")
                }
                Text("Оценка ИИ: ${nutritionSummary(properties)}")
            }
            Button(
                {
                    // Applies only the result that is still shown for the same connection.
                    if (
                        properties != null &&
                        currentDraft.value.isCurrent() &&
                        result.value == analysis &&
                        resultBinding.value == binding &&
                        resultRevision.intValue == revision
                    ) {
                        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
                        currentApply.value(currentDraft.value.meal.copy(nutritionEstimate = properties))
                    }
                },
                enabled = draft.enabled && foreground.value && properties != null,
            ) { Text("Применить") }
        }
        // Only an AI estimate is shown here; manual values stay in the fields below.
        draft.meal.nutritionEstimate?.takeIf { it.source == NutritionSource.AI }?.let { estimate ->
            Text("Приблизительная оценка ИИ", style = MaterialTheme.typography.titleSmall)
            estimate.estimatedPortionText?.let { portion ->
                Text("Предположенная порция: $portion")
            }
            Text(
                "КБЖУ можно исправить в полях ниже. " +
                    "Правка описания, порции или уточнения для ИИ удалит оценку.",
            )
            TextButton(
                onClick = {
                    if (currentDraft.value.isCurrent()) {
                        session.invalidate(
                            requestSequence,
                            requestJob,
                            pending,
                            result,
                            resultBinding,
                        )
                        currentApply.value(
                            currentDraft.value.meal.copy(nutritionEstimate = null),
                        )
                    }
                },
                enabled = draft.enabled,
            ) { Text("Сбросить оценку") }
        }
    }
}
