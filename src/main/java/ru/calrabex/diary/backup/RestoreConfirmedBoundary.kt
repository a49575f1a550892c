package ru.calrabex.diary.backup

import java.io.File
import ru.calrabex.diary.domain.DiarySnapshot

internal class RestoreConfirmedBoundary(
    private val coordinator: ExportOperationCoordinator,
    private val file: File,
) {
    suspend operator fun invoke(assignToday: suspend (DiarySnapshot, () -> Unit) -> Unit) {
        // A configured restoreFactory replaces the default DiaryBackup, and both receive the same
        // assignToday.
        val backup = coordinator.restoreFactory?.invoke(assignToday) ?: DiaryBackup(
            context = coordinator.context,
            repository = coordinator.repository,
            photos = coordinator.photos,
            clearAiConnection = coordinator.clearAiConnection,
            assignToday = assignToday,
        )
        val restore = RestoreFromFile(file, coordinator, backup)
        // The restore runs only inside the coordinator's restore boundary.
        coordinator.restoreBoundary(restore)
    }
}
