package ru.calrabex.diary.backup

import android.net.Uri

private suspend fun exportZip(coordinator: ExportOperationCoordinator, uri: Uri) {
    // "wt" writes over from empty; the stream closes even if export throws.
    requireNotNull(coordinator.context.contentResolver.openOutputStream(uri, "wt")).use { stream ->
        coordinator.backup().export(stream)
    }
}
