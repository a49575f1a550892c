/*
 * Hosts the diary UI around an export or restore operation. RetainedDiaryHost collects the
 * coordinator's state and hands each snapshot to DiaryOperationHost. That host passes the restore
 * revision to the day model, shows the operation's message in a banner the user can hide, and
 * rebuilds the app content when the revision changes. While the operation is busy, a progress
 * dialog that cannot be dismissed and an empty back handler hold the user on this screen.
 * exportIntegrations swaps in a report screen that embeds the export screen on a shared range.
 */
package ru.calrabex.diary.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.calrabex.diary.backup.ExportOperationCoordinator
import ru.calrabex.diary.backup.ExportOperationState
import ru.calrabex.diary.ui.today.DayViewModel

@Composable
fun RetainedDiaryHost(
    model: DayViewModel,
    coordinator: ExportOperationCoordinator,
    integrations: @Composable () -> DiaryIntegrations
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so this
    // shows the latest state the coordinator held when collection last ran.
    val state by coordinator.state.collectAsStateWithLifecycle()
    DiaryOperationHost(state, model, integrations)
}

@Composable
internal fun DiaryOperationHost(
    operation: ExportOperationState,
    model: DayViewModel,
    integrations: @Composable () -> DiaryIntegrations
) {
    // Runs on every recomposition, before DiaryApp below is composed, with the same revision that
    // keys that content.
    model.invalidateAfterRestore(operation.restoreRevision)
    // Holds "revision|message" of the banner the user closed, so the same message stays hidden
    var dismissedRevisionMessage by rememberSaveable { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        // The hide key joins revision and text: after hiding "Готово" at revision 3, the key
        // "3|Готово" matches and the banner stays hidden, but the same text at revision 4 gives
        // "4|Готово" and shows again. rememberSaveable keeps that key across configuration
        // changes.
        val message = operation.message?.takeIf { "${operation.restoreRevision}|$it" != dismissedRevisionMessage }
        if (message != null) {
            Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A polite live region lets accessibility services announce a new message
                    // without interrupting current speech.
                    Text(
                        message,
                        Modifier
                            .weight(1f)
                            .testTag("operation.message")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        style = MaterialTheme.typography.bodyMedium
                    )
                    TextButton(
                        onClick = { dismissedRevisionMessage = "${operation.restoreRevision}|$message" }
                    ) { Text("Скрыть") }
                }
            }
        }
        // Weight 1 gives the app content all height left under the banner, which is zero when no
        // message is shown.
        Box(Modifier.weight(1f)) {
            // A new restore revision recreates the app content from scratch
            key(operation.restoreRevision) { DiaryApp(model = model, integrations = integrations()) }
        }
    }
    if (operation.busy) {
        // The empty handler consumes back presses so nothing behind the dialog navigates while the
        // operation runs.
        BackHandler(enabled = true) {}
        // The empty onDismissRequest and the disabled back and outside dismissal mean the dialog
        // leaves only when busy turns false.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        ) {
            Surface {
                Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 16.dp))
                    Text("Идёт операция с ледженом. Дождитесь завершения.")
                }
            }
        }
    }
}

/**
 * Replaces only report. Every other field of base is kept, and the export screen reads and
 * changes the same range the report screen holds.
 */
@Composable
fun exportIntegrations(
    base: DiaryIntegrations,
    coordinator: ExportOperationCoordinator
): DiaryIntegrations = base.copy(
    report = { end, close ->
        ReportScreen(end, close) { range, setRange ->
            ru.calrabex.diary.ui.settings.ExportBackupScreen(
                coordinator = coordinator,
                selectedRange = range,
                onRangeChange = setRange
            )
        }
    }
)
