/*
 * Finds an embedding model file in the app's models directory and loads it into the shared native
 * bridge, lazily on the first embed call. Loaded state lives in the bridge, so every instance sees
 * the same model.
 */
package ru.brinelio.docproof.ml.embedding

import android.content.Context
import java.io.File
import ru.brinelio.docproof.core.storage.StorageLayout
import ru.brinelio.docproof.ml.NativeBridge

class EmbeddingEngine(private val context: Context) {

    private var modelFile: File? = null

    val isLoaded: Boolean get() = NativeBridge.isEmbeddingLoaded

    val embeddingDim: Int get() = 1024

    fun load(): Boolean {
        if (NativeBridge.isEmbeddingLoaded) return true
        val file = findModelFile() ?: return false
        modelFile = file
        return NativeBridge.loadEmbeddingModel(file.absolutePath, nCtx = 512)
    }

    suspend fun embed(text: String): FloatArray {
        // An empty array, not an exception, signals that no model could be loaded or that the
        // native call gave null.
        if (!NativeBridge.isEmbeddingLoaded && !load()) return FloatArray(0)
        return NativeBridge.getEmbedding(text) ?: FloatArray(0)
    }

    fun unload() {
        NativeBridge.unloadEmbeddingModel()
        modelFile = null
    }

    private fun findModelFile(): File? {
        val modelsDir = StorageLayout.modelsDir(context)
        return modelsDir.listFiles()?.firstOrNull {
            it.name.startsWith("qwen3-embedding") && it.name.endsWith(".gguf")
        }
    }
}
