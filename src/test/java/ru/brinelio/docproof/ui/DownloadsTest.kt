/*
 * Drives DownloadScreen and its DownloadViewModel against a LocalServer that has taken over https.
 * The view model sends start and cancel intents to DownloadService; Robolectric records these
 * instead of running the service, and host() takes each one and runs a service for it. The queue
 * runs in the order dataset, embedding model, LLM, and Continue stays disabled until all three are
 * done.
 */
package ru.brinelio.docproof.ui

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.brinelio.docproof.LocalServer
import ru.brinelio.docproof.app
import ru.brinelio.docproof.click
import ru.brinelio.docproof.closeScreens
import ru.brinelio.docproof.compose
import ru.brinelio.docproof.core.download.DownloadService
import ru.brinelio.docproof.core.storage.StorageLayout
import ru.brinelio.docproof.isEnabled
import ru.brinelio.docproof.texts
import ru.brinelio.docproof.ui.screens.download.DownloadScreen
import ru.brinelio.docproof.ui.screens.download.DownloadViewModel
import ru.brinelio.docproof.waitFor

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * The keys are the https paths the app requests, and the model bodies begin with "GGUF".
     */
    private val dataset = "/rag-apk/datasets/ds01/pack.tar.gz"
    private val packages = mapOf(dataset to "ds01", "/Qwen/Qwen3-Embedding-0.6B-GGUF/resolve/main/Qwen3-Embedding-0.6B-Q8_0.gguf" to "GGUF e",
        "/rag-apk/models/llama-3.2-3b-instruct-q4_k_m.gguf" to "GGUF l").mapValues { it.value.toByteArray() }

    /**
     * Runs after every test, so no screen outlives its test.
     */
    @After
    fun close() = closeScreens()

    // Built on this test's application: the default factory keeps the first test's in a static.
    private val model = DownloadViewModel(app)
    private fun screen(onContinue: () -> Unit = {}) = compose { DownloadScreen(onContinue, model) }

    /** The host's part: the next intent the app sent to DownloadService, delivered to it. */
    private fun host(): Pair<Intent, DownloadService> {
        lateinit var intent: Intent
        // Each call to nextStartedService removes the intent it returns, so successive host()
        // calls get successive queue items.
        waitFor("an intent to DownloadService") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // Every intent gets a fresh service instance with startId 1.
        return intent to Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun startRunsTheQueueThroughTheServiceIntoItsFolders() = LocalServer(packages).takeHttps().use {
        var continued = false
        val screen = screen { continued = true }
        assertFalse(screen.isEnabled("Продолжить"))
        screen.click("Загрузить")
        // Each next intent appears only once the previous download is done, so three host() calls
        // walk the whole queue in order.
        val dests = (1..3).map { host().first.getStringExtra("dest")!! }
        waitFor("the whole queue") { screen.isEnabled("Продолжить") }
        val models = StorageLayout.modelsDir(app)
        // The dataset is saved as ds01.pack in its dataset folder, and the models are saved under
        // lower-case names in the models folder.
        assertEquals(listOf(File(StorageLayout.datasetDir(app, "ds01"), "ds01.pack"), File(models, "qwen3-embedding-0.6b-q8_0.gguf"),
            File(models, "llama-3.2-3b-instruct-q4_k_m.gguf")).map { it.path }, dests)
        assertEquals(packages.values.map { String(it) }, dests.map { File(it).readText() })
        assertTrue(screen.texts().contains("Llama-3.2-3B Instruct Q4_K_M — генерация"))
        // currentIndex 3 equals the queue length once every package is done.
        assertEquals(3, model.uiState.value.currentIndex)
        screen.click("Продолжить")
        assertTrue(continued)
    }

    @Test
    fun anErrorShowsOnTheScreenAtTheFailedPackage() = LocalServer(packages.filterKeys { it == dataset }).takeHttps().use {
        val screen = screen()
        screen.click("Загрузить")
        // Two intents are sent: the dataset succeeds and the embedding model fails.
        repeat(2) { host() }
        // The error shown names the failed file.
        waitFor("the error") { screen.texts().any { it.endsWith("Q8_0.gguf") } }
        // The index stays at 1, on the package that failed.
        assertEquals(1, model.uiState.value.currentIndex)
        // No third intent is sent: the queue stops at the error.
        assertNull(shadowOf(app).nextStartedService)
    }

    // Two 8 KB blocks, so that the pause between them holds the download open until the cancel.
    @Test
    fun cancelStopsTheDownloadAndTheQueue() = LocalServer(packages + (dataset to ByteArray(16384)), pauseMs = 500).takeHttps().use {
        val screen = screen()
        screen.click("Загрузить")
        val (_, service) = host()
        // Cancel sends a cancel intent instead of stopping the download directly, and the test
        // delivers that intent to the running service.
        screen.click("Отмена")
        val cancel = shadowOf(app).nextStartedService
        assertEquals("cancel", cancel.action)
        service.onStartCommand(cancel, 0, 2)
        // The sleep lets the transfer, paused between its two blocks, see the cancel.
        Thread.sleep(300)
        waitFor("the screen") { !DownloadService.globalState.value.isActive }
        // No later package is started after the cancel.
        assertNull(shadowOf(app).nextStartedService)
        // Continue stays disabled because the queue never finished.
        assertFalse(screen.isEnabled("Продолжить"))
    }
}
