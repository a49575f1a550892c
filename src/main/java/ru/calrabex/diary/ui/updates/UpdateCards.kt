/*
 * Builds the Compose UI for app updates: a dismissible notice card, a settings card with status
 * text, shared download and install controls, a background-notification toggle, and a remembered
 * install action. The cards collect AppUpdateController.state with lifecycle awareness and draw
 * everything from UpdateUiState flags (checking, downloading, ready, decision, error). Button
 * presses call back into the controller (download, cancelDownload, dismiss, check), and the
 * results return through that same state stream. Installing is handled separately:
 * rememberUpdateInstallAction returns a lambda whose type matches the onInstall parameters. That
 * lambda asks AndroidUpdateFeature for an intent, starts it, and reports failures in a dialog.
 */
package ru.calrabex.diary.ui.updates

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol
import ru.calrabex.diary.updates.AndroidUpdateFeature
import ru.calrabex.diary.updates.AppUpdateController
import ru.calrabex.diary.updates.UpdateDecision
import ru.calrabex.diary.updates.UpdateNotifications
import ru.calrabex.diary.updates.UpdateUiState

@Composable
fun rememberUpdateInstallAction(feature: AndroidUpdateFeature): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Guards against overlapping install attempts. It is true from the press until the launched
    // coroutine finishes, so repeated taps during that time do nothing.
    val installing = remember { mutableStateOf(false) }
    // Any non-null message shows the dialog below. Dismissing the dialog or pressing its button
    // sets the message back to null, which hides it.
    val installError = remember { mutableStateOf<String?>(null) }
    installError.value?.let { message ->
        AlertDialog(onDismissRequest = { installError.value = null }, confirmButton = {
            TextButton({ installError.value = null }) {
                Text("Понятно")
            }
        }, title = {
            Text("Установка обновления")
        }, text = { Text(message) })
    }
    // The lambda is rebuilt only when feature, context or scope changes. Because of this, callers
    // get a stable function reference across recompositions.
    return remember(feature, context, scope) {
        {
            if (!installing.value) {
                installing.value = true
                scope.launch {
                    // Opens the system installer for the verified package, or the settings screen that
                    // grants the install permission.
                    var intent: Intent? = null
                    // intent stays null if prepareInstall throws. The catch block uses this to
                    // tell a preparation failure apart from a failure to start the activity.
                    try {
                        intent = feature.prepareInstall()
                        context.startActivity(intent)
                        // The install is left for the next press, after the user has granted the
                        // permission.
                        if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) installError.value = "Разрешите установку для «Ладени», вернитесь в приложение и снова нажмите «Установить обновление»."
                    } catch (error: CancellationException) {
                        // Rethrows coroutine cancellation so the coroutine actually stops, instead
                        // of the cancellation being shown to the user as an install error.
                        throw error
                    } catch (exception: Exception) {
                        // A null intent means prepareInstall failed, so the user is told the file
                        // is damaged or unavailable. A non-null intent means only startActivity
                        // failed, and the user is told to retry.
                        installError.value = if (intent == null) "Файл повреждён или недоступен. Пожалуйста, загрузите обновление ещё раз."
                        else "Не удалось открыть установщик. Попробуйте ещё раз. Скачанный файл сохранён до закрытия приложения."
                    } finally {
                        // Runs on success, failure and cancellation alike, so the next press is
                        // always accepted again.
                        installing.value = false
                    }
                }
            }
        }
    }
}

@Composable
fun UpdateNotice(controller: AppUpdateController, onInstall: () -> Unit) {
    val state by controller.state.collectAsStateWithLifecycle()
    // Nothing is composed at all while the controller reports the notice as hidden.
    if (!state.noticeVisible) return
    // Wrapping controller::dismiss in remember keeps one function instance per controller. This
    // avoids passing a fresh reference to the card on every recomposition.
    UpdateNoticeCard(state, remember(controller) { controller::dismiss }) { UpdateDownloadControls(state, controller, onInstall) }
}

@Composable
fun UpdateNoticeCard(state: UpdateUiState, dismiss: () -> Unit, controls: @Composable () -> Unit) = run {
    // Release notes are hidden at large font scales to keep the card compact
    val largeText = LocalDensity.current.fontScale > 1.30f
    Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("updates.notice"), MaterialTheme.shapes.large, MaterialTheme.colorScheme.secondaryContainer) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // state.manifest must be non-null whenever the notice is visible, because the !!
                // here throws otherwise.
                Text("Обновление ${state.manifest!!.versionName}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The dismiss button is hidden during a download, so the notice cannot be put off
                // while bytes are still arriving.
                if (!state.downloading) IconButton(dismiss, Modifier.size(48.dp)) {
                    DiaryIcon(DiarySymbol.Close, "Отложить обновление")
                }
            }
            // Notes are shown only in the idle state: not downloading and not yet ready. They are
            // cut to 160 characters first, then limited to two lines with an ellipsis.
            if (!largeText && !state.downloading && !state.ready) Text(state.manifest!!.releaseNotes.take(160), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth())
            controls()
        }
    }
}

