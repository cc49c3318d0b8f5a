package ru.brinelio.docproof.ingestion

/**
 * Turns a file into pages: a PDF gives one page per PDF page, a DOCX one page holding its
 * paragraphs.
 */
interface DocumentExtractor {
    suspend fun extractPages(): List<ExtractedPage>
}
