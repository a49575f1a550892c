package ru.calrabex.diary.ui.forms

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.calrabex.diary.ai.AiAccess
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.ai.AiDraftSession
import ru.calrabex.diary.ai.AnalysisResponse
import ru.calrabex.diary.ai.MealPhotoImportGate
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.media.PhotoStore

// True while the draft, its photo and the latest request id still match the ones
// the analysis was started for.
private fun analyzeDraftCurrent(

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
 * Requires both the draft check and bindingCurrent to accept this request's binding against the
 * latest connection version, attempt counter and access.
 */
private fun analyzeRequestCurrent(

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

    analyzeDraftCurrent(draft, photoId, requestId, enabledRef, currentDraftRef, latestRequestRef) &&

        bindingCurrent(latestVersionRef, latestRevisionRef, latestBindingRef, requestBinding)

@Composable
private fun FlowRowScope.flowRowContent(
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

    enabledRef: MutableState<Boolean>,

    destroyedRef: MutableState<Boolean>

) {

    OutlinedButton(

        onClick = remember(session, photoImportGate, photoStore, captureUri, capture) {
            {
                // Any running analysis is invalidated before the camera opens, so a result for the
                // old photo cannot land after a new one is taken.
                invalidate(session, latestRequestId, job, analyzing, analysisResult, latestAnalysisBinding)
                // Clearing the pending id keeps an earlier capture from being analyzed once the
                // camera returns.
                pendingCaptureId.value = null
                // Paired with completeExternal in the capture callback, which rejects results when
                // this was not called or the gate has closed.
                photoImportGate.beginExternal()
                try {
                    val address = photoStore.captureUri()
                    captureUri.value = address.toString()
                    capture.launch(address)
                } catch (throwable: Exception) {
                    // If creating the file or launching the camera throws, the capture file is
                    // removed so no orphan is left in the store.
                    captureUri.value?.let { photoStore.clearCapture(Uri.parse(it)) }
                    captureUri.value = null
                    error.value = "Камера недоступна. Выберите фото из галереи."
                }
            }
        },

        enabled = draft.enabled && enabledRef.value && !destroyedRef.value,

        modifier = Modifier.heightIn(min = 48.dp)

    ) { Text("Снять") }

    OutlinedButton(

        onClick = remember(session, photoImportGate, pickPhoto) {
            {
                // Same reset as for the camera: the old analysis and pending capture must not
                // survive a new pick.
                invalidate(session, latestRequestId, job, analyzing, analysisResult, latestAnalysisBinding)
                pendingCaptureId.value = null
                photoImportGate.beginExternal()
                try {
                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } catch (throwable: Exception) {
                    error.value = "Не удалось открыть галерею. Можно сохранить описание."
                }
            }
        },

        enabled = draft.enabled && enabledRef.value && !destroyedRef.value,

        modifier = Modifier.heightIn(min = 48.dp)

    ) { Text("Выбрать фото") }

}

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

    // A draft that is not current is left untouched: no gate, request or photo state changes.
    if (!currentDraftRef.value.isCurrent()) return

    // The pending analysis, the gate and the request are all invalidated before the meal changes,
    // so a late result cannot write an estimate onto the meal without a photo.
    analysisPhotoRef.value = null

    gate.invalidate()

    invalidate(session, latestRequestId, jobRef, analyzingRef, responseRef, bindingRef)

    val previousPhotoId = currentDraftRef.value.meal.photoId

    // Drops the photo and keeps only a manually entered estimate.
    latestMealChange.value(

        currentDraftRef.value.meal.copy(

            photoId = null,

            nutritionEstimate = currentDraftRef.value.meal.nutritionEstimate

                ?.takeIf { it.source == NutritionSource.MANUAL }

        )

    )

    // The description is cleared only for ids the store reported as active. On failure runCatching
    // keeps the old list.
    if (previousPhotoId != null && previousPhotoId in activePhotoIdsRef.value) {

        scope.launch {

            runCatching { photoStore.updateDescription(previousPhotoId, "") }

                .onSuccess { updated -> activePhotoIdsRef.value = ArrayList(updated) }

        }

    }

}

private fun startAnalysis(
    scope: CoroutineScope,

    requestBinding: ConnectionBinding,

    response: AnalysisResponse,

    requestRevision: Int,

    context: NutritionEstimate?,

    currentDraftRef: State<MealToolDraft>,

    errorRef: MutableState<String?>,

    jobRef: MutableState<Job?>,

    analyzingRef: MutableState<Boolean>,

    latestVersionRef: State<Int>,

    latestAccessRef: State<suspend () -> AiAccess>,

    latestRevisionRef: MutableIntState,

    analysisPhotoRef: MutableState<PendingMealPhoto?>,

    responseRef: MutableState<AnalysisResponse?>,

    latestMealChange: androidx.compose.runtime.State<(EntryPayload.Meal) -> Unit>,

    session: AiDraftSession,

    latestRequestId: MutableLongState,

    bindingRef: MutableState<ConnectionBinding?>,

    accessRef: MutableState<AiAccess?>

) {

    scope.launch {

        analysisCoroutine(requestBinding, response, requestRevision, context, currentDraftRef, errorRef, jobRef, analyzingRef, latestVersionRef, latestAccessRef, latestRevisionRef, analysisPhotoRef, responseRef, latestMealChange, session, latestRequestId, bindingRef, accessRef)

    }

}

/**
 * Any null bound turns that nutrient into "неизвестно". Equal bounds print one value instead of a
 * range. Parts are joined with " · ", calories first, then Б, Ж, У.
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

@Composable
fun MealPhotoTools(

    draft: MealToolDraft,

    onMealChange: (EntryPayload.Meal) -> Unit,

    store: PhotoStore,

    aiClient: AiClient,

    accessRequester: suspend () -> AiAccess,

    onOpenSettings: () -> Unit,

    connectionVersion: Int,

    onAnalysisBindingRestored: (ConnectionBinding) -> Unit,

    onConnectionChanged: (ConnectionBinding?) -> Unit,

    onError: (String?) -> Unit,

    onResponse: () -> Unit

) {

    val scope = rememberCoroutineScope()

    val currentDraft = rememberUpdatedState(draft)

    val latestMealChange = rememberUpdatedState(onMealChange)

    val latestConnectionVersion = rememberUpdatedState(connectionVersion)

    val latestAccessRequester = rememberUpdatedState(accessRequester)

    val enabledRef = remember { mutableStateOf(true) }

    val destroyedRef = remember { mutableStateOf(false) }

    val captureUri = remember { mutableStateOf<String?>(null) }

    val job = remember { mutableStateOf<Job?>(null) }

    // A new session is created whenever draft.isCurrent() or the store changes.
    val session = remember(draft.isCurrent(), store) { AiDraftSession(draft.isCurrent(), store) }

    val error = remember { mutableStateOf<String?>(null) }

    val analyzing = remember { mutableStateOf(false) }

    val analysisResult = remember { mutableStateOf<AnalysisResponse?>(null) }

    val latestAnalysisBinding = remember { mutableStateOf<ConnectionBinding?>(null) }

    val latestAccess = remember { mutableStateOf<AiAccess?>(null) }

    val latestAttempt = remember { mutableIntStateOf(0) }

    val analysisPhotoId = remember { mutableStateOf<PendingMealPhoto?>(null) }

    val pendingCaptureId = remember { mutableStateOf<String?>(null) }

    val activePhotoIds = remember { mutableStateOf<ArrayList<String>>(arrayListOf()) }

    val requestId = remember { mutableLongStateOf(0L) }

    val photoImportGate = remember { MealPhotoImportGate() }

    val currentPhoto = rememberUpdatedState(draft.meal.photoId)

    DisposableEffect(photoImportGate) {

        photoImportGate.close()

        onDispose { photoImportGate.close() }

    }

    val latestPhotoImportGate by rememberUpdatedState(photoImportGate)

    // These flags let launcher callbacks that arrive after the composable leaves composition
    // return before touching the store or state.
    DisposableEffect(Unit) {

        destroyedRef.value = false

        enabledRef.value = true

        onDispose {

            destroyedRef.value = true

            latestPhotoImportGate.close()

            enabledRef.value = false

        }

    }

    val capture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->

        if (destroyedRef.value) return@rememberLauncherForActivityResult

        // A result without a matching beginExternal, or after the gate closed, is discarded along
        // with its file. The cancel message is shown only while the gate is still open.
        if (!photoImportGate.completeExternal() || photoImportGate.isClosed) {

            captureUri.value?.let { store.clearCapture(Uri.parse(it)) }

            captureUri.value = null

            if (!photoImportGate.isClosed) error.value = "Выбор фото отменён."

            return@rememberLauncherForActivityResult

        }

        if (!success) {

            captureUri.value?.let { store.clearCapture(Uri.parse(it)) }

            error.value = "Камера недоступна. Выберите фото из галереи."

            captureUri.value = null

            return@rememberLauncherForActivityResult

        }

        try {

            // A missing capture address throws IllegalStateException from error(), which is caught
            // below and cleans up like a failed import.
            val new = store.importCapture(Uri.parse(captureUri.value ?: error("missing capture")))

            pendingCaptureId.value = new

            captureUri.value = null

            // Without consent the photo stays pending here until the analysis effect decides. With
            // consent it is cleared below and analysis is driven by pendingCaptureId instead.
            analysisPhotoId.value = PendingMealPhoto(new, analyzed = false)

            error.value = null

            onError(null)

            if (draft.consent) analysisPhotoId.value = null

        } catch (throwable: CancellationException) {

            // The address is dropped but the file is not cleared, and cancellation is rethrown so
            // the coroutine ends normally.
            captureUri.value = null

            throw throwable

        } catch (throwable: Exception) {

            captureUri.value?.let { store.clearCapture(Uri.parse(it)) }

            error.value = "Камера недоступна. Выберите фото из галереи."

            captureUri.value = null

        }

    }

    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { address ->

        if (destroyedRef.value) return@rememberLauncherForActivityResult

        if (!photoImportGate.completeExternal() || photoImportGate.isClosed) {

            if (!photoImportGate.isClosed) error.value = "Выбор фото отменён."

            return@rememberLauncherForActivityResult

        }

        if (address == null) {

            error.value = "Выбор фото отменён."

            return@rememberLauncherForActivityResult

        }

        try {

            val new = store.importPicked(address)

            pendingCaptureId.value = new

            analysisPhotoId.value = PendingMealPhoto(new, analyzed = false)

            error.value = null

            onError(null)

            // A picked photo is attached to the meal at once; the capture path does not do this
            // here.
            onMealChange(currentDraft.value.meal.copy(photoId = new))

            if (draft.consent) analysisPhotoId.value = null

        } catch (throwable: CancellationException) {

            throw throwable

        } catch (throwable: Exception) {

            error.value = "Не удалось открыть выбранное фото. Можно сохранить описание."

        }

    }

    // Any change of record, revision or enabled state cancels the job and bumps requestId. Results
    // already in flight then fail analyzeDraftCurrent, which requires latestRequestRef to equal
    // their id.
    LaunchedEffect(draft.recordId, draft.revision, draft.enabled) {

        job.value?.cancel()

        job.value = null

        requestId.value += 1

        analyzing.value = false

        onResponse(); analysisResult.value = null

        onConnectionChanged(null); latestAttempt.intValue += 1; latestAnalysisBinding.value = null; latestAccess.value = null

        analysisPhotoId.value = null

        error.value = null

    }

    LaunchedEffect(pendingCaptureId.value) {

        val photoId = pendingCaptureId.value ?: return@LaunchedEffect

        // Without consent or a current draft the capture is dropped, not kept for later.
        if (!currentDraft.value.consent || currentDraft.value.isCurrent() != true) {

            pendingCaptureId.value = null

            return@LaunchedEffect

        }

        // When the gate is not current the id stays set. This effect reruns only when the id
        // itself changes.
        if (!latestPhotoImportGate.isCurrent(destroyedRef)) return@LaunchedEffect

        pendingCaptureId.value = null

        invalidate(session, requestId, job, analyzing, analysisResult, latestAnalysisBinding)

        onConnectionChanged(null)

        latestAttempt.intValue += 1

        error.value = null

        onError(null)

        // Version, revision and access requester are snapshotted before starting, so the request
        // stays bound to the values at start even if they change during analysis.
        val attemptedBinding = latestConnectionVersion.value

        val attemptedRevision = currentDraft.value.revision

        val attemptedAccess = latestAccessRequester.value

        // consentSnapshot = true records that consent held when the capture was queued.
        analysisPhotoId.value = PendingMealPhoto(photoId, consentSnapshot = true)

        draftEffectStartAnalysis(currentDraft, currentPhoto, requestId, analysisPhotoId, attemptedBinding, attemptedAccess, attemptedRevision, aiClient, session, analyzing, analysisResult, latestAnalysisBinding, onResponse, onConnectionChanged, latestAttempt, analysisPhotoId, activePhotoIds, scope, latestPhotoImportGate, destroyedRef, latestAccessRequester, latestConnectionVersion, onError)

    }

    LaunchedEffect(analysisPhotoId.value, draft.enabled, draft.consent) {

        val pending = analysisPhotoId.value ?: return@LaunchedEffect

        if (!analyzeDraftCurrent(draft, pending.photoId, requestId.value, enabledRef, currentDraft, requestId)) return@LaunchedEffect

        // Together with the next check, only a pending photo with consentSnapshot set reaches the
        // analysis start.
        if (!pending.consentSnapshot && !draft.consent) return@LaunchedEffect

        if ((!pending.consentSnapshot && draft.consent) || !latestPhotoImportGate.isCurrent(destroyedRef)) return@LaunchedEffect

        analysisPhotoId.value = null

        invalidate(session, requestId, job, analyzing, analysisResult, latestAnalysisBinding)

        onConnectionChanged(null)

        latestAttempt.intValue += 1

        val attemptedBinding = latestConnectionVersion.value

        val attemptedRevision = draft.revision

        val attemptedAccess = latestAccessRequester.value

        draftEffectStartAnalysis(currentDraft, currentPhoto, requestId, analysisPhotoId, attemptedBinding, attemptedAccess, attemptedRevision, aiClient, session, analyzing, analysisResult, latestAnalysisBinding, onResponse, onConnectionChanged, latestAttempt, analysisPhotoId, activePhotoIds, scope, latestPhotoImportGate, destroyedRef, latestAccessRequester, latestConnectionVersion, onError)

    }

    // Watchdog of 90 000 ms (90 s). Any key change restarts the wait, so the timeout counts from
    // the latest request or photo.
    LaunchedEffect(analyzing.value, draft.enabled, analysisPhotoId.value?.photoId, requestId.value) {

        if (!analyzing.value) return@LaunchedEffect

        delay(90_000)

        // After the wait it acts only if the same request is still running for a current draft and
        // session. Otherwise a newer attempt owns the state.
        if (

            analyzing.value &&

            analyzeDraftCurrent(

                currentDraft.value,

                analysisPhotoId.value?.photoId ?: currentDraft.value.meal.photoId,

                requestId.value,

                enabledRef,

                currentDraft,

                requestId

            ) &&

            session.isRecordCurrent()

        ) {

            analyzing.value = false

            job.value?.cancel()

            job.value = null

            analysisResult.value = null

            error.value = "Анализ не завершён. Текст можно сохранить; фото останется только на устройстве."

        }

    }

    FlowRow(

        Modifier.fillMaxWidth(),

        horizontalArrangement = Arrangement.spacedBy(8.dp),

        verticalArrangement = Arrangement.spacedBy(8.dp)

    ) {

        flowRowContent(session, photoImportGate, store, captureUri, capture, draft, pickPhoto, requestId, job, analyzing, analysisResult, latestAnalysisBinding, pendingCaptureId, error, enabledRef, destroyedRef)

    }

}

@Composable
fun PhotoPreview(

    photoId: String,

    store: PhotoStore,

    expanded: Boolean

) {

    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    // Target decode size in pixels, passed as both width and height.
    val size = if (expanded) 96 else 48

    val preview = remember { mutableStateOf<Bitmap?>(null) }

    DisposableEffect(expanded, photoId, store) {

        val attemptId = UUID.randomUUID()

        val controller = AiBitmapDecodeController(

            scope = scope,

            readBounds = { _: Bitmap -> photoPreviewReadBounds(context, store, photoId) },

            decodeBitmap = { _: Bitmap, options: BitmapFactory.Options ->

                photoPreviewDecodeBitmap(context, store, photoId, options)

            },

            clearBitmap = { _: Bitmap -> },

            attemptOf = { _: Bitmap -> attemptId },

            isCurrent = { _: Bitmap, current: UUID? -> current == attemptId }

        )

        // Published to the file-level vars so the LaunchedEffect below, keyed on them, can
        // schedule a decode once they are set.
        previewDecodeController = controller

        previewAttemptId = attemptId

        controller.setCurrent(attemptId, null, { bitmap -> preview.value = bitmap }, size, size)

        // A collapsed preview schedules its decode immediately. An expanded one waits for the
        // LaunchedEffect.
        if (!expanded) {

            controller.scheduleDecode(0L, null, { bitmap -> preview.value = bitmap }, size, size)

        }

        // The shared refs are cleared before the controller closes, so the LaunchedEffect finds
        // nothing to schedule on. The bitmap is dropped with it.
        onDispose {

            previewAttemptId = null

            previewDecodeController = null

            controller.close()

            preview.value = null

        }
    }

    // Keys include the shared refs, so the effect reruns when another preview replaces them.
    LaunchedEffect(expanded, photoId, store, previewDecodeController, previewAttemptId) {

        val controller = previewDecodeController ?: return@LaunchedEffect

        val attemptId = previewAttemptId ?: return@LaunchedEffect

        controller.scheduleDecode(0L, null, { bitmap -> preview.value = bitmap }, size, size)

    }

    if (preview.value != null) {

        Image(

            bitmap = preview.value!!.asImageBitmap(),

            contentDescription = "Превью фото",

            modifier = Modifier.height(48.dp)

        )

    } else {

        Text(if (expanded) "Фото на устройстве" else "Фото является вложением.")

    }

}

internal fun invalidate(
    session: AiDraftSession,
    requestId: MutableLongState,
    job: MutableState<Job?>,
    analyzing: MutableState<Boolean>,
    response: MutableState<AnalysisResponse?>,
    binding: MutableState<ConnectionBinding?>

) {

    session.invalidate(requestId, job, analyzing, { null }, response, binding)

}

/**
 * One slot for the whole file. Each PhotoPreview that enters composition overwrites it, and any of
 * them clears it on dispose.
 */
private var previewAttemptId: UUID? = null

private var previewDecodeController: AiBitmapDecodeController<UUID>? = null
