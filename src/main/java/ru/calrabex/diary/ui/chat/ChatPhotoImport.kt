package ru.calrabex.diary.ui.chat

import android.net.Uri
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import ru.calrabex.diary.chat.ChatPhotoStore

private class ChatPhotoImport(
    private val attachments: ChatAttachmentGate,
    private val ticket: Long?,
    private val imported: Ref.ObjectRef<String?>,
    private val photos: ChatPhotoStore,
    private val uri: Uri?,
    private val file: File?
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Imports only while the gate still accepts this ticket; otherwise imported stays
            // unchanged.
            if (attachments.accepts(ticket)) {
                imported.element = photos.import(uri)
            }
        } finally {
            // Cleans the camera file even when the import fails, is skipped or is cancelled.
            cleanChatCamera(photos, file)
        }
    }
}
