package ru.calrabex.diary.ui.forms

import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calrabex.diary.ai.AiAccess
import ru.calrabex.diary.ai.AiAccessRequiredException
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.ai.AiDeviceUnauthorizedException
import ru.calrabex.diary.ai.AiDraftSession
import ru.calrabex.diary.ai.AnalysisPhoto
import ru.calrabex.diary.ai.AnalysisRequest
import ru.calrabex.diary.ai.AnalysisResponse
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.hasNumbers
import ru.calrabex.diary.media.PhotoStore

/**
 * Starts a photo analysis for the current meal draft. The result is applied only while the same
 * request, draft, revision and connection are still current. Automatic runs never resend a photo
 * whose hash was already tried.
 */
private fun analyze(
  scope: CoroutineScope,
  draftState: State<MealToolDraft>,
  revisionState: State<Int>,
  connectionState: MutableState<AiAccess?>,
  foregroundState: MutableState<Boolean>,
  guardState: MutableState<Boolean>,
  loadedRevisionState: MutableIntState,
  photoErrorState: MutableState<String?>,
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
  currentReadConnection: State<(suspend () -> AiAccess?)?>,
  applyCurrentState: State<(EntryPayload.Meal) -> Unit>,
  resultRevisionState: MutableIntState,
  automatic: Boolean,
) {
  val draft = currentDraft(draftState)
  // A draft without a photo, or a missing connection, starts nothing.
  val photoId = draft.meal.photoId ?: return
  val boundConnection = connectionOf(connectionState) ?: return
  run {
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
    setPhotoError(photoErrorState, null)
    // Clears any earlier request and result before this one starts, so an older response has
    // nothing left to overwrite.
    invalidate(
      session,
      requestSequenceState,
      jobState,
      pendingState,
      resultState,
      resultBindingState,
    )
    setPending(pendingState, true)
    setMessage(messageState, null)
    // Read after invalidate, so later comparisons use the sequence value that belongs to this
    // request.
    val startedSequence = requestSequenceValue(requestSequenceState)
    val startedJob =
      scope.launch {
        try {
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
          // prepareAccess may return a different connection, so the binding and loaded revision
          // are rebuilt from it before any further checks.
          setConnection(connectionState, readyConnection)
          binding = ConnectionBinding(currentRevision(revisionState), readyConnection)
          setLoadedRevision(loadedRevisionState, binding.revision)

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
          // A manual run always analyzes. An automatic run skips a photo whose hash is already in
          // the list.
          val shouldAnalyze =
            !automatic || photo.sha256 !in attemptedHashes(attemptedHashesState)
          if (!shouldAnalyze) {
            return@launch
          }
          // The hash is recorded before the request is sent, so a failed automatic attempt is not
          // repeated for the same photo. A new list is stored rather than mutating the old one.
          setAttemptedHashes(attemptedHashesState, ArrayList(attemptedHashes(attemptedHashesState) + photo.sha256))

          val activeBinding = binding
          val ticket = session.begin(photo.sha256)
          val image = withContext(Dispatchers.IO) { store.loadAnalysisJpeg(photo) }
          val analysisRequestId = UUID.randomUUID().toString()
          // NO_WRAP keeps the Base64 text on a single line, with no line breaks.
          val photoBase64 = Base64.encodeToString(image.bytes, Base64.NO_WRAP)
          val analysisPhoto =
            AnalysisPhoto(
              mimeType = "image/jpeg",
              base64 = photoBase64,
              sha256 = image.sha256,
            )
          val request =
            AnalysisRequest(
              requestId = analysisRequestId,
              photo = analysisPhoto,
              amount = draft.meal.amount.orEmpty().trim(),
              model = activeBinding.connection.modelId,
              wait = true,
              aiContext = draft.meal.aiContext.orEmpty().trim(),
            )
          val connectedAccess = withContext(Dispatchers.IO) { currentReadConnection.value?.invoke() }
          ensureActive()
          // The connection is read again just before sending. If it no longer matches the bound
          // one, the request is dropped.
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
          val responseAccess = withContext(Dispatchers.IO) { currentReadConnection.value?.invoke() }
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
          // The session must also accept the ticket, which lets it reject a response for a photo
          // it no longer expects.
          if (stillUnchanged && session.accept(ticket)) {
            val suggestedAmount = currentDraft(draftState).meal.amount
            val estimate = response.estimate(suggestedAmount.orEmpty())?.takeIf(::hasNumbers)
            val manualPresent = currentDraft(draftState).hasManualNutrition
            setPending(pendingState, false)
            setResult(resultState, null)
            setResultBinding(resultBindingState, null)
            val latestMeal = currentDraft(draftState).meal
            val updatedMeal =
              latestMeal.copy(
                description = latestMeal.description?.takeIf { it.isNotBlank() } ?: response.description,
                nutritionEstimate = if (manualPresent) currentDraft(draftState).meal.nutritionEstimate else estimate,
              )
            // applyCurrent runs only when something actually changed.
            if (updatedMeal != currentDraft(draftState).meal) {
              applyCurrent(applyCurrentState)(updatedMeal)
            }
            // With manual nutrition present, the estimate is kept as a separate result, tied to
            // this revision and binding, instead of being applied.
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
            onCompleted()
          }
        } catch (error: CancellationException) {
          // Cancellation is rethrown, so it is not reported as a failure message.
          throw error
        } catch (error: Exception) {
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
          // Errors from an outdated request are not shown.
          if (currentError) {
            setMessage(
              messageState,
              error.message
                ?: "Не удалось получить оценку. Можно сохранить запись вручную.",
            )
          }
        } finally {
          // Only the latest request clears pending. Otherwise a finished older job would hide the
          // progress of a newer one.
          if (requestSequenceValue(requestSequenceState) == startedSequence) {
            setPending(pendingState, false)
          }
        }
      }
    setJob(jobState, startedJob)
  }
}

/**
 * Pairs a connection with the draft revision it was chosen for, so later checks can tell whether
 * either has changed.
 */
private class ConnectionBinding(
  val revision: Int,
  val connection: AiAccess,
)
