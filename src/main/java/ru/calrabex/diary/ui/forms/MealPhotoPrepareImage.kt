package ru.calrabex.diary.ui.forms

import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.media.ImagePreparation
import ru.calrabex.diary.media.PhotoStore
import ru.calrabex.diary.media.PreparedImage

/**
 * Preparation works on the file the store resolves for the reference.
 */
private suspend fun prepareImage(photos: PhotoStore, photo: PhotoRef): PreparedImage =
    ImagePreparation.prepare(photos.file(photo))
