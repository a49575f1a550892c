/*
 * Deletes the photo with id previous from the store if it is found, then removes that id from the
 * owned list.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.MutableState
import ru.calrabex.diary.media.PhotoStore

/** Удаляет [previous] с диска и из [ownedIds]. */
suspend fun forgetOwnedPhoto(
    photos: PhotoStore,
    previous: String,
    ownedIds: MutableState<ArrayList<String>>,
) {
    // If no photo is found, the delete is skipped, but the id is still removed from ownedIds
    // below.
    photos.find(previous)?.let { photos.delete(it) }
    // Assigning a new ArrayList replaces the state's value rather than changing the old list;
    // minus drops only the first matching id.
    ownedIds.value = ArrayList(ownedIds.value - previous)
}
