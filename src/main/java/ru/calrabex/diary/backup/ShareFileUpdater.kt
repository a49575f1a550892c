package ru.calrabex.diary.backup

import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID

import kotlinx.coroutines.flow.update

internal class ShareFileUpdater(
    private val coordinator: ExportOperationCoordinator,
) {
    suspend operator fun invoke(file: File) {
        // getUriForFile throws if the file lies outside the provider's configured paths.
        val uri: Uri = FileProvider.getUriForFile(
            coordinator.context,
            coordinator.context.packageName + ".files",
            file,
        )
        coordinator.shareFile = file
        // A fresh id per share tells two shares apart.
        coordinator.mutable.update { it.copy(share = ShareReport(UUID.randomUUID().toString(), uri)) }
    }
}
