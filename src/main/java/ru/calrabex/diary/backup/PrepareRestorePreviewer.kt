package ru.calrabex.diary.backup

import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.flow.update

internal class PrepareRestorePreviewer(
    private val coordinator: ExportOperationCoordinator,
) {
    suspend operator fun invoke(candidate: File) {
        val preview = FileInputStream(candidate).use { input ->
            coordinator.backup().preview(input)
        }
        // The previous candidate is deleted only after the new preview succeeds.
        coordinator.candidate?.delete()
        coordinator.candidate = candidate
        coordinator.mutable.update { state ->
            state.copy(preview = preview)
        }
    }
}
