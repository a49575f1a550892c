/*
 * Builds the DiaryIntegrations bundle that wires the AI chat, meal photo tools, access summary and
 * update card into the host screens. It collects the access state and an access revision from the
 * application's access coordinator, and runs effects that prepare access, mirror its loading flag
 * into the chat controller, reset chat work when the revision rises and check for updates once.
 * One shared boolean controls the AI settings dialog. Every entry point that offers settings,
 * including the summary card, the photo tools and the chat, only sets that boolean to true.
 */
package ru.calrabex.diary.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.calrabex.diary.DiaryApplication
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.chat.ChatDraftSeed
import ru.calrabex.diary.ui.chat.ChatScreen
import ru.calrabex.diary.ui.forms.MealPhotoTools
import ru.calrabex.diary.ui.forms.PhotoPreview
import ru.calrabex.diary.ui.settings.AiAccessSummaryCard
import ru.calrabex.diary.ui.settings.AiSettingsScreen
import ru.calrabex.diary.ui.updates.UpdateSettingsCard
import ru.calrabex.diary.ui.updates.rememberUpdateInstallAction

/** Composition root for the AI chat and meal photo tools. */
@Composable
fun photoAiIntegrations(application: DiaryApplication): DiaryIntegrations {
    val photoStore = application.photos
    // remember keeps one AiClient across recompositions, so the photo tools keep receiving the
    // same client.
    val client = remember { AiClient() }
    val accessCoordinator = application.aiAccess
    val aiAccess by accessCoordinator.state.collectAsState()
    val accessRevision by accessCoordinator.accessRevision.collectAsState()
    val access = accessCoordinator
    val showAiSettings = remember { mutableStateOf(false) }
    val hostDensity = LocalDensity.current
    LaunchedEffect(accessCoordinator) { accessCoordinator.prepare() }
    // Keyed on the loading flag, so the chat controller is told again each time loading flips
    // between true and false.
    LaunchedEffect(aiAccess.loading) { application.chat.controller.setAccessPreparing(aiAccess.loading) }
    LaunchedEffect(accessRevision) {
        // Revision 0 is skipped; for example, going from 0 to 1 clears the cached chat attachments
        // and cancels the chat controller's current work, while staying at 0 does nothing.
        if (accessRevision > 0) {
            application.chatAttachments.invalidate()
            application.chat.controller.cancel()
        }
    }
    // Runs when the flag changes and refreshes only when it becomes true, so opening the dialog
    // refreshes access and closing it does not.
    LaunchedEffect(showAiSettings.value) { if (showAiSettings.value) accessCoordinator.refresh() }
    // The updates card in the settings list shows the result of one check per start.
    LaunchedEffect(Unit) { application.updates.controller.check() }
    // The dialog content is wrapped to provide the density captured from the host, so it renders
    // with the same density as the calling screen.
    if (showAiSettings.value) Dialog(
        onDismissRequest = { showAiSettings.value = false },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) { CompositionLocalProvider(LocalDensity provides hostDensity) {
        AiSettingsScreen(aiAccess, accessCoordinator::recover, accessCoordinator::redeem) { showAiSettings.value = false }
    } }
    // The same summary card is shown in the settings list and in the chat.
    val accessSummary: @Composable () -> Unit = { AiAccessSummaryCard(aiAccess) { showAiSettings.value = true } }
    // The meal tools read the current access through lambdas at call time, and also receive
    // accessRevision so they recompose when access changes.
    return DiaryIntegrations(
        settings = {
            accessSummary()
            UpdateSettingsCard(application.updates.controller, application.updateNotifications, rememberUpdateInstallAction(application.updates))
        },
        mealTools = { draft, updateDescription ->
            MealPhotoTools(
                draft, updateDescription, photoStore, client,
                { access.currentAccess()?.shared }, { showAiSettings.value = true }, accessRevision,
                { access.currentAccess() }, access::rejected, { access.requireAccess() }, access::refresh,
            )
        },
        photo = { attachmentId -> PhotoPreview(attachmentId, photoStore) },
        chat = {
            ChatScreen(
                application.chat, application.chatAttachments, null,
                onOpenAiSettings = { showAiSettings.value = true },
            )
        },
        prepareGoalChat = { seed: ChatDraftSeed -> application.chat.drafts.offer(seed) },
        aiAccessSummary = accessSummary,
        updateNavigation = application.updateNavigation,
    )
}
