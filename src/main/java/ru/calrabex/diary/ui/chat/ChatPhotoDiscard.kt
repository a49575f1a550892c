package ru.calrabex.diary.ui.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import ru.calrabex.diary.chat.ChatPhotoStore

private class ChatPhotoDiscard(
    private val imported: Ref.ObjectRef<String?>,
    private val photos: ChatPhotoStore
) : suspend CoroutineScope.() -> Result<Unit>? {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit>? {
        // Null means nothing was imported; discard failures come back in the Result instead of
        // being thrown.
        val id = imported.element ?: return null
        return runCatching { photos.discard(id) }
    }
}
