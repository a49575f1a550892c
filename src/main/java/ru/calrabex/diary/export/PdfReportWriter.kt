/*
 * Renders a diary report as a paginated PDF and writes it to the given stream. Nested helpers
 * share the open page, its number and the vertical cursor y. room opens a new page when content
 * would pass BOTTOM, newPage draws the header, and closePage stamps the footer. Each day prints a
 * date heading, stool status, entries with fields and optional photos, then its note.
 */
package ru.calrabex.diary.export

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.OutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.media.ImagePreparation

/**
 * photoFile turns each entry's PhotoRef into the image file that is decoded and drawn.
 */
internal class PdfReportWriter(private val photoFile: (PhotoRef) -> File) {
    fun write(report: DiaryReport, output: OutputStream) {
        val document = PdfDocument()
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 11f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        val heading = Paint(body).apply { textSize = 15f; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
        val label = Paint(body).apply { textSize = 12f; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
        val small = Paint(body).apply { textSize = 9f; color = Color.DKGRAY }
        var page: PdfDocument.Page? = null
        var pageNumber = 0
        var y = 0f
        // Draws the page number at BOTTOM + 26 = 810pt and finishes the page. Setting page to null
        // stops the finally block from finishing it twice.
        fun closePage() {
            page?.let {
                it.canvas.drawText("Страница $pageNumber", MARGIN, BOTTOM + 26f, small)
                document.finishPage(it)
            }
            page = null
        }
        // Opens a 595x842pt (A4) page, throws IllegalArgumentException past page 500, and puts the
        // cursor at 78 below the header.
        fun newPage() {
            closePage()
            pageNumber++
            require(pageNumber <= 500) { "Отчёт слишком большой. Выберите меньший период." }
            val info = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
            page = document.startPage(info)
            val canvas = page!!.canvas
            canvas.drawText("Дневник питания и самочувствия", MARGIN, 38f, heading)
            canvas.drawText("Записанные данные; пустые поля отмечены явно", MARGIN, 55f, small)
            y = 78f
        }
        // Example: with y = 770, a 16pt line gives 786, which is past 784, so a new page starts
        // with y at 78.
        fun room(height: Float) { if (page == null || y + height > BOTTOM) newPage() }
        // Each wrapped line advances y by textSize + 5, which is 16pt for body text; y is the text
        // baseline.
        fun paragraph(text: String, style: Paint = body) {
            reportTextLines(text, WIDTH) { value, start, end, width ->
                style.breakText(value, start, end, true, width, null)
            }.forEach { line ->
                val h = style.textSize + 5f
                room(h)
                page!!.canvas.drawText(line.trimEnd(), MARGIN, y, style)
                y += h
            }
        }

        try {
            newPage()
            if (report.days.isEmpty()) paragraph("За выбранный период записей нет.")
            // Reserving 52pt moves the date heading and its first lines to a new page together
            // when they would not fit.
            report.days.forEach { day ->
                room(52f); y += 8f
                paragraph(LocalDate.parse(day.date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), heading)
                paragraph("Стул за день: ${day.stoolStatus}")
                day.entries.forEach { entry ->
                    room(42f); y += 7f
                    paragraph(entry.title, label)
                    entry.fields.forEach { (name, value) -> paragraph("$name: $value") }
                    entry.photo?.let { photo ->
                        val bitmap = ImagePreparation.bitmap(photoFile(photo), 1000)
                        try {
                            // Fit the photo into the content width and at most 180pt of height
                            val scale = minOf(WIDTH / bitmap.width, 180f / bitmap.height)
                            val w = bitmap.width * scale; val h = bitmap.height * scale
                            room(h + 20f); page!!.canvas.drawBitmap(bitmap, null, RectF(MARGIN, y, MARGIN + w, y + h), null); y += h + 16f
                        } finally { bitmap.recycle() }
                    }
                }
                room(40f); y += 10f; paragraph("Заметка дня", label); paragraph(day.note)
                room(15f); y += 12f
            }
            // The last page needs its footer and must be finished before writeTo.
            closePage()
            document.writeTo(output)
        } finally {
            // Finishes a page left open by a failure before the document is closed.
            page?.let(document::finishPage)
            document.close()
        }
    }

    companion object {
        /**
         * The margins and WIDTH add up to the page width: 36 + 523 + 36 = 595.
         */
        private const val MARGIN = 36f
        private const val WIDTH = 523f
        private const val BOTTOM = 784f
    }
}