@Composable
fun UpdateSettingsCard(controller: AppUpdateController, notifications: UpdateNotifications? = null, onInstall: () -> Unit) {
    val state by controller.state.collectAsStateWithLifecycle()
    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth().padding(16.dp).testTag("updates.settings"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Обновления", style = MaterialTheme.typography.titleMedium)
            Text("Ладени · версия ${state.installed.versionName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (!state.enabled) Text("Это тестовая копия. Обновления доступны в основном приложении «Ладени».", style = MaterialTheme.typography.bodyMedium)
            else {
                // Branch order matters here. checking wins over any earlier decision, so a recheck
                // shows the progress text even if an update was already found. The "latest
                // version" text appears only after a check whose decision was neither AVAILABLE
                // nor INCOMPATIBLE.
                val status = when {
                    state.checking -> "Проверяем обновления…"
                    state.decision == UpdateDecision.AVAILABLE -> "Доступна версия ${state.manifest!!.versionName}"
                    state.decision == UpdateDecision.INCOMPATIBLE -> "Новая версия требует более новой версии Android. Текущим дневником можно пользоваться дальше."
                    state.checked -> "У вас последняя известная версия"
                    else -> "Приложение проверяет обновления при открытии"
                }
                Text(status, style = MaterialTheme.typography.bodyMedium)
                // When an update is available, state.error is not shown here, because
                // UpdateDownloadControls already shows it. This keeps the message from appearing
                // twice.
                if (state.decision == UpdateDecision.AVAILABLE) { Text(state.manifest!!.releaseNotes, style = MaterialTheme.typography.bodyMedium); UpdateDownloadControls(state, controller, onInstall) }
                else state.error?.let { UpdateError(it) }
                // The button is disabled while a check or a download is running, so a manual check
                // cannot overlap either of them.
                OutlinedButton(remember(controller) { { controller.check(true) } }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("updates.check"), shape = MaterialTheme.shapes.medium, enabled = !state.checking && !state.downloading) { Text("Проверить сейчас") }
                if (notifications != null) UpdateNotificationSetting(notifications)
            }
        }
    }
}

@Composable
fun UpdateNotificationSetting(notifications: UpdateNotifications) {
    // On unsupported devices the whole section is left out, including its divider.
    if (!notifications.supported) return
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // Both values are read once for each notifications instance, then read again on every resume.
    // The user may change them in system settings while away from the app.
    val active = remember(notifications) { mutableStateOf(notifications.isEnabled()) }
    val authorized = remember(notifications) { mutableStateOf(notifications.canNotify()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Once the permission dialog returns, the grant status is read again and schedule() is called,
    // whatever the user chose.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { authorized.value = notifications.canNotify(); notifications.schedule() }
    DisposableEffect(notifications, lifecycle) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) { active.value = notifications.isEnabled(); authorized.value = notifications.canNotify() } }
        // The observer is removed when the composable leaves or its keys change, so an old
        // lifecycle owner is not kept registered.
        lifecycle.lifecycle.addObserver(observer); onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Уведомлять об обновлениях", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // The switch shows the value read back from notifications.isEnabled(), not the requested
            // one, so it reflects what was actually stored.
            Switch(active.value, { enabled -> notifications.setEnabled(enabled); active.value = notifications.isEnabled(); authorized.value = notifications.canNotify() }, Modifier.testTag("updates.notifications.toggle"))
        }
        Text("Фоновая проверка примерно раз в 2 часа при наличии интернета. Android может её отложить. Установка — только с вашего согласия.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The prompt appears only in the mismatch case: the user turned notifications on, but
        // Android still refuses to post them.
        if (active.value && !authorized.value) {
            Text("Уведомления пока запрещены в Android. Проверка в приложении остаётся доступна.", style = MaterialTheme.typography.bodySmall)
            OutlinedButton({
                // Clears the previous failure at the start of each attempt, so a stale message
                // does not stay on screen after a retry.
                error.value = null
                try {
                    // The runtime request is used only on Android 13 and above, and only if
                    // permission was never granted or asked for. Marking it as asked before
                    // launching means the next press opens the settings screen instead. Older
                    // versions always open the settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifications.permissionGranted() && !notifications.permissionWasAsked()) { notifications.markPermissionAsked(); permission.launch(Manifest.permission.POST_NOTIFICATIONS) } else context.startActivity(notifications.settingsIntent())
                } catch (_: Exception) { error.value = "Откройте настройки Android → Приложения → Ладени → Уведомления." }
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("updates.notifications.permission")) { Text("Разрешить уведомления") }
        }
        error.value?.let { UpdateError(it) }
    }
}

@Composable
private fun UpdateDownloadControls(state: UpdateUiState, controller: AppUpdateController, onInstall: () -> Unit) {
    if (state.downloading) {
        // For example, 5,000,000 of 20,000,000 bytes gives 0.25, shown as "25%". toInt truncates,
        // so 0.999 shows as 99%.
        val progress = state.downloadedBytes.toFloat() / state.manifest!!.sizeBytes.toFloat()
        // Passing progress as a lambda lets the indicator read the value when it draws.
        LinearProgressIndicator({ progress }, Modifier.fillMaxWidth().testTag("updates.progress"))
        Text("Скачано ${(progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
        OutlinedButton(controller::cancelDownload, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("updates.cancel")) {
            Text("Отменить скачивание")
        }
    } else {
        // One button serves two roles. It installs through onInstall once the file is ready, and
        // downloads otherwise. The testTag and label follow the same ready flag, and the button is
        // disabled while a check runs.
        Button(if (state.ready) onInstall else controller::download, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(if (state.ready) "updates.install" else "updates.download"), enabled = !state.checking, shape = MaterialTheme.shapes.medium) { Text(if (state.ready) "Установить обновление" else "Скачать обновление") }
    }
    // The error appears beneath the controls in both the downloading and idle states.
    state.error?.let { UpdateError(it) }
}

/**
 * The polite live region makes accessibility services announce a new error when it appears,
 * without interrupting speech already in progress.
 */
@Composable
private fun UpdateError(message: String) = Text(message, Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
