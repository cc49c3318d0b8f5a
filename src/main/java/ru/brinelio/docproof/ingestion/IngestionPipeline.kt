/*
 * Ingests one file into a vector store. It picks an extractor by file suffix, extracts every page,
 * and only then loads the embedding model. For each page it reports progress, chunks the page by
 * format, embeds each chunk and inserts the vector with its metadata. The model is unloaded in a
 * finally block.
 */
package ru.brinelio.docproof.ingestion

import java.io.File
import ru.brinelio.docproof.chunking.ChunkingStrategy
import ru.brinelio.docproof.ml.embedding.EmbeddingEngine
import ru.brinelio.docproof.vector.store.VectorStore

class IngestionPipeline(private val file: File) {
    suspend fun process(
        docId: String,
        vectorStore: VectorStore,
        embeddingEngine: EmbeddingEngine,
        onProgress: suspend (currentPage: Int, totalPages: Int) -> Unit
    ) {
        // The suffix check ignores case, so "Report.PDF" takes the PDF path; any other suffix
        // throws before any extraction or model loading.
        val extractor = when {
            file.name.endsWith(".pdf", ignoreCase = true) -> PdfTextExtractor(file)
            file.name.endsWith(".docx", ignoreCase = true) -> DocxTextExtractor(file)
            else -> throw UnsupportedOperationException("Unsupported format: ${file.extension}")
        }

        val pages = extractor.extractPages()
        // Loaded only after extraction succeeds; the finally unloads it even if embedding or
        // insert throws. Without a model embed() gives empty vectors, so nothing is stored then.
        if (!embeddingEngine.load()) throw IllegalStateException("Embedding model not loaded")
        try {
            // Progress is reported 1-based before the page is chunked; a DOCX always gives one
            // page, so it reports (1, 1) once.
            pages.forEachIndexed { i, page ->
                onProgress(i + 1, pages.size)
                
                // The when above allows only these two extractors; the else branch only satisfies
                // the compiler.
                val chunksRaw = when(extractor) {
                    is PdfTextExtractor -> ChunkingStrategy.chunkPdfPage(page.text, page.pageNumber, docId)
                    is DocxTextExtractor -> ChunkingStrategy.chunkDocxParagraphs(page.paragraphs, docId)
                    else -> emptyList()
                }

                // Chunks are embedded and inserted one at a time, so an exception partway leaves
                // the chunks already inserted in the store.
                chunksRaw.forEach { rawChunk ->
                    val vector = embeddingEngine.embed(rawChunk.text)
                    vectorStore.insert(
                        vector,
                        VectorStore.ChunkMeta(
                            docId = rawChunk.docId,
                            pageNumber = rawChunk.pageNumber,
                            paragraphAnchor = rawChunk.paragraphAnchor,
                            charStart = rawChunk.charStart,
                            charEnd = rawChunk.charEnd,
                            bboxList = "[]",
                            fragmentText = rawChunk.text
                        )
                    )
                }
            }
        } finally {
            // Runs on success and on any exception after the model loaded.
            embeddingEngine.unload()
        }
    }
}
