package ru.calrabex.diary.ui.chat

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import ru.calrabex.diary.chat.ChatPhotoStore

private class ChatPhotoLoad(
    private val loaded: Ref.ObjectRef<Bitmap?>,
    private val photos: ChatPhotoStore,
    private val id: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The result is passed back through the shared ref for the caller to read afterwards.
        loaded.element = photos.bitmap(id)
    }
}
