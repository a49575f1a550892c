package ru.calrabex.diary.backup

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class RestoreFromFile(
    private val file: File,
    private val coordinator: ExportOperationCoordinator,
    private val restore: DiaryBackup,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // If restore throws, no message is set and cleanup never runs.
        FileInputStream(file).use { input -> restore.restore(input) }
        try {
            // The restore is already committed here, so every cleanup failure still reports
            // success with a draft warning.
            coordinator.afterRestoreCommitted()
            updateMessage("Дневник восстановлен. Подключение к общему ИИ сохранено.")
        } catch (cleanupFailure: CancellationException) {
            updateMessage("Дневник восстановлен. Подключение к общему ИИ сохранено. Не удалось очистить черновик чата. Проверьте его перед отправкой.")
            throw cleanupFailure
        } catch (_: Exception) {
            updateMessage("Дневник восстановлен. Подключение к общему ИИ сохранено. Не удалось очистить черновик чата. Проверьте его перед отправкой.")
        } catch (cleanupFailure: Throwable) {
            updateMessage("Дневник восстановлен. Подключение к общему ИИ сохранено. Не удалось очистить черновик чата. Проверьте его перед отправкой.")
            throw cleanupFailure
        }
    }

    /**
     * Bumps restoreRevision and drops any preview and pending export or share.
     */
    private fun updateMessage(message: String) {
        coordinator.mutable.update { state ->
            state.copy(
                restoreRevision = state.restoreRevision + 1,
                message = message,
                preview = null,
                pendingExport = null,
                pendingShare = null,
            )
        }
    }
}
