/*
 * Loads a generation model file from the app's models directory into the shared native bridge and
 * runs prompts on the IO dispatcher. The native call yields the whole answer at once, which
 * generateStreaming then replays to onToken in chunks.
 */
package ru.brinelio.docproof.ml.inference

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.brinelio.docproof.core.storage.StorageLayout
import ru.brinelio.docproof.ml.NativeBridge

class LlmEngine(private val context: Context) {

    private var modelFile: File? = null

    val isLoaded: Boolean get() = NativeBridge.isLlmLoaded

    fun load(): Boolean {
        if (NativeBridge.isLlmLoaded) return true
        val file = findModelFile() ?: return false
        modelFile = file
        return NativeBridge.loadLlmModel(file.absolutePath, nCtx = 2048)
    }

    suspend fun generateStreaming(
        prompt: String,
        maxTokens: Int = 1024,
        onToken: (String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        if (!NativeBridge.isLlmLoaded) {
            // When no model file is found or loading fails, a fixed message is returned as the
            // response instead of an error.
            if (!load()) return@withContext "Модель не загружена. Скачайте модель в разделе загрузок."
        }
        val fullResponse = NativeBridge.generate(prompt, maxTokens = maxTokens, temperature = 0.2f)

        // Stream in fixed-size character chunks for UI effect
        var pos = 0
        while (pos < fullResponse.length) {
            // A 100-character answer yields chunks 0–40, 40–80 and 80–100, each followed by a 10
            // ms delay, where cancellation can stop the replay.
            val end = (pos + 40).coerceAtMost(fullResponse.length)
            onToken(fullResponse.substring(pos, end))
            pos = end
            delay(10)
        }
        fullResponse
    }

    fun unload() {
        NativeBridge.unloadLlmModel()
        modelFile = null
    }

    private fun findModelFile(): File? {
        val modelsDir = StorageLayout.modelsDir(context)
        return modelsDir.listFiles()?.firstOrNull {
            it.name.contains("llama") && it.name.endsWith(".gguf")
        }
    }
}
