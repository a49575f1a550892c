package ru.calrabex.diary.ui.forms

import ru.calrabex.diary.media.PhotoStore

/** Best-effort удаление фото по id; сбои проглатываем. */
suspend fun deleteStoredPhotos(ids: List<String>, photos: PhotoStore) {
    // Each id gets its own runCatching, so one failure never stops the remaining deletions.
    for (id in ids) runCatching { photos.find(id)?.let { photos.delete(it) } }
}
