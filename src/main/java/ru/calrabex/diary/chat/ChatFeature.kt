package ru.calrabex.diary.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ru.calrabex.diary.ai.AiAccess

/**
 * The AI chat: encrypted history and photos, the controller and the drafts offered to it. Requests
 * run behind the AI access check; a refused request is reported through [rejectStaleRequest], and
 * every completed reply has the access status re-checked (its daily limit changed).
 */
class ChatFeature(
    context: Context,
    rejectStaleRequest: (Exception) -> Unit,
    requireAccess: suspend () -> AiAccess,
    invalidateAccess: () -> Unit,
    currentAccess: () -> AiAccess?,
) {
    private val ownership = ChatOwnership()
    private val storage = ChatStorage(context, ownership = ownership)
    val photos = ChatPhotoStore(context, storage, ownership)
    val drafts = ChatDrafts()
    val controller = ChatController(
        storage,
        AiChatClient(prompt = PROMPT, onAccessRejected = rejectStaleRequest),
        currentAccess,
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        ownership,
        prepareAccess = requireAccess,
        onCompleted = invalidateAccess,
    )

    init {
        // Camera and import files left by an earlier process are not needed any more.
        photos.cleanupCameraFiles()
    }

    private companion object {
        const val PROMPT = "Помощник дневника здоровья: идеи для еды и движения, без медицинских назначений."
    }
}
