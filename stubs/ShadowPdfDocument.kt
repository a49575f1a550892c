// Stand-in for the platform's PDF renderer, which Robolectric lacks (without it PdfDocument.startPage throws
// and the report fails). A document and its pages get handles, the pages' (legacy, recording) canvases keep
// the text drawn on them, and writeTo puts out that text line by line: on this host the report file holds
// the text the report drew, not a PDF. Applied to every Robolectric run through robolectric.properties.
package ru.calrabex.diary.stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val canvases = mutableListOf<Canvas>()

    @Implementation protected fun nativeCreateDocument(): Long = 1

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        Shadow.directlyOn<PdfDocument.Page, PdfDocument>(
            real, PdfDocument::class.java, "startPage", ClassParameter.from(PdfDocument.PageInfo::class.java, info)
        ).also { canvases += it.canvas }

    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) =
        canvases.map { Shadow.extract<ShadowLegacyCanvas>(it) }.forEach { page ->
            repeat(page.textHistoryCount) { out.write((page.getDrawnTextEvent(it).text + "\n").toByteArray()) }
        }

    companion object {
        /**
         * Width, height and the content rectangle are ignored: each page gets the native handle of
         * a fresh default Canvas, where the real renderer makes a page of those dimensions.
         */
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callInstanceMethod(Canvas(), "getNativeCanvasWrapper")
    }
}
