package ru.calrabex.diary.ui

import androidx.compose.runtime.MutableState
import ru.calrabex.diary.settings.DiarySettings
import ru.calrabex.diary.settings.DiarySettingsStore

/**
 * Passes every new settings value to stepReminderIntegrationsUpdate together with the held store
 * and state.
 */
private class StepReminderSettingsUpdater(
    private val store: DiarySettingsStore,
    private val settingsState: MutableState<DiarySettings>,
) : (DiarySettings) -> Unit {
    override fun invoke(newSettings: DiarySettings) {
        stepReminderIntegrationsUpdate(store, settingsState, newSettings)
    }
}
