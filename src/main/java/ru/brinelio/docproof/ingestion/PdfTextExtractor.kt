package ru.brinelio.docproof.ingestion

import java.io.File

class PdfTextExtractor(private val file: File) : DocumentExtractor {
    override suspend fun extractPages(): List<ExtractedPage> {
        // Mock PDF parse
        val text = file.readText().take(500).ifEmpty { "Текст из PDF документа для индексации." }
        // The first 500 characters of the file become page 1, with no paragraphs.
        return listOf(ExtractedPage(text, 1))
    }
}
