package ru.calrabex.diary.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.StepSource

/**
 * Adds the steps card to [integrations]. It shows each day's steps from the chosen source and saves
 * the Health Connect total through [onReminderSaved]; opening the manual steps editor makes manual
 * steps the chosen source.
 */
@Composable
fun stepReminderIntegrations(integrations: DiaryIntegrations, onReminderSaved: suspend (DiaryRecord) -> Unit): DiaryIntegrations {
    val context = LocalContext.current
    val settings = rememberStepSettings()
    val save by rememberUpdatedState(onReminderSaved)
    // Remembered, so recomposition hands on the same hooks and equal integrations.
    return remember(integrations, settings) {
        integrations.copy(
            steps = { day, openManual, edit -> StepsCard(day, settings, openManual, edit) { save(it) } },
            selectManualSteps = { chooseStepSource(context, settings, StepSource.MANUAL) },
        )
    }
}
