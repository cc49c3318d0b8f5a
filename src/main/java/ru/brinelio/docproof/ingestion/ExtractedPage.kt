/*
 * One page's text, its 1-based number, and any DOCX paragraphs.
 */
package ru.brinelio.docproof.ingestion

import ru.brinelio.docproof.chunking.DocxParagraph

data class ExtractedPage(val text: String, val pageNumber: Int, val paragraphs: List<DocxParagraph> = emptyList())
