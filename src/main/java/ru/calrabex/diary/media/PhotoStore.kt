/*
 * Keeps diary photos as files under the app's private "photos" directory, with their metadata
 * stored through the DiaryDao or, when none is given, in an in-memory map. An import copies a
 * content Uri into a randomly named ".img" file, checks that it decodes as an image, hashes it and
 * records it; a failure at any step removes the file and any saved metadata. Every path taken from
 * a PhotoRef is resolved through file(), which accepts only two path shapes and checks the
 * canonical parent directory. Photos marked for cleanup are queued as JSON in shared preferences
 * and retried under a mutex, so the queue outlives the process.
 */
package ru.calrabex.diary.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import ru.calrabex.diary.data.DiaryDao
import ru.calrabex.diary.data.PhotoEntity
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.domain.diaryJson
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PhotoStore(
    private val context: Context,
    internal val dao: DiaryDao? = null,
) {
    /**
     * Used only when dao is null and keyed by photo id.
     */
    private val localPhotos = ConcurrentHashMap<String, PhotoRef>()
    /**
     * Guards every read-modify-write of the persisted cleanup queue so that concurrent callers
     * cannot overwrite each other's list.
     */
    private val savedCleanupMutex = Mutex()
    private val savedCleanup = context.getSharedPreferences("superseded-photo-cleanup", Context.MODE_PRIVATE)
    private val directory = File(context.filesDir, "photos").apply { mkdirs() }

    fun captureUri(): Uri {
        val directory = File(context.cacheDir, "camera").apply { mkdirs() }
        // Drops camera temp files older than 24 hours (86,400,000 ms) before creating the next
        // one.
        directory.listFiles()
            ?.filter { it.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1_000L }
            ?.forEach(File::delete)
        val file = File.createTempFile("capture-", ".jpg", directory)
        // The authority must name the FileProvider "<package>.files", and clearCapture checks the
        // same string.
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }

    fun clearCapture(uri: Uri) {
        val trustedProvider = uri.authority == "${context.packageName}.files"
        val capturePath = uri.path?.startsWith("/camera/") == true
        val name = uri.lastPathSegment
        val validName = name?.matches(Regex("capture-[A-Za-z0-9-]+\\.jpg")) == true
        // Deletes only when the Uri comes from this provider, lies under /camera/ and carries a
        // name shaped like the ones createTempFile produces, so other Uris never reach the file
        // system here.
        if (!trustedProvider || !capturePath || !validName) return
        File(context.cacheDir, "camera/$name").delete()
    }

    suspend fun import(uri: Uri): PhotoRef {
        // Set only after the metadata is saved, so the outer catch knows whether a recorded photo
        // has to be rolled back through delete.
        var imported: PhotoRef? = null
        return try {
            withContext(Dispatchers.IO) {
                val fileId = UUID.randomUUID().toString()
                val file = File(directory, "$fileId.img")
                try {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var total = 0L
                            while (true) {
                                // Cancellation is checked before each 16 KiB read, so a long copy
                                // stops promptly.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // The limit is 50 MiB, or 52,428,800 bytes; exceeding it throws,
                                // and the inner catch then deletes the partial file.
                                require(total <= 50L * 1024 * 1024) { "Фото слишком большое" }
                                output.write(buffer, 0, read)
                            }
                        }
                    } ?: error("Не удалось открыть снимок")
                    // inJustDecodeBounds reads only the header, and the width and height stay
                    // non-positive when the data cannot be decoded.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.path, bounds)
                    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Файл не является изображением" }
                    // The whole file is read into memory for hashing, which can be up to 50 MiB.
                    val ref = PhotoRef(fileId, "photos/$fileId.img", sha256(file.readBytes()))
                    coroutineContext.ensureActive()
                    if (dao != null) {
                        dao.savePhoto(PhotoEntity(ref.id, ref.relativePath, ref.sha256))
                    } else {
                        localPhotos.put(ref.id, ref)
                    }
                    imported = ref
                    // A cancellation here, after the save, runs both catches: the inner one calls
                    // deleteUnusedPhoto and removes the file, then the outer one calls delete on
                    // the recorded ref.
                    coroutineContext.ensureActive()
                    ref
                } catch (exception: Throwable) {
                    // NonCancellable lets this call finish even when the failure is itself a
                    // cancellation.
                    withContext(NonCancellable) { dao?.deleteUnusedPhoto(fileId) }
                    file.delete()
                    throw exception
                }
            }
        } catch (exception: Throwable) {
            // Откатываем уже сохранённое фото, если импорт прервался после записи.
            withContext(NonCancellable + Dispatchers.IO) { imported?.let { delete(it) } }
            throw exception
        }
    }

    suspend fun find(id: String): PhotoRef? {
        val dao = dao ?: return localPhotos[id]
        return dao.photo(id)?.let { PhotoRef(it.id, it.relativePath, it.sha256) }
    }

    fun file(ref: PhotoRef): File {
        // "photos/a1-b.img" fits the flat shape, while "photos/../x.img" fits neither shape,
        // because dots and slashes are outside the allowed name characters.
        val flatFormat = ref.relativePath.matches(Regex("photos/[A-Za-z0-9-]+\\.(img|jpg|jpeg|png)"))
        val generatedFolderFormat = ref.relativePath.matches(
            Regex("photos/g-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/[A-Za-z0-9-]+\\.img")
        )
        require(flatFormat || generatedFolderFormat) { "Неверный путь фото" }
        val file = File(context.filesDir, ref.relativePath)
        val expectedDirectory = if (generatedFolderFormat) {
            File(directory, ref.relativePath.split('/')[1])
        } else {
            directory
        }
        // Canonical paths resolve links, so the file must sit directly in the expected folder, and
        // that folder must lie inside the photos directory.
        require(
            file.canonicalFile.parentFile == expectedDirectory.canonicalFile &&
                expectedDirectory.canonicalFile.toPath().startsWith(directory.canonicalFile.toPath())
        ) { "Неверный путь фото" }
        return file
    }

    /** Prepares the stored photo as a JPEG for analysis; preparation works on the file the store resolves. */
    fun loadAnalysisJpeg(photo: PhotoRef): PreparedImage = ImagePreparation.prepare(file(photo))

    suspend fun delete(ref: PhotoRef) {
        withContext(Dispatchers.IO) {
            // Rejects a malformed path before any metadata lookup.
            file(ref)
            val stored = find(ref.id) ?: return@withContext
            // The caller's ref must compare equal to the stored one, so a stale ref with an old
            // hash or path cannot delete a newer photo.
            require(stored == ref) { "Ссылка на фото не соответствует сохранённым метаданным" }
            val target = file(stored)
            val removed = if (dao == null) {
                // Two-argument remove succeeds only while the map still holds this exact ref.
                localPhotos.remove(stored.id, stored)
            } else {
                dao.deleteUnusedPhotoMatching(stored.id, stored.relativePath, stored.sha256) > 0
            }
            // If the file survives, the metadata is written back so that a record and its file
            // stay paired, and then the failure is reported.
            if (removed && target.exists() && !target.delete()) {
                if (dao != null) {
                    dao.savePhoto(PhotoEntity(stored.id, stored.relativePath, stored.sha256))
                } else {
                    localPhotos.put(stored.id, stored)
                }
                throw IOException("Не удалось удалить ненужное фото")
            }
        }
    }

    /**
     * Queues the ref only while it still matches the stored metadata, replacing any earlier entry
     * with the same id, then works through the whole queue.
     */
    internal suspend fun cleanupSaved(ref: PhotoRef) {
        withContext(Dispatchers.IO) {
            savedCleanupMutex.withLock {
                find(ref.id)?.let { stored ->
                    require(stored == ref) { "Ссылка на фото не соответствует сохранённым метаданным" }
                    persistSavedCleanup(pendingSavedCleanup().filterNot { it.id == ref.id } + ref)
                }
                retrySavedCleanupLocked()
            }
        }
    }

    internal suspend fun retryPendingSavedCleanup() {
        withContext(Dispatchers.IO) { savedCleanupMutex.withLock { retrySavedCleanupLocked() } }
    }

    /**
     * An absent key decodes as an empty list.
     */
    private fun pendingSavedCleanup(): List<PhotoRef> =
        diaryJson.decodeFromString(
            ListSerializer(PhotoRef.serializer()),
            savedCleanup.getString("refs", "[]") ?: "[]",
        )

    private fun persistSavedCleanup(refs: List<PhotoRef>) {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            savedCleanup.edit()
                .putString("refs", diaryJson.encodeToString(ListSerializer(PhotoRef.serializer()), refs))
                .commit(),
        ) { "Не удалось сохранить очередь очистки фото" }
    }

    private suspend fun retrySavedCleanupLocked() {
        val pending = pendingSavedCleanup().toMutableList()
        // Iterates a copy so that entries can be removed from pending inside the loop.
        pending.toList().forEach { ref ->
            try {
                val stored = find(ref.id)
                if (stored == ref) {
                    // A photo still referenced by a record is not deleted, but it still leaves the
                    // queue below.
                    val currentlyUsed = dao != null && dao.records()?.any { it.photoId == ref.id } == true
                    if (!currentlyUsed) delete(ref)
                } else {
                    // With no matching metadata, a leftover file is deleted only when no photo row
                    // uses its path and its hash still equals the queued one.
                    val target = file(ref)
                    if (target.exists()) {
                        val uncommittedImport = dao != null &&
                            dao.photos()?.any { it.relativePath == ref.relativePath } == true
                        if (!uncommittedImport) {
                            require(sha256(target.readBytes()) == ref.sha256) { "Файл фото изменился" }
                            check(target.delete()) { "Не удалось удалить ненужное фото" }
                        }
                    }
                }
                // The queue is rewritten after each handled ref, so progress persists even if a
                // later ref throws and stays queued.
                pending.remove(ref)
                persistSavedCleanup(pending)
            } catch (exception: Exception) {
                // Ссылка остаётся в очереди и будет обработана при следующей попытке.
            }
        }
    }

    companion object {
        /** Serialises photo file access between export, report writing and restore. */
        val LOCK = Mutex()

        /**
         * Runs action while holding LOCK; kotlinx Mutex is not reentrant, so calling this again
         * inside action suspends forever.
         */
        suspend fun <T> withInteropLock(action: suspend () -> T): T = LOCK.withLock { action() }

        /**
         * Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
