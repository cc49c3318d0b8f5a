package ru.brinelio.docproof.ingestion

import java.io.File
import ru.brinelio.docproof.chunking.DocxParagraph

class DocxTextExtractor(private val file: File) : DocumentExtractor {
    override suspend fun extractPages(): List<ExtractedPage> {
        // Mock DOCX parse
        val text = file.readText().take(500).ifEmpty { "Текст из DOCX документа для индексации." }
        // IngestionPipeline chunks DOCX from these paragraphs only, so the page text never reaches
        // the chunker.
        val paragraphs = listOf(
            DocxParagraph("Содержимое документа для индексации.", "p1", 1)
        )
        return listOf(ExtractedPage(text, 1, paragraphs))
    }
}
