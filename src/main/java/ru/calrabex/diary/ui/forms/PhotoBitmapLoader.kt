/*
 * Suspending load finds the photo reference by id and decodes its file through ImagePreparation
 * with 800. An unknown id yields null.
 */
package ru.calrabex.diary.ui.forms

import android.graphics.Bitmap

import ru.calrabex.diary.media.ImagePreparation
import ru.calrabex.diary.media.PhotoStore

internal class PhotoBitmapLoader(private val photos: PhotoStore, private val id: String) {

    suspend fun load(): Bitmap? = photos.find(id)?.let { ref ->
        ImagePreparation.bitmap(photos.file(ref), 800)
    }
}
