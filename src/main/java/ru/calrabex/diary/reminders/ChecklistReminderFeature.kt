/*
 * Builds a checklist reminder engine from the app repository, a preferences store and an Android
 * notification sink, and runs its work on a background IO scope. Refresh and intent calls launch
 * engine work and return at once. The variants that take `finished` call it in a finally block, so
 * the caller is released even when the work fails or is cancelled. Errors inside this work are
 * swallowed; cancellation is not.
 */
package ru.calrabex.diary.reminders

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.calrabex.diary.DiaryApplication
import ru.calrabex.diary.domain.DiaryRepository

internal const val CHECKLIST_REMINDER_CHANNEL = "checklist-reminders"

class ChecklistReminderFeature(
    context: Context,
    repository: DiaryRepository = (context.applicationContext as DiaryApplication).repository,
) {
    private val appContext = context.applicationContext
    /**
     * The SupervisorJob keeps one failed launch from cancelling the other refreshes running in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val engine = ChecklistReminderEngine(
        repository = repository,
        store = ChecklistPreferencesStore(appContext),
        sink = AndroidChecklistReminderSink(appContext),
    )

    fun start() = refresh()

    fun refresh() {
        scope.launch { safely { engine.refresh() } }
    }

    internal fun refreshAfterSystemEvent(finished: () -> Unit) {
        scope.launch {
            try {
                safely { engine.refresh() }
            } finally {
                finished()
            }
        }
    }

    suspend fun <T> withRestoreBoundary(block: suspend () -> T): T =
        engine.withRestoreBoundary(block)

    internal fun receive(intent: Intent, finished: () -> Unit) {
        scope.launch {
            try {
                safely {
                    val uri = intent.data ?: return@safely
                    if (uri.scheme != "ladeni" || uri.authority != "checklist" || uri.pathSegments.size != 2) return@safely
                    val token = uri.pathSegments[0]
                    val action = runCatching {
                        ChecklistReminderAction.valueOf(uri.pathSegments[1])
                    }.getOrNull() ?: return@safely
                    if (intent.action != ChecklistReminderFeature.ACTION) return@safely
                    engine.handle(token, action)
                }
            } finally {
                finished()
            }
        }
    }

    private suspend fun safely(block: suspend () -> Unit) {
        try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Ошибки фоновой обработки напоминаний игнорируются, отмена пробрасывается дальше.
        }
    }

    companion object {
        const val ACTION = "ru.calrabex.diary.CHECKLIST_REMINDER"
        /**
         * Returns null when the application is not a DiaryApplication, whereas the constructor's
         * default repository cast would throw.
         */
        fun from(context: Context): ChecklistReminderFeature? =
            (context.applicationContext as? DiaryApplication)?.checklistReminders
    }
}

/**
 * Before Android 13 no runtime permission is needed. A missing channel gives null importance,
 * which is allowed; only IMPORTANCE_NONE blocks.
 */
internal fun checklistRemindersCanNotify(context: Context): Boolean =
    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED) &&
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        context.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(CHECKLIST_REMINDER_CHANNEL)
            ?.importance != NotificationManager.IMPORTANCE_NONE
