package ru.brinelio.docproof.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.brinelio.docproof.retrieval.EvidenceFragment

class PdfExporter(private val context: Context) {

    @Throws(IOException::class)
    fun export(request: ExportRequest): File {
        val doc = PdfDocument()
        // Pages are 595×842 points. Text that passes the bottom margin goes on at the top of a
        // new page of the same size.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create() // A4 @ 72dpi
        var page = doc.startPage(pageInfo)
        var canvas = page.canvas
        fun newPage(): Canvas {
            doc.finishPage(page)
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageInfo.pageWidth, pageInfo.pageHeight, doc.pages.size + 1).create())
            canvas = page.canvas
            return canvas
        }

        val teal = Color.parseColor("#0EC9AE")
        val graphite = Color.parseColor("#1A1B1E")
        val muted = Color.parseColor("#7C7E8A")

        val headingPaint = Paint().apply { textSize = 18f; isFakeBoldText = true; color = teal }
        val bodyPaint = Paint().apply { textSize = 11f; color = graphite; isAntiAlias = true }
        val mutedPaint = Paint().apply { textSize = 9f; color = muted }
        val smallPaint = Paint().apply { textSize = 8f; color = muted }

        var y = TOP_BASELINE
        val margin = 40f
        val lineH = 18f
        fun keepOnPage(height: Float) { if (y + height > BOTTOM_BASELINE) { newPage(); y = TOP_BASELINE } }

        // Заголовок
        canvas.drawText("VectorNode DocProof", margin, y, headingPaint); y += 28f
        canvas.drawText("v${request.appVersion} · ${request.datasetVersion} · ${nowFormatted()}", margin, y, mutedPaint)
        y += 30f
        // apply changes mutedPaint itself, so the 0.5 stroke width stays for all later uses. It
        // only affects lines, not drawText.
        canvas.drawLine(margin, y, 595f - margin, y, mutedPaint.apply { strokeWidth = 0.5f })
        y += 20f

        // Вопрос
        canvas.drawText("Вопрос:", margin, y, bodyPaint.apply { isFakeBoldText = true }); y += lineH
        // bodyPaint is shared, so bold must be switched off again before the body text. Otherwise
        // the query would be drawn bold.
        y = drawWrapped(canvas, request.query, margin, y, 595f - 2 * margin, bodyPaint.apply { isFakeBoldText = false }, ::newPage)
        y += lineH

        // Ответ
        keepOnPage(0f)
        canvas.drawText("Ответ:", margin, y, bodyPaint.apply { isFakeBoldText = true }); y += lineH
        y = drawWrapped(canvas, request.answer, margin, y, 595f - 2 * margin, bodyPaint.apply { isFakeBoldText = false }, ::newPage)
        y += 22f

        // Источники
        keepOnPage(0f)
        canvas.drawText("Источники:", margin, y, bodyPaint.apply { isFakeBoldText = true }); y += lineH
        bodyPaint.apply { isFakeBoldText = false }
        request.evidences.forEach { ev ->
            val ref = "• ${ev.docTitle}, стр. ${ev.pageNumber}: «${ev.text.take(80)}»"
            y = drawWrapped(canvas, ref, margin, y, 595f - 2 * margin, mutedPaint, ::newPage)
            y += 4f
        }

        // Дисклеймер: its rule, gap and two lines take 40 points.
        keepOnPage(40f)
        y = maxOf(y, 680f)
        canvas.drawLine(margin, y, 595f - margin, y, mutedPaint.apply { strokeWidth = 0.5f })
        y += 16f
        drawWrapped(canvas,
            "Ответ сформирован локально на устройстве на основе выбранного корпуса документов. " +
            "VectorNode DocProof не несёт ответственности за интерпретацию нормативных актов.",
            margin, y, 595f - 2 * margin, smallPaint, ::newPage)

        doc.finishPage(page)

        val file = File(context.getExternalFilesDir(null), "vndocproof_export_${System.currentTimeMillis()}.pdf")
        file.parentFile?.mkdirs()
        try {
            FileOutputStream(file).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return file
    }

    /**
     * Returns the baseline for the next line. Each line advances by textSize+4, for example
     * 11+4=15 for body text. Words are split only on single spaces, so newlines are not breaks. A
     * word wider than maxW is never split. Empty text draws nothing and returns y unchanged. A
     * line that would pass BOTTOM_BASELINE goes to TOP_BASELINE on the page newPage starts.
     */
    private fun drawWrapped(canvas: Canvas, text: String, x: Float, y: Float, maxW: Float, paint: Paint, newPage: () -> Canvas): Float {
        var cy = y
        var pageCanvas = canvas
        fun draw(line: String) {
            if (cy > BOTTOM_BASELINE) { pageCanvas = newPage(); cy = TOP_BASELINE }
            pageCanvas.drawText(line, x, cy, paint)
        }
        val words = text.split(" ")
        var line = ""
        for (word in words) {
            val testLine = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(testLine) > maxW && line.isNotEmpty()) {
                draw(line)
                cy += paint.textSize + 4f
                line = word
            } else line = testLine
        }
        if (line.isNotEmpty()) { draw(line); cy += paint.textSize + 4f }
        return cy
    }

    private companion object {
        // The page's 842 points less the bottom margin, and the first baseline of each page.
        const val BOTTOM_BASELINE = 802f
        const val TOP_BASELINE = 50f
    }

    private fun nowFormatted(): String {
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        return fmt.format(Date())
    }

    /**
     * The version fields fall back to fixed defaults when the caller omits them.
     */
    data class ExportRequest(
        val query: String,
        val answer: String,
        val evidences: List<EvidenceFragment>,
        val appVersion: String = "1.0.0",
        val datasetVersion: String = "ds01 v1.0.0",
    )
}
