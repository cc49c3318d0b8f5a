/*
 * Keeps at most one native generation model and one embedding model, each held as a Long handle
 * where 0 means none is loaded. Loading first frees any handle of the same kind and stores what
 * the native loader returns. Generation and embedding return an empty string or null without
 * calling native code while their handle is 0.
 */
package ru.brinelio.docproof.ml

object NativeBridge {

    init {
        // Runs once when the object is first accessed.
        System.loadLibrary("vndocproof_llama")
    }

    private var embeddingPtr: Long = 0L
    private var llmPtr: Long = 0L

    val isEmbeddingLoaded get() = embeddingPtr != 0L
    val isLlmLoaded get() = llmPtr != 0L

    // JNI methods
    private external fun nativeLoadModel(path: String, nCtx: Int, nGpuLayers: Int, isEmbedding: Boolean): Long
    private external fun nativeGenerate(ptr: Long, prompt: String, maxTokens: Int, temperature: Float): String
    private external fun nativeGetEmbedding(ptr: Long, text: String): FloatArray?
    private external fun nativeUnloadModel(ptr: Long)

    fun loadLlmModel(modelPath: String, nCtx: Int = 2048): Boolean {
        unloadLlmModel()
        // A 0 result from the native loader leaves the generation model unloaded, so the method
        // returns false.
        llmPtr = nativeLoadModel(modelPath, nCtx, 0, false)
        return llmPtr != 0L
    }

    fun loadEmbeddingModel(modelPath: String, nCtx: Int = 512): Boolean {
        unloadEmbeddingModel()
        embeddingPtr = nativeLoadModel(modelPath, nCtx, 0, true)
        return embeddingPtr != 0L
    }

    fun generate(prompt: String, maxTokens: Int = 512, temperature: Float = 0.2f): String {
        if (llmPtr == 0L) return ""
        return nativeGenerate(llmPtr, prompt, maxTokens, temperature)
    }

    fun getEmbedding(text: String): FloatArray? {
        if (embeddingPtr == 0L) return null
        return nativeGetEmbedding(embeddingPtr, text)
    }

    fun unloadLlmModel() {
        if (llmPtr != 0L) {
            nativeUnloadModel(llmPtr)
            llmPtr = 0L
        }
    }

    fun unloadEmbeddingModel() {
        if (embeddingPtr != 0L) {
            nativeUnloadModel(embeddingPtr)
            embeddingPtr = 0L
        }
    }

    fun unloadAll() {
        unloadLlmModel()
        unloadEmbeddingModel()
    }
}
