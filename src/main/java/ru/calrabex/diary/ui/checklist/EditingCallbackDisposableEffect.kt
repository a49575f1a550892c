package ru.calrabex.diary.ui.checklist

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class EditingCallbackDisposableEffect(
    private val editingCallbackDelegate: State<((Boolean) -> Unit)?>
) : DisposableEffectResult {
    override fun dispose() {
        // The State is read at dispose time, so the latest callback receives false; a null
        // callback is skipped.
        editingCallbackDelegate.value?.invoke(false)
    }
}
