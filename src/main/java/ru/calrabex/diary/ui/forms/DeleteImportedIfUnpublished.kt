package ru.calrabex.diary.ui.forms

import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.media.PhotoStore

/**
 * Если запись осталась неопубликованной, удаляет [imported]-файл;
 * на опубликованной записи no-op.
 */
suspend fun deleteImportedIfUnpublished(
    published: Boolean,
    imported: PhotoRef?,
    photos: PhotoStore,
) {
    // A null import or a published entry leaves the file untouched.
    if (!published) imported?.let { photos.delete(it) }
}
