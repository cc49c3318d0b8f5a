/*
 * Fetches the app manifest, compatibility matrix and per-dataset manifests as text from one base
 * URL. Each call mirrors the download into a cache file under the app's files directory, and
 * serves that copy when downloading fails.
 */
package ru.brinelio.docproof.core.download

import android.content.Context
import java.io.File
import java.net.URL

class ManifestFetcher(private val context: Context) {
    companion object {
        const val MANIFEST_BASE_URL = "https://manifests.example/rag-apk"
        const val APP_MANIFEST = "app.yaml"
        const val COMPAT_MATRIX = "compatibility-matrix.yaml"
    }

    suspend fun fetchAppManifest(): String {
        return fetchWithFallback(
            url = "$MANIFEST_BASE_URL/$APP_MANIFEST",
            localFile = getLocalFile(APP_MANIFEST)
        )
    }

    suspend fun fetchCompatibilityMatrix(): String {
        return fetchWithFallback(
            url = "$MANIFEST_BASE_URL/$COMPAT_MATRIX",
            localFile = getLocalFile(COMPAT_MATRIX)
        )
    }

    suspend fun fetchDatasetManifest(datasetId: String): String {
        // The same relative path, e.g. datasets/abc/manifest.yaml, forms both the URL suffix and
        // the cache location.
        val path = "datasets/$datasetId/manifest.yaml"
        return fetchWithFallback(
            url = "$MANIFEST_BASE_URL/$path",
            localFile = getLocalFile(path)
        )
    }

    // Downloads the manifest and caches it locally; falls back to the cached copy on failure.
    private suspend fun fetchWithFallback(url: String, localFile: File): String {
        return try {
            // The cache is written only after the whole body is read, so a failed download leaves
            // the previous copy intact.
            URL(url).readText().also {
                localFile.parentFile?.mkdirs()
                localFile.writeText(it)
            }
        } catch (e: Exception) {
            if (localFile.exists()) {
                localFile.readText()
            } else {
                // Without a cached copy the caller gets IllegalStateException naming the URL.
                throw IllegalStateException("Manifest unavailable: $url")
            }
        }
    }

    private fun getLocalFile(path: String): File {
        return File(context.filesDir, "manifests/$path")
    }
}
