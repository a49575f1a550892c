package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch
import ru.calrabex.diary.R
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionGoalRevision

/**
 * Shows the goal history. The disable dialog stores a new revision with no targets and source
 * DISABLED, starting at the chosen date.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NutritionGoalsScreen(
    history: List<NutritionGoalRevision>,
    record: DiaryRecord,
    onSave: suspend (NutritionGoalRevision) -> Unit,
    loadRevisions: suspend () -> List<NutritionGoalRevision>,
    onBack: () -> Unit,
    onRecordChange: suspend (DiaryRecord) -> Unit,
    today: LocalDate,
    nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    var editorOpen by rememberSaveable { mutableStateOf(false) }
    var confirmDisable by rememberSaveable { mutableStateOf(false) }
    // Held as the ISO text of the date so it can be saved with the instance state. It is compared
    // as text against effectiveFrom.
    var selectedDate by rememberSaveable { mutableStateOf(today.toString()) }
    var saving by rememberSaveable { mutableStateOf(false) }
    // Uses plain remember, so a shown error is cleared when the activity is recreated. The flags
    // above survive recreation.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Stores the revision and runs onDone once it has been saved.
    fun save(revision: NutritionGoalRevision, onDone: () -> Unit) {
        // Ignores a second call while a save is running, so a double tap cannot store two
        // revisions.
        if (saving) return
        saving = true
        error = null
        scope.launch {
            try {
                onSave(revision)
                // Runs only when onSave returns normally. On failure the dialog stays open and
                // shows the error, so the user can retry.
                onDone()
            } catch (t: Throwable) {
                error = repositoryErrorMessage(t)
            } finally {
                // Runs on both success and failure, so the confirm path is re-enabled after any
                // outcome.
                saving = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.goals_title)) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.testTag("goals.back")
                    ) { Text(stringResource(R.string.action_back)) }
                },
                actions = {
                    TextButton(
                        onClick = {
                            error = null
                            editorOpen = true
                        },
                        modifier = Modifier.testTag("goals.edit")
                    ) { Text(stringResource(R.string.goals_change_plan)) }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).testTag("screen.goals"),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            GoalHistoryList(
                revisions = history,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("goals.history")
            )
            Text(text = autoApplyLabel(), style = MaterialTheme.typography.bodyMedium)
        }
    }
    if (confirmDisable) {
        GoalDialog(
            title = stringResource(R.string.goals_disable_title),
            onDismiss = { confirmDisable = false },
            confirmButton = {
                Button(
                    onClick = {
                        save(
                            NutritionGoalRevision(
                                UUID.randomUUID().toString(),
                                selectedDate,
                                nowMillis(),
                                null,
                                GoalSource.DISABLED
                            )
                        ) { confirmDisable = false }
                    },
                    modifier = Modifier.testTag("goals.disableConfirm")
                ) { Text(stringResource(R.string.goals_disable_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDisable = false },
                    modifier = Modifier.testTag("goals.disableCancel")
                ) { Text(stringResource(R.string.action_cancel)) }
            }
        ) {
            Text(
                text = "С выбранной даты цели будут выключены до следующей сохранённой версии. Прошлые дни останутся прежними.",
                style = MaterialTheme.typography.bodyMedium
            )
            // Disabled while saving so the date cannot change after the revision has been built.
            GoalEffectiveDate(
                selectedDate,
                today,
                "goals.disableDate",
                !saving,
                { selectedDate = it }
            )
            // Effective dates are ISO strings, so string order is date order.
            if (history.any {
                // Only later revisions with targets count here. Later disabled revisions need no
                // notice.
                it.targets != null &&
                    it.effectiveFrom > selectedDate
            }
            ) Text(
                text = "Ранее запланированные цели с более поздними датами сохранятся.",
                style = MaterialTheme.typography.bodyMedium
            )
            // Shown inside the dialog because a failed save leaves the dialog open.
            error?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
