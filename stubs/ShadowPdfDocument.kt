/*
 * Stand-in for android.graphics.pdf.PdfDocument, a host class that does not work under
 * Robolectric (startPage throws "document is closed!"). A Robolectric shadow, registered for
 * every test in robolectric.properties, so that PdfExporter runs unchanged: each page hands out a
 * canvas that records the text drawn on it (within the page's height, as a page clips what lies
 * below it), and writeTo writes each page's text lines in order, pages parted by a form feed
 * line. It renders no PDF.
 */
package ru.brinelio.docproof.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, TextCanvas>>()

    class TextCanvas(private val pageHeight: Int) : Canvas() {
        val lines = mutableListOf<String>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            if (y <= pageHeight) lines += text
        }
    }

    @Implementation
    fun __constructor__() {}

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = TextCanvas(pageInfo.pageHeight)
        pages += pageInfo to canvas
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        page.isAccessible = true
        return page.newInstance(canvas, pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    fun writeTo(out: OutputStream) {
        out.write(pages.joinToString("\n\u000c\n") { it.second.lines.joinToString("\n") }.toByteArray())
        out.flush()
    }

    @Implementation
    fun close() {}
}
