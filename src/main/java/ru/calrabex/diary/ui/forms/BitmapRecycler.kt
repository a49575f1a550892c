/*
 * Recycles the held bitmap, if there is one, when the Compose effect that returned this result is
 * disposed.
 */
package ru.calrabex.diary.ui.forms

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult

internal class BitmapRecycler(private val owned: Bitmap?) : DisposableEffectResult {

    override fun dispose() {
        owned?.recycle()
    }
}
