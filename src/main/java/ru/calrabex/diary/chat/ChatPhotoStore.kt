/*
 * Copies a picked image into a cache temp file with a size cap, runs it through the prepare
 * function, and stores the result through ChatStorage, returning its id. The shared ownership lock
 * gates imports and camera files: work is refused while freezeDepth is nonzero, and an import is
 * dropped if generation changed meanwhile. Reads and discards go straight to the store, and
 * leftover temp files are swept by name pattern.
 */
package ru.calrabex.diary.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import ru.calrabex.diary.media.ImagePreparation
import ru.calrabex.diary.media.PreparedImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ChatPhotoStore(private val context: Context, private val store: ChatStorage, private val ownership: ChatOwnership, private val prepare: (File) -> PreparedImage = ImagePreparation::prepare) {
    /**
     * Generation is read before the slow copy and prepare steps, which run outside the lock; the
     * second check under the lock catches any change in between.
     */
    fun import(uri: Uri): String {
        val acquiredGeneration = synchronized(ownership.lock) {
            check(ownership.freezeDepth == 0)
            ownership.generation
        }
        val source = File.createTempFile("chat-import-", ".tmp", context.cacheDir)
        // The finally block deletes the temp copy whether the import succeeds or fails.
        try {
            val input = context.contentResolver.openInputStream(uri) ?: error("No photo")
            input.use { input -> FileOutputStream(source).use { output ->
                val buffer = ByteArray(8192)
                var collected = 0L
                while (true) { val read = input.read(buffer); if (read < 0) break
                    // collected grows before the write, so the read that crosses the limit is
                    // never written: 6400 full 8192-byte reads reach exactly 52428800 and pass,
                    // while one more byte fails.
                    collected += read
                    // Reject sources larger than 50 MB
                    require(collected <= 52428800L)
                    output.write(buffer, 0, read)
                }
            } }
            val prepared = prepare(source)
            return synchronized(ownership.lock) {
                check(acquiredGeneration == ownership.generation && ownership.freezeDepth == 0)
                store.putPhoto(prepared.bytes)
            }
        } catch (e: Exception) {
            // Every failure, including the size require and the ownership checks, surfaces as this
            // same IllegalArgumentException with a user-facing message.
            throw IllegalArgumentException("Не удалось добавить снимок. Выберите изображение до 50 МБ и попробуйте снова.")
        } finally { source.delete() }
    }
    fun bytes(id: String): ByteArray = store.photoBytes(id)
    /**
     * decodeByteArray returns null for bytes it cannot decode, which becomes an
     * IllegalStateException here.
     */
    fun bitmap(id: String): Bitmap { val bytes = bytes(id); return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Не удалось открыть снимок") }
    fun discard(id: String) = store.discardPhoto(id)
    @Throws(IOException::class)
    fun createCameraFile(): File = synchronized(ownership.lock) {
        // The mkdirs result is ignored; if the directory is still missing, createTempFile throws
        // IOException.
        check(ownership.freezeDepth == 0); File(context.cacheDir, "camera").run { mkdirs()
        File.createTempFile("chat-camera-", ".jpg", this) }
    }

    fun deleteCameraFile(file: File) {
        // Only a chat-camera-*.jpg file directly inside cacheDir/camera passes; anything else
        // throws IllegalArgumentException before deletion. Canonical paths are compared, so a path
        // written with .. still resolves to its real parent.
        require(file.parentFile?.canonicalFile == File(context.cacheDir, "camera").canonicalFile && file.name.startsWith("chat-camera-") && file.name.endsWith(".jpg"))
        file.delete()
    }

    internal fun cleanupCameraFiles() {
        // Camera files go through deleteCameraFile and its checks, while import temps are deleted
        // directly; listFiles gives null for a missing directory, so that case does nothing.
        File(context.cacheDir, "camera").listFiles()?.filter { it.isFile && it.name.startsWith("chat-camera-") && it.name.endsWith(".jpg") }?.forEach(::deleteCameraFile)
        context.cacheDir.listFiles()?.filter { it.isFile && it.name.startsWith("chat-import-") && it.name.endsWith(".tmp") }?.forEach(File::delete)
    }
}
