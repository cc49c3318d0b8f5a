package ru.brinelio.docproof.ml.sequential

import ru.brinelio.docproof.core.device.DeviceTier
import ru.brinelio.docproof.ml.embedding.EmbeddingEngine
import ru.brinelio.docproof.ml.inference.LlmEngine
import ru.brinelio.docproof.vector.store.VectorStore

/**
 * Оркестратор последовательного инференса:
 * Embedding → [выгрузка] → ANN search → [LLM] → генерация → [выгрузка]
 */
class SequentialInferenceManager(
    private val tier: DeviceTier,
    private val embeddingEngine: EmbeddingEngine,
    private val llmEngine: LlmEngine
) {
    private val maxTokens = tier.maxContextTokens()

    /**
     * Полный RAG-цикл для одного запроса.
     *
     * @param userQuery Запрос пользователя
     * @param vectorStore Хранилище векторов
     * @param onToken Колбэк для стриминга токенов в UI
     * @return Результат с ответом и evidence
     */
    suspend fun query(
        userQuery: String,
        vectorStore: VectorStore,
        onToken: (String) -> Unit,
    ): QueryResult {
        val startedAt = System.currentTimeMillis()
        // === ПРОХОД 1: Только embedding ===
        embeddingEngine.load()
        // The embedding model is unloaded before the LLM loads, so the two models are never
        // resident at the same time.
        val queryVector = embeddingEngine.embed(userQuery)
        // Takes the 5 nearest fragments; the same list feeds the prompt and is returned in the
        // result.
        val evidences = vectorStore.search(queryVector, 5)
        embeddingEngine.unload()

        // === ПРОХОД 2: Только LLM ===
        val context = buildContext(userQuery, evidences, maxTokens)
        llmEngine.load()
        // maxTokens is both the context budget and the generation limit. The model is unloaded
        // even when generation throws or is cancelled.
        val answer = try {
            llmEngine.generateStreaming(context, maxTokens, onToken)
        } finally {
            llmEngine.unload()
        }

        return QueryResult(answer, evidences, System.currentTimeMillis() - startedAt)
    }

    companion object {
        private const val CHARS_PER_TOKEN = 4

        /**
         * Строит контекст для LLM с учётом бюджета токенов устройства.
         */
        fun buildContext(query: String, evidences: List<VectorStore.Evidence>, maxTokens: Int): String {
            val sys = "Отвечай только на основе предоставленных фрагментов. Если ответа нет — сообщи об этом явно."

            val chunks = evidences.joinToString("\n---\n") { ev ->
                "[${ev.docTitle}, стр.${ev.pageNumber}]: ${ev.fragmentText}"
            }

            fun layout(fragments: String) = """
                $sys

                Фрагменты:
                $fragments

                Вопрос: $query
            """.trimIndent()
            val full = layout(chunks)

            // Обрезка по лимиту токенов
            return if (full.length > maxTokens * CHARS_PER_TOKEN) {
                // Tokens are estimated at 4 characters each, so 2048 tokens keep 8192 characters.
                // The cut drops the fragments' tail, so the instruction and the question stay.
                val excess = full.length - maxTokens * CHARS_PER_TOKEN
                layout(chunks.dropLast(excess))
            } else {
                full
            }
        }
    }
}
