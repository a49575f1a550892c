package ru.calrabex.diary.ui.chat

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ChatPhotoDisposable(private val bitmapState: MutableState<Bitmap?>) : DisposableEffectResult {
    override fun dispose() {
        val bitmap = bitmapState.value
        // Recycle first, then clear the state so nothing draws a recycled bitmap.
        bitmap?.recycle()
        bitmapState.value = null
    }
}
