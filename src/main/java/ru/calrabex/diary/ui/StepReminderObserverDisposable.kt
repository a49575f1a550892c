package ru.calrabex.diary.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class StepReminderObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer on disposal so it no longer receives lifecycle events.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
