/*
 * Checks PdfExporter by reading the written file back as text lines, with pages separated by a
 * line that holds only a form feed. One case fixes the order of question, answer, sources and the
 * closing disclaimer; the other shows that a long answer spreads over pages without losing words
 * and still ends with the disclaimer.
 */
package ru.brinelio.docproof.export

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brinelio.docproof.app
import ru.brinelio.docproof.retrieval.EvidenceFragment

@RunWith(RobolectricTestRunner::class)
class PdfExporterTest {
    @Test
    fun exportDrawsQuestionAnswerSourcesAndDisclaimer() {
        val sources = listOf(EvidenceFragment("a", "Устав", 3, text = "Первый"), EvidenceFragment("b", "Приказ", 7, text = "Второй"))
        val file = PdfExporter(app).export(PdfExporter.ExportRequest("Каков срок?", "Десять лет.", sources))
        assertTrue(file.name.endsWith(".pdf"))
        val lines = file.readText().lines()
        // The first two lines are not checked; the labelled sections begin at index 2.
        assertEquals(listOf("Вопрос:", "Каков срок?", "Ответ:", "Десять лет.", "Источники:"), lines.subList(2, 7))
        // Each source is written as a bullet line giving its title, its page and the quoted text.
        assertEquals(listOf("• Устав, стр. 3: «Первый»", "• Приказ, стр. 7: «Второй»"), lines.subList(7, 9))
        assertTrue(lines.last().startsWith("Ответ сформирован локально на устройстве"))
    }

    @Test
    fun aLongAnswerGoesOnToNewPagesAndKeepsTheDisclaimer() {
        val answer = (1..3000).joinToString(" ") { "слово$it" }
        // Splitting on the form-feed separator gives one string per page.
        val pages = PdfExporter(app).export(PdfExporter.ExportRequest("Каков срок?", answer, emptyList())).readText().split("\n\u000c\n")
        assertTrue(pages.size > 1)
        val lines = pages.flatMap { it.lines() }
        // Joining the lines between the two headers with spaces gives back the answer exactly, so
        // wrapping breaks only at spaces and no word goes missing across pages.
        assertEquals(answer, lines.subList(lines.indexOf("Ответ:") + 1, lines.indexOf("Источники:")).joinToString(" "))
        assertTrue(lines.last().startsWith("Ответ сформирован локально на устройстве"))
    }
}
