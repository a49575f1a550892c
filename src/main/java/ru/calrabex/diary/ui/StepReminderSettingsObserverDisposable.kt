package ru.calrabex.diary.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class StepReminderSettingsObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Detaches the observer when the effect is disposed, so lifecycle events stop arriving.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
