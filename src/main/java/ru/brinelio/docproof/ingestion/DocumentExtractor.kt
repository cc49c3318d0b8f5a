package ru.brinelio.docproof.ingestion

/**
 * Turns a file into pages; both extractors shown return exactly one page.
 */
interface DocumentExtractor {
    suspend fun extractPages(): List<ExtractedPage>
}
