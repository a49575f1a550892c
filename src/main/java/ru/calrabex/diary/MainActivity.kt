/*
 * Hosts the diary's Compose UI and sends update-related intents to the app's update navigation. In
 * onCreate the activity routes its launch intent, builds a DayViewModel from the application's
 * repository, and sets content where an update notice can appear above the diary host. The diary
 * host gets an integration chain built from the application's services, with the view model's save
 * passed in. onNewIntent routes intents that arrive while the activity is alive, and onResume
 * restarts the step service if enabled and refreshes checklist reminders each time the activity
 * returns to the foreground.
 */
package ru.calrabex.diary

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.calrabex.diary.steps.SensorStepService
import ru.calrabex.diary.ui.exportIntegrations
import ru.calrabex.diary.ui.photoAiIntegrations
import ru.calrabex.diary.ui.RetainedDiaryHost
import ru.calrabex.diary.ui.stepReminderIntegrations
import ru.calrabex.diary.ui.theme.DiaryTheme
import ru.calrabex.diary.ui.today.DayViewModel
import ru.calrabex.diary.ui.updates.UpdateNotice
import ru.calrabex.diary.ui.updates.rememberUpdateInstallAction

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as DiaryApplication
        routeUpdateIntent(intent)

        setContent {
            DiaryTheme {
                // A factory is needed because DayViewModel takes the repository and a
                // SavedStateHandle; viewModel() runs it only when no instance exists yet, so
                // recomposition and configuration changes reuse the same model.
                val viewModel: DayViewModel = viewModel(
                    factory = object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(
                            modelClass: Class<T>,
                            extras: CreationExtras,
                        ): T = DayViewModel(app.repository, extras.createSavedStateHandle()) as T
                    },
                )
                Column(Modifier.fillMaxSize()) {
                    // A newer version found by the update check shows above the app.
                    if (app.updates.controller.state.collectAsState().value.noticeVisible) {
                        Box(Modifier.statusBarsPadding()) { UpdateNotice(app.updates.controller, rememberUpdateInstallAction(app.updates)) }
                    }
                    RetainedDiaryHost(
                        model = viewModel,
                        coordinator = app.exports,
                    ) {
                        // The integrations nest: the photo ones sit innermost, the step reminder
                        // layer wraps them with viewModel::save, and the export layer is
                        // outermost, sharing app.exports with the host.
                        exportIntegrations(
                            base = stepReminderIntegrations(
                                integrations = photoAiIntegrations(app),
                                saveRecord = viewModel::save,
                            ),
                            coordinator = app.exports,
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return the new one, not the one
        // that first launched the activity.
        setIntent(intent)
        routeUpdateIntent(intent)
    }

    // Opens the updates screen for the updates action, then clears the action on the intent.
    private fun routeUpdateIntent(intent: Intent?) {
        // Clearing the action afterwards means passing the same intent object through here again
        // does nothing.
        if (intent?.action == "ru.calrabex.diary.action.OPEN_UPDATES") {
            (application as DiaryApplication).updateNavigation.request()
            intent.action = null
        }
    }

    override fun onResume() {
        super.onResume()
        SensorStepService.resumeIfEnabled(this)
        (application as DiaryApplication).checklistReminders.refresh()
    }
}
