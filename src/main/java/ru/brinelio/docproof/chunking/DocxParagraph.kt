package ru.brinelio.docproof.chunking

/** Parsed paragraph from a DOCX document. */
data class DocxParagraph(
    val text: String,
    val anchor: String,
    val pageHint: Int,      // docx has no real pages; this is an approximation
    val headingPrefix: String? = null  // set for heading paragraphs
)
