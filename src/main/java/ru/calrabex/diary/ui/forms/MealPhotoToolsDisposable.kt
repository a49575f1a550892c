/*
 * Tears down the meal photo tools when their Compose effect is disposed. It detaches the lifecycle
 * observer, clears the foreground flag and invalidates the import gate and the AI session, so late
 * results are dropped. It then removes the photos the form owns and any pending camera capture,
 * unless the activity is only being recreated.
 */
package ru.calrabex.diary.ui.forms

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.calrabex.diary.ai.AiDraftSession
import ru.calrabex.diary.ai.AnalysisResponse
import ru.calrabex.diary.ai.MealPhotoImportGate
import ru.calrabex.diary.media.PhotoStore

internal class MealPhotoToolsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val importGate: MealPhotoImportGate,
    private val context: Context,
    private val foreground: MutableState<Boolean>,
    private val autoPhotoId: MutableState<String?>,
    private val session: AiDraftSession,
    private val requestSequence: MutableLongState,
    private val requestJob: MutableState<Job?>,
    private val pending: MutableState<Boolean>,
    private val result: MutableState<AnalysisResponse?>,
    private val resultBinding: MutableState<ConnectionBinding?>,
    private val ownedIds: MutableState<ArrayList<String>>,
    private val photos: PhotoStore,
    private val cameraUri: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // With foreground false, an estimate still arriving in applyEstimate fails its check and
        // is not applied.
        foreground.value = false
        autoPhotoId.value = null
        importGate.invalidate()
        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
        val activity = context.activity()
        // Owned photos survive a configuration change; otherwise they are cleaned up.
        if (activity == null || !activity.isChangingConfigurations) {
            // toList copies the ids now, so later changes to ownedIds do not affect the background
            // delete.
            val ids = ownedIds.value.toList()
            // The delete runs in a new IO scope that nothing here keeps, awaits or cancels.
            CoroutineScope(Dispatchers.IO).launch { deleteStoredPhotos(ids, photos) }
            cameraUri.value?.let { photos.clearCapture(Uri.parse(it)) }
        }
    }
}
