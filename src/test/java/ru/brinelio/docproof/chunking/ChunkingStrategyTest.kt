/*
 * Checks both chunking rules. PDF page text is cut into 1024-character windows that start 896
 * apart, so neighbouring windows overlap by 128. DOCX paragraphs stay whole up to 1024 characters
 * and are windowed the same way beyond that, with anchors and offsets counted across the joined
 * text.
 */
package ru.brinelio.docproof.chunking

import org.junit.Assert.assertEquals
import org.junit.Test

class ChunkingStrategyTest {
    @Test
    fun pdfPagesSplitInto1024CharacterChunksOverlappingBy128() {
        val chunks = ChunkingStrategy.chunkPdfPage("x".repeat(2000), 4, "doc")
        // Windows start at 0, 896 and 1792, and each is clipped at 2000, so the third window is
        // only 208 characters long.
        assertEquals(listOf(0 to 1024, 896 to 1920, 1792 to 2000), chunks.map { it.charStart to it.charEnd })
        assertEquals(setOf(4), chunks.map { it.pageNumber }.toSet())
        assertEquals(emptyList<Any>(), ChunkingStrategy.chunkPdfPage("", 1, "doc"))
    }

    @Test
    fun docxParagraphsStayWholeUpTo1024AndLongerOnesSplitWithAnchors() {
        val paragraphs = listOf(DocxParagraph("Глава", "p1", 1, "heading 1"), DocxParagraph("y".repeat(1500), "p2", 2))
        val chunks = ChunkingStrategy.chunkDocxParagraphs(paragraphs, "doc")
        // A split paragraph keeps its own anchor with the window's offset inside it appended,
        // giving p2_0 and p2_896.
        assertEquals(listOf("p1", "p2_0", "p2_896"), chunks.map { it.paragraphAnchor })
        assertEquals("[heading 1] Глава", chunks[0].text)
        // "[heading 1] Глава" is 17 characters, and the next paragraph starts at 18, one past its
        // end. Its windows are then 0 and 896 shifted by 18, which gives 18..1042 and 914..1518,
        // where 1518 is 18 + 1500.
        assertEquals(listOf(0 to 17, 18 to 1042, 914 to 1518), chunks.map { it.charStart to it.charEnd })
        assertEquals(listOf(1, 2, 2), chunks.map { it.pageNumber })
    }
}
