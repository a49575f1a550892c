package ru.calrabex.diary.ui

import androidx.compose.runtime.MutableState
import ru.calrabex.diary.settings.DiarySettings
import ru.calrabex.diary.settings.DiarySettingsStore

/**
 * Forwards each new settings value, with the held store and state, to
 * stepReminderIntegrationsUpdate.
 */
private class StepSettingsUpdater(
    private val store: DiarySettingsStore,
    private val settingsState: MutableState<DiarySettings>,
) : (DiarySettings) -> Unit {
    override fun invoke(newSettings: DiarySettings) {
        stepReminderIntegrationsUpdate(store, settingsState, newSettings)
    }
}
