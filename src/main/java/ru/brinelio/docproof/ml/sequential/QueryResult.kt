package ru.brinelio.docproof.ml.sequential

import ru.brinelio.docproof.vector.store.VectorStore

/**
 * Результат RAG-запроса.
 */
data class QueryResult(
    val answer: String,
    val evidences: List<VectorStore.Evidence>,
    val latencyMs: Long,
)
