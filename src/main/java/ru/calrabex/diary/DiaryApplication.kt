/*
 * Builds the app's shared services, most of them lazily on first access, so each is created once
 * per process and wired to the others through lambdas. The Room database feeds the repository and
 * the photo store, and the repository calls back into the photo store for saved-photo cleanup. AI
 * access, the update watcher and startup cleanup run background work on one IO scope. onCreate
 * schedules update notifications, starts checklist reminders and retries pending photo cleanup.
 */
package ru.calrabex.diary

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.calrabex.diary.ai.AiAccessCoordinator
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.ai.AiSettingsStore
import ru.calrabex.diary.ai.DeviceConnectionStore
import ru.calrabex.diary.ai.clearLegacyAiCredentials
import ru.calrabex.diary.backup.ExportOperationCoordinator
import ru.calrabex.diary.chat.ChatFeature
import ru.calrabex.diary.data.DiaryDatabase
import ru.calrabex.diary.data.RoomDiaryRepository
import ru.calrabex.diary.media.PhotoStore
import ru.calrabex.diary.reminders.ChecklistReminderFeature
import ru.calrabex.diary.steps.withSensorRestoreBoundary
import ru.calrabex.diary.ui.chat.ChatAttachmentGate
import ru.calrabex.diary.updates.AndroidUpdateFeature
import ru.calrabex.diary.updates.UpdateNavigation
import ru.calrabex.diary.updates.UpdateNotifications

class DiaryApplication : Application() {
    val database: DiaryDatabase by lazy {
        // An older installed schema is upgraded one step at a time through these migrations, so a
        // version 1 database passes through 1→2, 2→3 and 3→4 in order.
        Room.databaseBuilder(this, DiaryDatabase::class.java, "diary.db").addMigrations(
            DiaryDatabase.MIGRATION_1_2,
            DiaryDatabase.MIGRATION_2_3,
            DiaryDatabase.MIGRATION_3_4
        ).build()
    }
    val repository: RoomDiaryRepository by lazy {
        // The lambdas read photos only when they are invoked, so building the repository does not
        // force the photo store into existence.
        RoomDiaryRepository(database, { photos.cleanupSaved(it) }, { photos.retryPendingSavedCleanup() })
    }
    /**
     * With a SupervisorJob, a failing child such as the photo cleanup does not cancel siblings
     * like the update-state collector.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val photos: PhotoStore by lazy { PhotoStore(this, database.diaryDao()) }
    val aiConnection: DeviceConnectionStore by lazy { DeviceConnectionStore(this) }
    val aiSettings: AiSettingsStore by lazy { AiSettingsStore(this) }
    val aiAccess: AiAccessCoordinator by lazy {
        // The managed connection is a separate store with its own file, apart from aiConnection.
        AiAccessCoordinator(
            credentials = DeviceConnectionStore(this, "ai-managed-connection.bin", "calrabex-managed-device-connection-v1"),
            client = AiClient(),
            scope = cleanupScope,
            migrateLegacySettings = { aiSettings.clear() }
        )
    }
    val chat: ChatFeature by lazy {
        ChatFeature(
            this,
            rejectStaleRequest = { aiAccess.rejected(it) },
            requireAccess = { aiAccess.requireAccess() },
            invalidateAccess = { aiAccess.refresh() },
            currentAccess = { aiAccess.currentAccess() }
        )
    }
    val chatAttachments = ChatAttachmentGate()
    val updateNotifications: UpdateNotifications by lazy { UpdateNotifications(this) }
    val updateNavigation = UpdateNavigation()
    val checklistReminders: ChecklistReminderFeature by lazy { ChecklistReminderFeature(this) }
    val updates: AndroidUpdateFeature by lazy {
        AndroidUpdateFeature(this).also { updates ->
            cleanupScope.launch {
                // Pairing the manifest with the dismissed flag lets a change to the flag alone
                // pass distinctUntilChanged, though only the manifest is handed on. This collector
                // starts only once the updates property is first read.
                updates.controller.state.map { it.manifest to it.dismissed }.distinctUntilChanged().collect { (manifest, _) ->
                    withContext(Dispatchers.Main.immediate) { updateNotifications.consider(manifest) }
                }
            }
        }
    }
    val exports: ExportOperationCoordinator by lazy {
        ExportOperationCoordinator(
            context = this,
            repository = repository,
            photos = photos,
            clearAiConnection = { clearLegacyAiCredentials(aiSettings, aiConnection) },
            restoreBoundary = { block ->
                chatAttachments.invalidate()
                checklistReminders.withRestoreBoundary {
                    // Attachments are invalidated first, then the reminder, chat and sensor
                    // boundaries nest in that order, so the restore block runs inside all three.
                    chat.controller.withRestoreBoundary {
                        withSensorRestoreBoundary(this@DiaryApplication, repository) { block() }
                    }
                }
            },
            afterRestoreCommitted = {
                chat.drafts.clear()
                aiAccess.refresh()
            }
        )
    }

    override fun onCreate() {
        super.onCreate()
        updateNotifications.schedule()
        checklistReminders.start()
        // Launching this cleanup reads repository, which creates the database as well.
        cleanupScope.launch {
            // Best-effort cleanup; failures are ignored.
            try {
                repository.retryPhotoCleanup()
            } catch (e: Exception) {
            }
        }
    }
}
