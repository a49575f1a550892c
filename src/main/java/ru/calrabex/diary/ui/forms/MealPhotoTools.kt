/*
 * Builds the photo part of a meal form: a preview of the draft's photo, buttons that take or pick
 * a photo, an import step into the PhotoStore, and an AI request that estimates nutrition for that
 * photo. A photo result arrives through an activity-result launcher. It completes a ticket from
 * MealPhotoImportGate, waits in a queue until the screen is resumed, and is then imported and
 * written into the draft through the apply callback. A fresh import can start an automatic
 * analysis after one second, and a 90-second watchdog stops a request that hangs. Every running
 * request owns one value of a shared sequence counter. AiDraftSession.invalidate moves that
 * counter on, and after each suspension the request checks draftCurrent, requestCurrent or
 * bindingCurrent before it writes any state.
 */
package ru.calrabex.diary.ui.forms

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calrabex.diary.ai.AiAccess
import ru.calrabex.diary.ai.AiAccessRequiredException
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.ai.AiDeviceUnauthorizedException
import ru.calrabex.diary.ai.AiDraftSession
import ru.calrabex.diary.ai.AiMode
import ru.calrabex.diary.ai.AnalysisPhoto
import ru.calrabex.diary.ai.AnalysisRequest
import ru.calrabex.diary.ai.AnalysisResponse
import ru.calrabex.diary.ai.DeviceConnection
import ru.calrabex.diary.ai.MealPhotoImportGate
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.hasNumbers
import ru.calrabex.diary.media.PhotoStore

/** Режим миниатюры: фото заполняет весь контейнер и обрезается ([ContentScale.Crop]). */
val LocalMealThumbnail = staticCompositionLocalOf { false }

/**
 * Walks down the chain of ContextWrapper base contexts until it reaches an Activity. It returns
 * null when the chain ends in a context that is neither an Activity nor a wrapper.
 */
internal fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Отображает фото блюда [id] из [photos]. Если [recognizing], поверх фото показывается
 * анимация распознавания.
 */
