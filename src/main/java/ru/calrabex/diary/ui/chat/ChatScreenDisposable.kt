package ru.calrabex.diary.ui.chat

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.calrabex.diary.chat.ChatController
import ru.calrabex.diary.chat.ChatPhotoStore

private class ChatScreenDisposable(
    private val context: Context,
    private val attachments: ChatAttachmentGate,
    private val controller: ChatController,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val resultTicket: MutableState<Long?>,
    private val alive: MutableState<Boolean>,
    private val cameraName: MutableState<String?>,
    private val photos: ChatPhotoStore,
    private val photo: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        val activity = context.chatActivity()
        // A null activity counts as a real teardown, not a configuration change.
        val configurationChange = activity != null && activity.isChangingConfigurations
        // Pending attachment results survive an activity recreation.
        val preserveResults = configurationChange &&
            attachments.retainExternalForRecreation(resultTicket.value)
        alive.value = false
        controller.cancel()
        lifecycle.removeObserver(observer)
        // On a real teardown, drop pending results and delete the pending camera file.
        if (!preserveResults) {
            attachments.invalidate()
            cleanChatCamera(photos, cameraName.chatPendingCameraFile(context))
        }
        // The photo is discarded whether or not results are preserved.
        val id = photo.value
        if (id != null) {
            // dispose cannot suspend, so the discard runs on a detached IO scope; its failures are
            // ignored.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { photos.discard(id) }
            }
        }
    }
}
