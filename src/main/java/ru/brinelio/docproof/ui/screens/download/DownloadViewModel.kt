/*
 * Downloads three fixed packages one after another through DownloadService. startDownload resets
 * the counters and starts the first package. Each state passed to onServiceUpdate is copied into
 * uiState; a done state advances currentIndex and starts the next package until the list runs out.
 * cancel sets a flag that blocks further starts and hides later errors.
 */
package ru.brinelio.docproof.ui.screens.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.brinelio.docproof.core.download.DownloadService
import ru.brinelio.docproof.core.download.ServiceDownloadState
import ru.brinelio.docproof.core.storage.StorageLayout

class DownloadViewModel(app: Application) : AndroidViewModel(app) {

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val packages = listOf(
        Triple("ds01", "ds01 — регламентные документы РФ", "https://downloads.example/rag-apk/datasets/ds01/pack.tar.gz"),
        Triple("qwen3-embedding", "Qwen3-Embedding-0.6B — векторизация", "https://huggingface.co/Qwen/Qwen3-Embedding-0.6B-GGUF/resolve/main/Qwen3-Embedding-0.6B-Q8_0.gguf"),
        Triple("llama-3.2-3b", "Llama-3.2-3B Instruct Q4_K_M — генерация", "https://downloads.example/rag-apk/models/llama-3.2-3b-instruct-q4_k_m.gguf")
    )

    /**
     * These counters drive downloadNext and onServiceUpdate; UiState only gets copies of them.
     */
    private var currentIndex = 0
    private var completedCount = 0
    private var cancelled = false

    data class UiState(
        val serviceState: ServiceDownloadState = ServiceDownloadState(),
        val currentIndex: Int = 0,
        val completedCount: Int = 0,
        val errorMessage: String? = null
    )

    fun startDownload() {
        cancelled = false
        currentIndex = 0
        completedCount = 0
        _uiState.value = UiState()
        downloadNext()
    }

    fun cancel() {
        cancelled = true
        DownloadService.cancel(getApplication())
    }

    fun onServiceUpdate(state: ServiceDownloadState) {
        // Every isDone update counts and advances, so a repeated done state would skip a package.
        if (state.isDone) completedCount++
        _uiState.value = _uiState.value.copy(
            serviceState = state,
            completedCount = completedCount
        )
        if (state.isDone) {
            currentIndex++
            _uiState.value = _uiState.value.copy(currentIndex = currentIndex)
            // After the third package currentIndex equals packages.size, so nothing more starts
            // and isComplete becomes true.
            if (currentIndex < packages.size) downloadNext()
        }
        // Errors reported after cancel are not shown.
        if (state.error != null && !cancelled) {
            _uiState.value = _uiState.value.copy(errorMessage = state.error)
        }
    }

    private fun downloadNext() {
        if (cancelled || currentIndex >= packages.size) return
        val (id, name, url) = packages[currentIndex]
        // The dataset goes to its own directory as ds01.pack; both models share the models
        // directory under fixed file names.
        val dir = if (id == "ds01") {
            StorageLayout.datasetDir(getApplication(), id)
        } else {
            StorageLayout.modelsDir(getApplication())
        }
        val fileName = when (id) {
            "qwen3-embedding" -> "qwen3-embedding-0.6b-q8_0.gguf"
            "llama-3.2-3b" -> "llama-3.2-3b-instruct-q4_k_m.gguf"
            else -> "$id.pack"
        }
        val destFile = File(dir, fileName)
        dir.mkdirs()
        DownloadService.start(getApplication(), url, destFile.absolutePath, name)
    }

    /**
     * This reads the private counter, not uiState, and is true once three done updates have
     * arrived.
     */
    val isComplete: Boolean get() = completedCount >= packages.size
}
