/*
 * Checks ManifestFetcher against LocalServer. The first test fetches the app manifest, the
 * compatibility matrix and one dataset manifest over https, then confirms each is cached under
 * filesDir/manifests by its remote path and served again from the cache once the server is gone.
 * The second test shows that with no server and no cache, the fetch throws IllegalStateException.
 */
package ru.brinelio.docproof.core

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brinelio.docproof.LocalServer
import ru.brinelio.docproof.app
import ru.brinelio.docproof.core.download.ManifestFetcher

@RunWith(RobolectricTestRunner::class)
class ManifestFetcherTest {
    private fun fetchAll() = runBlocking {
        // The three fetches run in a fixed order that matches the served list below.
        ManifestFetcher(app).run { listOf(fetchAppManifest(), fetchCompatibilityMatrix(), fetchDatasetManifest("ds01")) }
    }

    @Test
    fun manifestsAreFetchedCachedAndServedFromCacheWhenTheNetworkFails() {
        val served = listOf("app: 1.0.0", "tiers: [A, B, C]", "dataset: ds01")
        val paths = listOf("app.yaml", "compatibility-matrix.yaml", "datasets/ds01/manifest.yaml")
        // takeHttps points the fetcher's https addresses at this server, and the /rag-apk/ prefix
        // matches the paths the fetcher requests.
        LocalServer(paths.map { "/rag-apk/$it" }.zip(served.map { it.toByteArray() }).toMap()).takeHttps().use {
            assertEquals(served, fetchAll())
        }
        assertEquals(served, paths.map { File(app.filesDir, "manifests/$it").readText() })
        // The server is closed by this point, so these values can only come from the cache.
        assertEquals(served, fetchAll())
    }

    @Test
    fun withNeitherNetworkNorCacheTheManifestIsUnavailable() {
        // The server starts and closes at once, so the port property points at a port that no
        // longer accepts connections.
        LocalServer(emptyMap()).takeHttps().close()
        val error = runCatching { runBlocking { ManifestFetcher(app).fetchAppManifest() } }.exceptionOrNull()
        assertEquals(IllegalStateException::class.java, error!!.javaClass)
        // The message names the https address the fetcher asked for, not the local port it was
        // routed to.
        assertEquals("Manifest unavailable: https://manifests.example/rag-apk/app.yaml", error.message)
    }
}
