package ru.brinelio.docproof.chunking

object ChunkingStrategy {

    // Fixed chunking: 256-token chunks, 32-token overlap
    // We use character approximation: ~4 chars/token
    const val CHUNK_SIZE_TOKENS = 256
    const val OVERLAP_TOKENS    = 32
    const val CHARS_PER_TOKEN   = 4

    private val chunkChars  = CHUNK_SIZE_TOKENS * CHARS_PER_TOKEN
    private val overlapChars = OVERLAP_TOKENS * CHARS_PER_TOKEN

    data class RawChunk(
        val text: String,
        val docId: String,
        val pageNumber: Int,
        val charStart: Int,
        val charEnd: Int,
        val paragraphAnchor: String = ""
    )

    /**
     * Fixed chunking for PDFs.
     * @param pageText  full text of one PDF page
     * @param pageNumber  page index
     * @param docId  id of the parent document
     */
    fun chunkPdfPage(
        pageText: String,
        pageNumber: Int,
        docId: String
    ): List<RawChunk> {
        val chunks = mutableListOf<RawChunk>()
        var start = 0
        /**
         * An empty page yields no chunks.
         */
        while (start < pageText.length) {
            val end = minOf(start + chunkChars, pageText.length)
            val chunkText = pageText.substring(start, end)
            chunks += RawChunk(
                text = chunkText,
                docId = docId,
                pageNumber = pageNumber,
                charStart = start,
                charEnd = end
            )
            // Stopping at the end avoids a trailing chunk that lies wholly inside the previous
            // one's overlap.
            if (end >= pageText.length) break
            // Each step advances 896 chars (1024 minus 128 overlap). A 2000-char page yields
            // [0,1024), [896,1920) and [1792,2000).
            start += chunkChars - overlapChars
        }
        return chunks
    }

    /**
     * Fixed chunking for DOCX.
     * Paragraphs up to chunkChars are kept whole; longer ones are split into
     * chunkChars segments with overlap.
     * @param paragraphs  parsed paragraphs (text, anchor, pageHint, headingPrefix)
     * @param docId  id of the parent document
     */
    fun chunkDocxParagraphs(
        paragraphs: List<DocxParagraph>,
        docId: String
    ): List<RawChunk> {
        val chunks = mutableListOf<RawChunk>()
        var globalOffset = 0
        paragraphs.forEach { para ->
            val text = para.headingPrefix?.let { "[$it] " }.orEmpty() + para.text
            var start = 0
            // An empty paragraph still yields one empty chunk here.
            if (text.length <= chunkChars) {
                chunks += RawChunk(
                    text = text,
                    docId = docId,
                    pageNumber = para.pageHint,
                    charStart = globalOffset,
                    charEnd = globalOffset + text.length,
                    paragraphAnchor = para.anchor
                )
                // The +1 counts one separator between paragraphs, so offsets run across the whole
                // document.
                globalOffset += text.length + 1
                return@forEach
            }
            while (start < text.length) {
                val end = minOf(start + chunkChars, text.length)
                val chunkText = text.substring(start, end)
                chunks += RawChunk(
                    text = chunkText,
                    docId = docId,
                    pageNumber = para.pageHint,
                    charStart = globalOffset + start,
                    charEnd = globalOffset + end,
                    paragraphAnchor = "${para.anchor}_${start}"
                )
                if (end >= text.length) break
                start += chunkChars - overlapChars
            }
            globalOffset += text.length + 1
        }
        return chunks
    }
}
