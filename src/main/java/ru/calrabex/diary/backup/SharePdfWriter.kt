package ru.calrabex.diary.backup

import java.io.File
import java.io.FileOutputStream

import ru.calrabex.diary.export.DiaryReport
import ru.calrabex.diary.export.PdfReportWriter

internal class SharePdfWriter(
    private val coordinator: ExportOperationCoordinator,
    private val model: DiaryReport,
) {
    suspend operator fun invoke(file: File) {
        // use closes the stream even when the PDF writer throws, so the caller can delete the
        // file.
        FileOutputStream(file).use { output ->
            PdfReportWriter(SharePdfPhotoLookup(coordinator.photos)).write(model, output)
        }
    }
}
