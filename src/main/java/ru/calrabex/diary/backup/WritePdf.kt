package ru.calrabex.diary.backup

import android.net.Uri
import ru.calrabex.diary.export.DiaryReport
import ru.calrabex.diary.export.PdfReportWriter

private suspend fun writePdf(coordinator: ExportOperationCoordinator, uri: Uri, report: DiaryReport) {
    // "wt" truncates old bytes; a null stream fails in requireNotNull; use closes it.
    requireNotNull(coordinator.context.contentResolver.openOutputStream(uri, "wt")).use { stream ->
        PdfReportWriter(coordinator.photos::file).write(report, stream)
    }
}
