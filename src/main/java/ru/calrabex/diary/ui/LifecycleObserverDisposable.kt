/*
 * Serves as a DisposableEffect's disposal result, detaching the given lifecycle observer when the
 * effect leaves composition or restarts.
 */
package ru.calrabex.diary.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only this observer from its owner.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
