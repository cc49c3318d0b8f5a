/*
 * Answers questions end to end over a two-document DOCX corpus. Each document is ingested with
 * EmbeddingEngine into the VectorStore, and then SequentialInferenceManager at tier B embeds the
 * question, retrieves evidence and streams generated pieces through a callback. The cases cover a
 * found answer, an unrelated question, a missing LLM model, and buildContext's budget cut.
 */
package ru.brinelio.docproof.ml

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brinelio.docproof.app
import ru.brinelio.docproof.core.device.DeviceTier
import ru.brinelio.docproof.docx
import ru.brinelio.docproof.ingestion.IngestionPipeline
import ru.brinelio.docproof.installModels
import ru.brinelio.docproof.ml.embedding.EmbeddingEngine
import ru.brinelio.docproof.ml.inference.LlmEngine
import ru.brinelio.docproof.ml.sequential.SequentialInferenceManager
import ru.brinelio.docproof.openStore
import ru.brinelio.docproof.paragraphs
import ru.brinelio.docproof.retrieval.EvidenceAssembler
import ru.brinelio.docproof.vector.store.VectorStore

@RunWith(RobolectricTestRunner::class)
class AskTest {
    /**
     * The callback adds each streamed piece to tokens, so callers can compare the stream with the
     * final answer.
     */
    private fun ask(question: String, store: VectorStore, tokens: MutableList<String> = mutableListOf()) = runBlocking {
        SequentialInferenceManager(DeviceTier.B, EmbeddingEngine(app), LlmEngine(app)).query(question, store) { tokens += it }
    }

    private fun corpus(): VectorStore = openStore().also { store ->
        runBlocking {
            val docs = mapOf(
                "archive" to paragraphs("Срок хранения архивных документов составляет десять лет после закрытия дела, " +
                    "а документы по личному составу хранятся семьдесят пять лет."),
                "fire" to paragraphs("Огнетушители проверяют каждый квартал, а пожарные выходы держат свободными."))
            // Progress from ingestion is ignored here.
            docs.forEach { (id, body) -> IngestionPipeline(docx("$id.docx", body)).process(id, store, EmbeddingEngine(app)) { _, _ -> } }
        }
    }

    @Test
    fun questionFindsItsDocumentAndTheAnswerStreamsFromIt() {
        installModels()
        val store = corpus()
        val tokens = mutableListOf<String>()
        val result = ask("Какой срок хранения архивных документов?", store, tokens)
        assertEquals("archive", result.evidences.first().docId)
        // The answer starts with the archive paragraph's own wording.
        assertTrue(result.answer.startsWith("Срок хранения архивных документов составляет десять лет"))
        assertTrue(tokens.size > 1)
        // The streamed pieces joined together equal the final answer, so nothing is added outside
        // the stream.
        assertEquals(result.answer, tokens.joinToString(""))
        assertTrue(result.latencyMs > 0)
        val fragments = EvidenceAssembler.assemble(result.evidences)
        // assemble keeps the evidence order and carries each text over one to one.
        assertEquals(result.evidences.map { it.docId to it.fragmentText }, fragments.map { it.docId to it.text })
    }

    @Test
    fun nothingFoundGivesNoEvidenceAndANoAnswer() {
        installModels()
        // An unrelated Latin-script question retrieves no evidence at all.
        val result = ask("Zebra quantum", corpus())
        assertTrue(result.evidences.isEmpty())
        assertTrue(result.answer.contains("нет ответа"))
        assertEquals("", EvidenceAssembler.refuseToAnswer().docId)
    }

    @Test
    fun withoutAnLlmModelTheAnswerSaysSo() {
        // Retrieval still works without the LLM file; only generation is replaced by a message.
        installModels(llm = false)
        val tokens = mutableListOf<String>()
        val result = ask("Какой срок хранения архивных документов?", corpus(), tokens)
        assertEquals("archive", result.evidences.first().docId)
        assertTrue(result.answer.startsWith("Модель не загружена"))
        // No pieces are streamed when the model is missing.
        assertTrue(tokens.isEmpty())
    }

    @Test
    fun overBudgetContextCutsFragmentsAndKeepsTheQuestion() {
        // 1000 repeats of the six-character "слово " make 6000 characters, well over the 2048
        // allowed below.
        val long = VectorStore.Evidence("d", "d", 1, fragmentText = "слово ".repeat(1000))
        val prompt = SequentialInferenceManager.buildContext("Где выход?", listOf(long), 512)
        // Here a budget of 512 tokens is checked as 512 × 4 characters.
        assertTrue(prompt.length <= 512 * 4)
        assertTrue(prompt.startsWith("Отвечай только на основе"))
        // The instruction header and the question survive the cut, so it is the fragment text that
        // gets shortened.
        assertTrue(prompt.endsWith("Вопрос: Где выход?"))
    }
}
