/*
 * Feeds real PDF and DOCX files through IngestionPipeline into the app's VectorStore and reads the
 * stored rows back with storedChunks. The ingest helper records each (page, total) progress
 * callback and closes the store after processing. The cases cover PDF page extraction, paragraph
 * anchors for a file written by DocxExporter, refusal of other formats, nothing stored without an
 * embedding model, and heading styles and page breaks read by DocxTextExtractor.
 */
package ru.brinelio.docproof.ingestion

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brinelio.docproof.app
import ru.brinelio.docproof.docx
import ru.brinelio.docproof.export.DocxExporter
import ru.brinelio.docproof.export.PdfExporter
import ru.brinelio.docproof.installModels
import ru.brinelio.docproof.openStore
import ru.brinelio.docproof.paragraphs
import ru.brinelio.docproof.retrieval.EvidenceFragment
import ru.brinelio.docproof.storedChunks
import ru.brinelio.docproof.ml.embedding.EmbeddingEngine

@RunWith(RobolectricTestRunner::class)
class IngestionPipelineTest {
    private fun ingest(file: File, docId: String): List<Pair<Int, Int>> = runBlocking {
        val progress = mutableListOf<Pair<Int, Int>>()
        val store = openStore()
        IngestionPipeline(file).process(docId, store, EmbeddingEngine(app)) { page, total -> progress += page to total }
        store.close()
        progress
    }

    @Test
    fun pdfPagesAreExtractedChunkedAndStored() {
        // Only the embedding model is installed, because ingestion does not use the LLM.
        installModels(llm = false)
        // PDFBox-Android loads its resources through a context and has to be set up before pages
        // with a standard font are built.
        PDFBoxResourceLoader.init(app)
        val pdf = File(app.filesDir, "two-pages.pdf")
        PDDocument().use { doc ->
            listOf("Alpha regulation text", "Beta archive rules").forEach { line ->
                val page = PDPage().also { doc.addPage(it) }
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f)
                    it.showText(line); it.endText()
                }
            }
            doc.save(pdf)
        }
        // Progress is reported once per page, each time with the total of 2.
        assertEquals(listOf(1 to 2, 2 to 2), ingest(pdf, "regs"))
        val rows = storedChunks()
        assertEquals(listOf(1, 2), rows.map { it[1] })
        // trim() allows for whitespace that extraction adds around the page text.
        assertEquals("Alpha regulation text", (rows[0][5] as String).trim())
        assertEquals("Beta archive rules", (rows[1][5] as String).trim())
        // Each short PDF page becomes a single chunk with an empty anchor, starting at 0 and
        // ending at the text's length.
        assertEquals(listOf("regs", 1, "", 0, (rows[0][5] as String).length), rows[0].take(5))
    }

    @Test
    fun docxWrittenByDocxExporterIsIngestedParagraphByParagraph() {
        installModels(llm = false)
        val sources = listOf(EvidenceFragment("a", "Устав", 3, text = "Первый источник"),
            EvidenceFragment("b", "Приказ", 7, text = "Второй источник"))
        val file = DocxExporter(app).export(PdfExporter.ExportRequest("Каков срок?", "Десять лет.", sources))
        // A DOCX with no page breaks is reported as one page of one.
        assertEquals(listOf(1 to 1), ingest(file, "export"))
        val rows = storedChunks()
        // Rows carry anchors p1, p2 and so on, one row per paragraph in document order.
        assertEquals(rows.indices.map { "p${it + 1}" }, rows.map { it[2] })
        val texts = rows.map { it[5] as String }
        val question = texts.indexOf("Каков срок?")
        // The question is not the first paragraph, and the answer sits three paragraphs after it.
        assertTrue(question > 0 && texts[question + 3] == "Десять лет.")
        assertTrue(texts.indexOf("1. Устав, стр. 3") < texts.indexOf("2. Приказ, стр. 7"))
        // The quote paragraph follows its source line and keeps its three leading spaces.
        assertEquals("   «Второй источник»", texts[texts.indexOf("2. Приказ, стр. 7") + 1])
    }

    @Test(expected = UnsupportedOperationException::class)
    fun otherFormatsAreRefused() {
        ingest(File(app.filesDir, "notes.txt").apply { writeText("text") }, "notes")
    }

    @Test
    fun withoutAnEmbeddingModelNothingIsStored() {
        // This test installs no model, so EmbeddingEngine has none to load and process throws.
        assertThrows(IllegalStateException::class.java) { ingest(docx("plain.docx", paragraphs("Текст")), "plain") }
        // No rows are written before the failure.
        assertEquals(0, storedChunks().size)
    }

    @Test
    fun docxHeadingsGetTheirStyleNameAndPageBreaksMoveThePage() = runBlocking {
        // Style id "1" resolves through styles.xml to the name "heading 1", which becomes the
        // paragraph's headingPrefix.
        val body = "<w:p><w:pPr><w:pStyle w:val=\"1\"/></w:pPr><w:r><w:t>Глава</w:t></w:r></w:p>" +
            paragraphs("Текст") + "<w:p><w:r><w:br w:type=\"page\"/></w:r><w:r><w:t>Дальше</w:t></w:r></w:p>"
        val styles = "<w:style w:styleId=\"1\"><w:name w:val=\"heading 1\"/></w:style>"
        // The extractor returns a single page for the whole document; breaks show only in each
        // paragraph's pageHint.
        val page = DocxTextExtractor(docx("rules.docx", body, styles)).extractPages().single()
        assertEquals(listOf("heading 1", null, null), page.paragraphs.map { it.headingPrefix })
        assertEquals(listOf(1, 1, 2), page.paragraphs.map { it.pageHint })
        // The page text joins paragraphs with newlines and leaves out heading prefixes.
        assertEquals("Глава\nТекст\nДальше", page.text)
    }
}