@Composable
fun PhotoPreview(id: String, photos: PhotoStore, recognizing: Boolean = false) {
    // Keyed on id, so a new photo id starts from an empty bitmap and a cleared error flag. The
    // previous image is therefore never shown under the new id.
    var bitmap by remember(id) { mutableStateOf<Bitmap?>(null) }
    var unavailable by remember(id) { mutableStateOf(false) }

    // The load runs on the IO dispatcher, and the effect is cancelled and restarted whenever id
    // changes. Both a null result and a thrown exception mark the photo as unavailable.
    LaunchedEffect(id) {
        try {
            bitmap = withContext(Dispatchers.IO) { PhotoBitmapLoader(photos, id).load() }
            unavailable = bitmap == null
        } catch (e: Exception) {
            unavailable = true
        }
    }
    // Recycle the decoded bitmap when this photo is replaced or the composable leaves composition.
    DisposableEffect(bitmap) {
        // The recycler holds the bitmap this effect was keyed on, not the one that replaced it.
        BitmapRecycler(bitmap)
    }

    // Defaults to false, so the preview uses the full-width layout unless a caller provides the
    // thumbnail flag.
    val thumbnail = LocalMealThumbnail.current
    // In thumbnail mode the frame fills its parent. Otherwise it takes the full width at a fixed
    // height of 240 dp.
    val frameModifier = if (thumbnail) {
        Modifier.fillMaxSize()
    } else {
        Modifier.fillMaxWidth().height(240.dp)
    }
    Box(
        modifier = frameModifier
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Nothing is drawn until decoding finishes. The image is cropped to fill a thumbnail and
        // fitted whole into the larger frame.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Фотография еды",
                modifier = Modifier.fillMaxSize(),
                contentScale = if (thumbnail) ContentScale.Crop else ContentScale.Fit,
            )
        }
        // Shown over the empty frame when decoding failed or produced no bitmap.
        if (unavailable) {
            Text("Не удалось открыть фотографию", Modifier.padding(16.dp))
        }
        // For example, a 4000×3000 bitmap gives an aspect ratio of 1.333 to the overlay.
        if (recognizing) {
            // Передаём соотношение сторон фото (null, пока фото не загружено).
            MealRecognitionOverlay(
                photoAspectRatio = bitmap?.let { it.width.toFloat() / it.height.toFloat() },
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}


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
    // Jobs launched in this scope are cancelled when MealPhotoTools leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Coroutines and callbacks read these holders so they always see the latest draft and apply
    // callback, not the values captured when they started.
    val currentDraft = rememberUpdatedState(draft)
    val currentApply = rememberUpdatedState(apply)
    // Lets a loading coroutine compare its own revision with the one that is current now.
    val currentRevision = rememberUpdatedState(connectionRevision)
    // An explicit readAccess takes precedence; the device connection is only used when none is given.
    val effectiveReadConnection = rememberUpdatedState(
        remember(readAccess, readConnection) {
            // When readAccess is given, its result is used even if it is null. readConnection is
            // only consulted when readAccess itself is null, and its connection is wrapped as
            // SHARED access.
            suspend {
                readAccess?.invoke()
                    ?: if (readAccess != null) null
                    else readConnection()?.let { AiAccess(AiMode.SHARED, null, it) }
            }
        },
    )
    // Keyed on recordId, so switching to another record gets a session with no tickets from the
    // old one.
    val session = remember(draft.recordId) { AiDraftSession() }
    // Holds the running analysis job so invalidate can cancel it.
    val requestJob = remember { mutableStateOf<Job?>(null) }
    val pending = remember { mutableStateOf(false) }
    // A monotonically increasing request number. Each invalidate raises it, and a job that started
    // with an older value treats itself as superseded.
    val requestSequence = remember { mutableLongStateOf(0L) }
    val importing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<AnalysisResponse?>(null) }
    // The draft revision a shown result belongs to. The value -1 means no result has been shown.
    val resultRevision = remember { mutableIntStateOf(-1) }
    val resultBinding = remember { mutableStateOf<ConnectionBinding?>(null) }
    val connection = remember { mutableStateOf<AiAccess?>(null) }
    // The connection revision whose access has finished loading. The value -1 means the current
    // revision is still loading. The analyze button and bindingCurrent both compare it with
    // connectionRevision.
    val loadedRevision = remember { mutableIntStateOf(-1) }
    // True only while the lifecycle is at least RESUMED. The observer registered below keeps it up
    // to date.
    val foreground = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // The saver is rebuilt for each recordId, so a snapshot is saved and restored only for the
    // same record.
    val importGateSaver = remember(draft.recordId) {
        listSaver(
            save = { gate: MealPhotoImportGate -> gate.snapshot(draft.recordId) },
            restore = { values ->
                MealPhotoImportGate.restore(values, draft.recordId)
            },
        )
    }
    // Saved state keeps the gate's pending ticket across activity recreation. A camera or gallery
    // result that returns after recreation can still be matched to that ticket.
    val gate = rememberSaveable(draft.recordId, saver = importGateSaver) { MealPhotoImportGate() }
    // Not saveable: a queued photo is lost if the state is recreated.
    val queuedPhoto = remember { mutableStateOf<PendingMealPhoto?>(null) }
    val autoPhotoId = remember { mutableStateOf<String?>(null) }
    // Ids of photos this form imported. Only these ids are ever deleted from the store when a
    // photo is replaced or removed. A fresh list is assigned on every change so the state notices
    // it.
    val ownedIds = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    // Stored as a string so the capture target survives recreation while the camera app is open.
    val cameraUri = rememberSaveable { mutableStateOf<String?>(null) }
    // SHA-256 values of photos that have already gone through an analysis attempt. An automatic
    // run skips these, so the same image is not sent twice without the user asking.
    val attemptedHashes = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    // The message appears only if a request was running or a result was shown. The invalidate
    // after it always drops that request or result, because it no longer matches the edited draft.
    LaunchedEffect(draft.revision, draft.meal.photoId, draft.enabled) {
        if (pending.value || result.value != null) {
            message.value = "Данные изменились. Нажмите «Пересчитать», чтобы учесть правки."
        }
        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
    }
    // Clearing autoPhotoId only when a connection had already loaded keeps the automatic analysis
    // queued on the first load. A photo imported before access arrived is still analyzed once
    // access loads.
    LaunchedEffect(connectionRevision) {
        if (connection.value != null) autoPhotoId.value = null
        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
        connection.value = null
        loadedRevision.intValue = -1
        try {
            // Reads access on the IO dispatcher through the latest lambda, so a changed readAccess
            // is used.
            val loaded = withContext(Dispatchers.IO) { effectiveReadConnection.value() }
            // A newer revision may have started loading meanwhile.
            if (currentRevision.value == connectionRevision) {
                connection.value = loaded
                // For example, loading starts for revision 3 while the current revision has become
                // 4. Then 4 ≠ 3, and the loaded access is dropped.
                loadedRevision.intValue = connectionRevision
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown, so a replaced or disposed load is not reported as an error
            // message.
            throw exception
        } catch (error: Exception) {
            message.value = error.message
        }
    }
    // Keyed on session and lifecycle, so a new record or owner registers a fresh observer. That
    // observer and the state it touches are passed to MealPhotoToolsDisposable, which builds this
    // effect's dispose result.
    DisposableEffect(session, lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        MealPhotoToolsDisposable(lifecycle, observer, gate, context, foreground, autoPhotoId, session, requestSequence, requestJob, pending, result, resultBinding, ownedIds, photos, cameraUri)
    }
    // A photo that returns while the screen is paused waits in the queue. The effect re-runs on
    // the next change of foreground and imports it once the screen is resumed.
    LaunchedEffect(queuedPhoto.value, foreground.value) {
        val photo = queuedPhoto.value ?: return@LaunchedEffect
        if (!foreground.value || !currentDraft.value.enabled) return@LaunchedEffect
        // Any running analysis belongs to the previous photo, so it is dropped before the import
        // starts.
        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
        importing.value = true
        message.value = null
        val recordId = currentDraft.value.recordId
        var imported: PhotoRef? = null
        var applied = false
        try {
            // The reference is kept in imported before ensureActive. A cancellation right after
            // the import still lets the finally block delete that file.
            val ref = photos.import(photo.uri)
            imported = ref
            ensureActive()
            // The gate rejects tickets made stale by a newer pick or by removing the photo. The
            // record and draft checks stop a slow import from landing in another entry.
            if (
                foreground.value &&
                gate.accepts(photo.ticket) &&
                currentDraft.value.recordId == recordId &&
                currentDraft.value.enabled &&
                currentDraft.value.isCurrent()
            ) {
                ownedIds.value = ArrayList(ownedIds.value + ref.id)
                // Read before apply, because the apply call replaces the draft's photo id.
                val replaced = currentDraft.value.meal.photoId
                // An AI estimate belonged to the old photo and is dropped. A manually entered
                // estimate is kept.
                currentApply.value(
                    currentDraft.value.meal.copy(
                        photoId = ref.id,
                        nutritionEstimate = currentDraft.value.meal.nutritionEstimate
                            ?.takeIf { it.source == NutritionSource.MANUAL },
                    ),
                )
                applied = true
                // For example, re-picking an image whose hash is already in attemptedHashes
                // imports it without starting another automatic analysis.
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
            // The error is shown only while the screen is resumed and the ticket is still the one
            // the gate expects.
            if (foreground.value && gate.accepts(photo.ticket)) {
                message.value = error.message ?: "Не удалось добавить фото"
            }
        } finally {
            // NonCancellable lets the cleanup finish even when the effect was cancelled
            // mid-import.
            withContext(NonCancellable) {
                // An imported photo that never reached the draft is dropped again.
                deleteImportedIfUnpublished(applied, imported, photos)
            }
            // A camera capture file is cleared whether the import succeeded or failed.
            if (photo.captured) photos.clearCapture(photo.uri)
            // The queue is emptied only if no newer photo replaced this one during the import.
            if (queuedPhoto.value == photo) queuedPhoto.value = null
            cameraUri.value = null
            importing.value = false
        }
    }
    // The target is read from saved state. If it was lost, the result is ignored.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraUri.value?.let { captured ->
            val capturedUri = Uri.parse(captured)
            if (saved) {
                receivePhoto(gate, photos, queuedPhoto, capturedUri, true)
            } else {
                // A cancelled shot still completes the pending ticket, so the gate does not keep
                // waiting for it.
                gate.completeExternal(gate.pendingTicket())
                photos.clearCapture(capturedUri)
                cameraUri.value = null
                message.value = "Съёмка отменена. Можно сохранить описание."
            }
        }
    }
    // A null selection means the picker was closed without a choice, so only the ticket is
    // completed.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { selected ->
        if (selected != null) receivePhoto(gate, photos, queuedPhoto, selected, false)
        else gate.completeExternal(gate.pendingTicket())
    }
    // Re-runs on any change that could make an automatic analysis possible or stale. A key change
    // during the delay cancels the wait.
    LaunchedEffect(
        autoPhotoId.value,
        draft.revision,
        draft.enabled,
        connection.value,
        loadedRevision.intValue,
        foreground.value,
        importing.value,
    ) {
        // Analysis waits until the screen is resumed, the form is enabled, no import is running,
        // access for the current revision has loaded and the draft still shows this photo.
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
        // Rechecked after the delay through the latest draft, because the photo may have been
        // replaced or removed in the meantime.
        if (
            autoPhotoId.value == photoId &&
            currentDraft.value.meal.photoId == photoId
        ) {
            // The last argument marks the run as automatic, so analyze skips photos whose hash was
            // already attempted.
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
    // Each new request raises requestSequence and restarts the 90-second wait. Clearing pending
    // ends the wait without action.
    LaunchedEffect(pending.value, draft.enabled, autoPhotoId.value, requestSequence.longValue) {
        if (!pending.value) return@LaunchedEffect
        delay(90_000)
        // After the wait it acts only if the same request is still running for a current draft.
        // Otherwise a newer attempt owns the state.
        if (
            pending.value &&
            draftCurrent(
                currentDraft.value,
                autoPhotoId.value ?: currentDraft.value.meal.photoId,
                requestSequence.longValue,
                foreground,
                currentDraft,
                requestSequence
            )
        ) {
            // The job is cancelled and the state is cleared, so a late response can no longer be
            // applied.
            pending.value = false
            requestJob.value?.cancel()
            requestJob.value = null
            result.value = null
            message.value = "Анализ не завершён. Текст можно сохранить; фото останется только на устройстве."
        }
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Tells the user that a new photo is sent for remote analysis and that the estimates are
        // approximate.
        Text(
            "Новое фото отправляется на сервер Северок и в ИИ Beget после добавления. " +
                "Порция и КБЖУ приблизительные — проверьте их перед сохранением.",
            Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The recognition overlay shows only while a request is pending and the screen is resumed.
        draft.meal.photoId?.let { photoId ->
            PhotoPreview(photoId, photos, pending.value && foreground.value)
        }
        // The context field exists only when the draft supplies a callback for changes to it.
        draft.onAiContextChange?.let { update ->
            MealAiContextField(draft.aiContextValue, update)
        }
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both buttons stay off while a photo is being imported.
            PhotoSourceButtons(session, gate, photos, cameraUri, camera, draft, pick, requestSequence, requestJob, pending, result, resultBinding, autoPhotoId, message, foreground, importing)
        }
        // Removing is blocked during an import so the importer cannot publish into a draft whose
        // photo was just removed.
        if (draft.meal.photoId != null) {
            TextButton(
                onClick = {
                    applyMealUpdate(gate, scope, currentDraft, autoPhotoId, session, requestSequence, requestJob, pending, result, resultBinding, currentApply, ownedIds, photos)
                },
                Modifier.heightIn(min = 48.dp),
                enabled = draft.enabled && !importing.value,
            ) { Text("Убрать фото") }
        }
        // Without loaded access the user is sent to settings. With access, analysis is offered
        // only once a photo exists.
        if (connection.value == null) {
            OutlinedButton(
                openSettings,
                Modifier.heightIn(min = 48.dp),
                enabled = draft.enabled,
            ) { Text("Настроить ИИ") }
        } else if (draft.meal.photoId != null) {
            // The manual button ignores attemptedHashes, so it can resend a photo that was already
            // analyzed. It stays disabled until access for the current connection revision has
            // loaded.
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
                        false,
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
                    // invalidate cancels the job and advances the sequence, so any response still
                    // in flight fails its checks.
                    session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
                    message.value = "Запрос отменён"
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
        // A polite live region announces new messages to accessibility services without
        // interrupting them.
        message.value?.let { text ->
            Text(
                text,
                Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A result is stored only when the draft already had manual nutrition. The AI numbers are
        // offered here instead of overwriting the manual ones.
        result.value?.let { analysis ->
            val binding = resultBinding.value
            // Captured at composition. The click compares them with the live state to confirm the
            // card still shows the same result.
            val revision = resultRevision.intValue
            val currentAmount = draft.meal.amount.orEmpty()
            // Re-estimated on each recomposition against the current amount text, so editing the
            // portion changes the offered numbers.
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
                        binding != null &&
                        currentDraft.value.isCurrent() &&
                        result.value == analysis &&
                        resultBinding.value == binding &&
                        resultRevision.intValue == revision
                    ) {
                        // Hands off to a coroutine, so the checks that need suspension happen off
                        // the click handler.
                        startApplyEstimate(scope, binding, analysis, revision, properties, currentDraft, message, requestJob, pending, currentRevision, effectiveReadConnection, loadedRevision, foreground, result, currentApply, session, requestSequence, resultBinding, connection)
                    }
                },
                enabled = draft.enabled && foreground.value && properties != null,
            ) { Text("Применить") }
        }
        // Shown only for an estimate whose source is AI. Manual estimates get no such block.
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
                        // The running request is invalidated first, so it cannot write an estimate
                        // back after the reset.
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


/**
 * A picked or captured photo completes the pending ticket and waits in [queued] for import. A
 * result the gate no longer expects is dropped, and so is its capture file.
 */
private fun receivePhoto(
    gate: MealPhotoImportGate,
    photos: PhotoStore,
    queued: MutableState<PendingMealPhoto?>,
    uri: Uri,
    captured: Boolean,
) {
    // The ticket is null when no pick is expected, for example after the photo was removed.
    // completeExternal returns false for a ticket the gate no longer accepts.
    val ticket = gate.pendingTicket()
    if (ticket != null && gate.completeExternal(ticket)) {
        queued.value = PendingMealPhoto(uri, captured, ticket)
    } else if (captured) {
        photos.clearCapture(uri)
    }
}

/**
 * Starts one analysis for the draft's current photo. It binds the request to the connection
 * revision and access loaded now, invalidates any earlier request and claims the new sequence
 * number. It then launches a job that prepares access, loads the photo as JPEG, sends it, and
 * accepts the response only if the draft, sequence, binding and re-read access have not changed.
 * Automatic runs skip photos whose hash was already attempted. Manual nutrition is never
 * overwritten: the AI numbers are offered as a separate result instead.
 */
private fun analyze(
  scope: CoroutineScope,
  draftState: State<MealToolDraft>,
  revisionState: State<Int>,
  connectionState: MutableState<AiAccess?>,
  foregroundState: MutableState<Boolean>,
  guardState: MutableState<Boolean>,
  loadedRevisionState: MutableIntState,
  autoPhotoIdState: MutableState<String?>,
  session: AiDraftSession,
  requestSequenceState: MutableLongState,
  jobState: MutableState<Job?>,
  pendingState: MutableState<Boolean>,
  resultState: MutableState<AnalysisResponse?>,
  resultBindingState: MutableState<ConnectionBinding?>,
  messageState: MutableState<String?>,
  prepareAccess: (suspend () -> AiAccess?)?,
  store: PhotoStore,
  readAccess: (suspend () -> AiAccess?)?,
  client: AiClient,
  onCompleted: () -> Unit,
  onAccessRejected: (Exception) -> Unit,
  attemptedHashesState: MutableState<ArrayList<String>>,
  currentReadConnection: State<suspend () -> AiAccess?>,
  applyCurrentState: State<(EntryPayload.Meal) -> Unit>,
  resultRevisionState: MutableIntState,
  automatic: Boolean,
) {
  val draft = currentDraft(draftState)
  // Returns silently when there is no photo or no loaded access.
  val photoId = draft.meal.photoId ?: return
  val boundConnection = connectionOf(connectionState) ?: return
  run {
    // A var, because it is rebuilt once prepareAccess has produced the access this request will
    // really use.
    var binding = ConnectionBinding(currentRevision(revisionState), boundConnection)
    if (
      !isForeground(foregroundState) ||
        !draft.enabled ||
        !draft.isCurrent() ||
        isGuarded(guardState) ||
        !bindingCurrent(
          revisionState,
          loadedRevisionState,
          connectionState,
          binding,
        )
    ) {
      return@run
    }
    // Clears the automatic trigger so the auto-analysis effect does not start this photo a second
    // time.
    setAutoPhotoId(autoPhotoIdState, null)
    // invalidate raises the sequence before it is read. The job therefore owns the new value, and
    // any older job sees its own value fall behind.
    session.invalidate(
      requestSequenceState,
      jobState,
      pendingState,
      resultState,
      resultBindingState,
    )
    setPending(pendingState, true)
    setMessage(messageState, null)
    val startedSequence = requestSequenceValue(requestSequenceState)
    val startedJob =
      scope.launch {
        try {
          // prepareAccess can supply fresher access. Without it, or when it yields null, the bound
          // connection is used.
          val readyConnection = prepareAccess?.invoke() ?: binding.connection
          ensureActive()
          if (
            !draftCurrent(
              draft,
              photoId,
              startedSequence,
              foregroundState,
              draftState,
              requestSequenceState,
            )
          ) {
            return@launch
          }
          // Publishing the prepared access with its revision as loaded keeps bindingCurrent true
          // for the rebuilt binding.
          setConnection(connectionState, readyConnection)
          binding = ConnectionBinding(currentRevision(revisionState), readyConnection)
          setLoadedRevision(loadedRevisionState, binding.revision)

          // error throws with that message, and the catch below shows it if the request is still
          // current.
          val photo = store.find(photoId) ?: error("Фотография недоступна")
          if (
            !requestCurrent(
              binding,
              draft,
              photoId,
              startedSequence,
              foregroundState,
              draftState,
              requestSequenceState,
              revisionState,
              loadedRevisionState,
              connectionState,
            )
          ) {
            return@launch
          }
          // For example, an automatic run for a hash already in attemptedHashes stops here. A
          // manual run with the same hash continues.
          val shouldAnalyze =
            !automatic || photo.sha256 !in attemptedHashes(attemptedHashesState)
          if (!shouldAnalyze) {
            return@launch
          }
          // The hash is recorded before the network call, so a failed attempt also keeps later
          // automatic runs from retrying that image.
          setAttemptedHashes(attemptedHashesState, ArrayList(attemptedHashes(attemptedHashesState) + photo.sha256))

          val activeBinding = binding
          // The ticket is accepted at the end only if the session was not cancelled in between.
          val ticket = session.begin(photo.sha256)
          val image = withContext(Dispatchers.IO) { store.loadAnalysisJpeg(photo) }
          // A fresh random id is made for every attempt.
          val analysisRequestId = UUID.randomUUID().toString()
          // NO_WRAP produces a single-line Base64 string with no line breaks.
          val photoBase64 = Base64.encodeToString(image.bytes, Base64.NO_WRAP)
          val analysisPhoto =
            AnalysisPhoto(
              mimeType = "image/jpeg",
              base64 = photoBase64,
              sha256 = image.sha256,
            )
          // A missing amount or context is sent as an empty string, and surrounding whitespace is
          // trimmed.
          val request =
            AnalysisRequest(
              requestId = analysisRequestId,
              photo = analysisPhoto,
              portionText = draft.meal.amount.orEmpty().trim(),
              modelId = activeBinding.connection.modelId,
              contextText = draft.meal.aiContext.orEmpty().trim(),
            )
          // Access is re-read just before sending. If it no longer equals the bound access, the
          // request is abandoned.
          val connectedAccess = withContext(Dispatchers.IO) { loadAiAccess(currentReadConnection) }
          ensureActive()
          val stillCurrent =
            requestCurrent(
              binding,
              draft,
              photoId,
              startedSequence,
              foregroundState,
              draftState,
              requestSequenceState,
              revisionState,
              loadedRevisionState,
              connectionState,
            ) && connectedAccess == activeBinding.connection
          if (!stillCurrent) {
            return@launch
          }
          // Без readAccess запрос идёт через общее подключение устройства.
          val response =
            if (readAccess == null) {
              client.analyze(activeBinding.connection.shared!!, request)
            } else {
              client.analyze(activeBinding.connection, request)
            }
          // Re-read again after the response, so an answer obtained through access that has since
          // changed is discarded.
          val responseAccess = withContext(Dispatchers.IO) { stillConnectedAccess(currentReadConnection) }
          ensureActive()
          val stillUnchanged =
            requestCurrent(
              binding,
              draft,
              photoId,
              startedSequence,
              foregroundState,
              draftState,
              requestSequenceState,
              revisionState,
              loadedRevisionState,
              connectionState,
            ) && responseAccess == activeBinding.connection
          // Both the state checks and the session ticket must still hold before anything is
          // written.
          if (stillUnchanged && session.accept(ticket)) {
            val suggestedAmount = currentDraft(draftState).meal.amount
            // Estimated against the latest amount text. An estimate without numbers counts as
            // none.
            val estimate = response.estimate(suggestedAmount.orEmpty())?.takeIf { it.hasNumbers() }
            val manualPresent = currentDraft(draftState).hasManualNutrition
            // Pending and any older offered result are cleared before the draft is updated.
            setPending(pendingState, false)
            setResult(resultState, null)
            setResultBinding(resultBindingState, null)
            val latestMeal = currentDraft(draftState).meal
            val updatedMeal =
              latestMeal.copy(
                description = latestMeal.description?.takeIf { it.isNotBlank() } ?: response.description,
                nutritionEstimate = if (manualPresent) currentDraft(draftState).meal.nutritionEstimate else estimate,
              )
            // apply is called only when the meal actually differs.
            if (updatedMeal != currentDraft(draftState).meal) {
              applyCurrent(applyCurrentState)(updatedMeal)
            }
            // Only here, with manual numbers present and a usable AI estimate, does the result
            // card appear. It is tagged with the revision the request started from.
            if (manualPresent && estimate != null) {
              setResultRevision(resultRevisionState, draft.revision)
              setResultBinding(resultBindingState, activeBinding)
              setResult(resultState, response)
            }
            setMessage(
              messageState,
              if (estimate == null) {
                "КБЖУ пока неизвестно. Его можно ввести вручную в форме."
              } else {
                null
              },
            )
            // Called only for an accepted response, not for errors or superseded requests.
            onCompleted()
          }
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          // Access errors are reported to the caller whether or not the request is still current.
          if (error is AiAccessRequiredException || error is AiDeviceUnauthorizedException) {
            onAccessRejected(error)
          }
          val currentError =
            requestCurrent(
              binding,
              draft,
              photoId,
              startedSequence,
              foregroundState,
              draftState,
              requestSequenceState,
              revisionState,
              loadedRevisionState,
              connectionState,
            )
          if (currentError) {
            setMessage(
              messageState,
              error.message
                ?: "Не удалось получить оценку. Можно сохранить запись вручную.",
            )
          }
        } finally {
          // For example, this job started with 5 and the user retried, so the sequence is now 6.
          // This job then leaves the pending flag of job 6 alone.
          if (requestSequenceValue(requestSequenceState) == startedSequence) {
            setPending(pendingState, false)
          }
        }
      }
    // Stored so the next invalidate can cancel this job.
    setJob(jobState, startedJob)
  }
}

/**
 * A binding still holds while its revision is the current one, that revision has loaded, and the
 * loaded connection is the one it was made with.
 */
internal fun bindingCurrent(
    revision: State<Int>,
    loadedRevision: MutableIntState,
    connection: MutableState<AiAccess?>,
    binding: ConnectionBinding,
): Boolean = binding.revision == revision.value && loadedRevision.intValue == binding.revision &&
    connection.value == binding.connection

// The state reads and writes analyze is written with.
private fun currentDraft(state: State<MealToolDraft>) = state.value
private fun connectionOf(state: MutableState<AiAccess?>) = state.value
private fun currentRevision(state: State<Int>) = state.value
private fun isForeground(state: MutableState<Boolean>) = state.value
private fun isGuarded(state: MutableState<Boolean>) = state.value
private fun requestSequenceValue(state: MutableLongState) = state.longValue
private fun attemptedHashes(state: MutableState<ArrayList<String>>) = state.value
private fun applyCurrent(state: State<(EntryPayload.Meal) -> Unit>) = state.value
private fun setAutoPhotoId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setConnection(state: MutableState<AiAccess?>, value: AiAccess) { state.value = value }
private fun setLoadedRevision(state: MutableIntState, value: Int) { state.intValue = value }
private fun setResultRevision(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAttemptedHashes(state: MutableState<ArrayList<String>>, value: ArrayList<String>) { state.value = value }
private fun setResult(state: MutableState<AnalysisResponse?>, value: AnalysisResponse?) { state.value = value }
private fun setResultBinding(state: MutableState<ConnectionBinding?>, value: ConnectionBinding?) { state.value = value }
private fun setJob(state: MutableState<Job?>, value: Job) { state.value = value }


// True while the draft, its photo and the latest request id still match the ones
// the analysis was started for.
private fun draftCurrent(

    draft: MealToolDraft,

    photoId: String?,

    requestId: Long,

    enabledRef: MutableState<Boolean>,

    currentDraftRef: State<MealToolDraft>,

    latestRequestRef: MutableLongState
): Boolean =

    enabledRef.value &&

        currentDraftRef.value.recordId == draft.recordId &&

        currentDraftRef.value.revision == draft.revision &&

        currentDraftRef.value.meal.photoId == photoId &&

        currentDraftRef.value.meal.aiContext == draft.meal.aiContext &&

        currentDraftRef.value.meal.amount == draft.meal.amount &&

        currentDraftRef.value.enabled &&

        currentDraftRef.value.isCurrent() &&

        latestRequestRef.longValue == requestId

/**
 * A request is current only when both its draft snapshot and its connection binding still hold.
 */
private fun requestCurrent(

    requestBinding: ConnectionBinding,

    draft: MealToolDraft,

    photoId: String?,

    requestId: Long,

    enabledRef: MutableState<Boolean>,

    currentDraftRef: State<MealToolDraft>,

    latestRequestRef: MutableLongState,

    latestVersionRef: State<Int>,

    latestRevisionRef: MutableIntState,

    latestBindingRef: MutableState<AiAccess?>

): Boolean =

    draftCurrent(draft, photoId, requestId, enabledRef, currentDraftRef, latestRequestRef) &&

        bindingCurrent(latestVersionRef, latestRevisionRef, latestBindingRef, requestBinding)

/**
 * Both launchers share one order of steps: invalidate the running analysis, clear the automatic
 * trigger, open a gate ticket, then launch. The ticket must exist before the launch so that
 * receivePhoto can complete it when the result arrives.
 */
@Composable
private fun FlowRowScope.PhotoSourceButtons(
    session: AiDraftSession,

    photoImportGate: MealPhotoImportGate,

    photoStore: PhotoStore,

    captureUri: MutableState<String?>,

    capture: ManagedActivityResultLauncher<Uri, Boolean>,

    draft: MealToolDraft,

    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    latestRequestId: MutableLongState,
    job: MutableState<Job?>,

    analyzing: MutableState<Boolean>,
    analysisResult: MutableState<AnalysisResponse?>,

    latestAnalysisBinding: MutableState<ConnectionBinding?>,

    pendingCaptureId: MutableState<String?>,

    error: MutableState<String?>,

    foregroundRef: MutableState<Boolean>,

    importingRef: MutableState<Boolean>

) {

    OutlinedButton(

        onClick = remember(session, photoImportGate, photoStore, captureUri, capture) {
            {
                session.invalidate(latestRequestId, job, analyzing, analysisResult, latestAnalysisBinding)
                pendingCaptureId.value = null
                photoImportGate.beginExternal()
                try {
                    // The target is saved as a string before launching, so the camera result can
                    // find it after recreation.
                    val address = photoStore.captureUri()
                    captureUri.value = address.toString()
                    capture.launch(address)
                } catch (throwable: Exception) {
                    // If the launch fails after a capture file was made, that file and the saved
                    // target are cleared.
                    captureUri.value?.let { photoStore.clearCapture(Uri.parse(it)) }
                    captureUri.value = null
                    error.value = "Камера недоступна. Выберите фото из галереи."
                }
            }
        },

        enabled = draft.enabled && foregroundRef.value && !importingRef.value,

        modifier = Modifier.heightIn(min = 48.dp)

    ) { Text("Снять фото") }

    OutlinedButton(

        onClick = remember(session, photoImportGate, pickPhoto) {
            {
                session.invalidate(latestRequestId, job, analyzing, analysisResult, latestAnalysisBinding)
                pendingCaptureId.value = null
                photoImportGate.beginExternal()
                try {
                    // Only images are offered by the system picker.
                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } catch (throwable: Exception) {
                    error.value = "Не удалось открыть галерею. Можно сохранить описание."
                }
            }
        },

        enabled = draft.enabled && foregroundRef.value && !importingRef.value,

        modifier = Modifier.heightIn(min = 48.dp)

    ) { Text("Выбрать фото") }

}

/**
 * Removes the photo from the draft. It first stops everything tied to that photo: the automatic
 * trigger, pending gate tickets and the running analysis. The AI estimate is then dropped, and the
 * photo is deleted from the store only if this form imported it.
 */
private fun applyMealUpdate(

    gate: MealPhotoImportGate,

    scope: CoroutineScope,

    currentDraftRef: State<MealToolDraft>,

    analysisPhotoRef: MutableState<String?>,

    session: AiDraftSession,

    latestRequestId: MutableLongState,

    jobRef: MutableState<Job?>,

    analyzingRef: MutableState<Boolean>,

    responseRef: MutableState<AnalysisResponse?>,

    bindingRef: MutableState<ConnectionBinding?>,

    latestMealChange: androidx.compose.runtime.State<(EntryPayload.Meal) -> Unit>,

    activePhotoIdsRef: MutableState<ArrayList<String>>,

    photoStore: PhotoStore

) {

    // Does nothing for a draft that is no longer current.
    if (!currentDraftRef.value.isCurrent()) return

    analysisPhotoRef.value = null

    // A camera or gallery result that is still on its way, or a queued import, will now be
    // rejected by the gate.
    gate.invalidate()

    session.invalidate(latestRequestId, jobRef, analyzingRef, responseRef, bindingRef)

    // Read before the update, which clears the draft's photo id.
    val previousPhotoId = currentDraftRef.value.meal.photoId

    // Drops the photo and keeps only a manually entered estimate.
    latestMealChange.value(

        currentDraftRef.value.meal.copy(

            photoId = null,

            nutritionEstimate = currentDraftRef.value.meal.nutritionEstimate

                ?.takeIf { it.source == NutritionSource.MANUAL }

        )

    )

    // Only a photo this form imported is deleted; other photos in the draft are kept.
    if (previousPhotoId != null && previousPhotoId in activePhotoIdsRef.value) {

        // Deletion runs in a coroutine outside the click handler.
        scope.launch {

            forgetOwnedPhoto(photoStore, previousPhotoId, activePhotoIdsRef)

        }

    }

}

/**
 * Runs applyEstimate in the composition scope, passing on the binding, revision and state holders
 * it checks before writing the offered estimate.
 */
private fun startApplyEstimate(
    scope: CoroutineScope,

    requestBinding: ConnectionBinding,

    response: AnalysisResponse,

    requestRevision: Int,

    estimate: NutritionEstimate,

    currentDraftRef: State<MealToolDraft>,

    errorRef: MutableState<String?>,

    jobRef: MutableState<Job?>,

    analyzingRef: MutableState<Boolean>,

    latestVersionRef: State<Int>,

    latestAccessRef: State<suspend () -> AiAccess?>,

    latestRevisionRef: MutableIntState,

    foreground: MutableState<Boolean>,

    responseRef: MutableState<AnalysisResponse?>,

    latestMealChange: androidx.compose.runtime.State<(EntryPayload.Meal) -> Unit>,

    session: AiDraftSession,

    latestRequestId: MutableLongState,

    bindingRef: MutableState<ConnectionBinding?>,

    accessRef: MutableState<AiAccess?>

) {

    scope.launch {

        applyEstimate(requestBinding, response, requestRevision, estimate, latestAccessRef, foreground, responseRef, bindingRef, currentDraftRef, latestVersionRef, latestRevisionRef, accessRef, analyzingRef, latestMealChange, session, latestRequestId, jobRef, errorRef)

    }

}

/**
 * Builds one line such as calories, then Б, Ж and У ranges joined by " · ". Equal bounds give a
 * single value with its unit, different bounds give "min–max unit", and a missing bound gives
 * "неизвестно".
 */
private fun nutritionSummary(estimate: NutritionEstimate): String {

    fun range(minimum: Double?, maximum: Double?, unit: String): String = when {

        minimum == null || maximum == null -> "неизвестно"

        minimum == maximum -> "${formatDecimal(minimum)} $unit"

        else -> "${formatDecimal(minimum)}–${formatDecimal(maximum)} $unit"

    }

    return listOf(

        range(estimate.caloriesKcalMin, estimate.caloriesKcalMax, "ккал"),

        "Б " + range(estimate.proteinGramsMin, estimate.proteinGramsMax, "г"),

        "Ж " + range(estimate.fatGramsMin, estimate.fatGramsMax, "г"),

        "У " + range(estimate.carbsGramsMin, estimate.carbsGramsMax, "г")

    ).joinToString(" · ")

}

/**
 * Drops the running request and the shown result: the session refuses the old ticket, and the
 * sequence moves on so the old job's checks fail.
 */
internal fun AiDraftSession.invalidate(
    requestId: MutableLongState,
    job: MutableState<Job?>,
    analyzing: MutableState<Boolean>,
    response: MutableState<AnalysisResponse?>,
    binding: MutableState<ConnectionBinding?>

) {

    // Cancels the session, so tickets begun earlier are no longer accepted.
    cancel()
    // For example, 4 becomes 5, so a job that started with 4 fails every later check.
    requestId.longValue += 1
    // Cancelling the job stops its network or IO work. The cleared flags hide the overlay and any
    // offered result.
    job.value?.cancel()
    job.value = null
    analyzing.value = false
    response.value = null
    binding.value = null
}
