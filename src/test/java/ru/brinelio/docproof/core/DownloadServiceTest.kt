/*
 * Runs DownloadService against LocalServer and watches the companion's globalState together with
 * the notifications the service posts. Each run builds the service through create and one start
 * command carrying url, dest and label extras; the test then idles the main looper until the state
 * changes. The cases cover progress and completion, resuming a partial file by Range, falling back
 * when the server ignores Range, replacement by a newer start, and cancel.
 */
package ru.brinelio.docproof.core

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.brinelio.docproof.LocalServer
import ru.brinelio.docproof.app
import ru.brinelio.docproof.core.download.DownloadService
import ru.brinelio.docproof.waitFor

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    /**
     * Byte values cycle from 0 to 250, so a block written at the wrong offset changes the file and
     * assertArrayEquals catches it.
     */
    private val body = ByteArray(100_000) { (it % 251).toByte() }
    private val dest = File(app.filesDir, "pkg/file.bin")

    private fun start(url: String, to: File = dest) = Intent(app, DownloadService::class.java).setAction("start")
        .putExtra("url", url).putExtra("dest", to.path).putExtra("label", to.name)

    /**
     * Every run uses startId 1; later starts within a test use 2 and 3, so the id the service
     * stops with can be told apart.
     */
    private fun run(url: String) = Robolectric.buildService(DownloadService::class.java, start(url)).create().startCommand(0, 1).get()

    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun downloadsWithProgressAndResumesAPartialFileByRange() {
        // The body takes 13 blocks of 8192 bytes, so a 20 ms pause keeps the download running for
        // about a quarter of a second, long enough to see progress.
        LocalServer(mapOf("/file.bin" to body), pauseMs = 20).use { server ->
            run(server.url("/file.bin"))
            // Progress strictly between 1% and 99% proves at least one intermediate update was
            // published before completion.
            waitFor("progress") { DownloadService.globalState.value.let { it.isActive && it.progress in 0.01f..0.99f } }
            assertEquals(body.size.toLong(), DownloadService.globalState.value.totalBytes)
            // The service posts the result notification just after it publishes isDone.
            waitFor("done") { DownloadService.globalState.value.isDone && notification(2002) != null }
            assertArrayEquals(body, dest.readBytes())
            assertEquals("✅ Загрузка завершена", notification(2002)!!.extras.getCharSequence(Notification.EXTRA_TITLE))
            // The ongoing notification is still present beside the result notification once the
            // download is done.
            assertTrue(notification(DownloadService.NOTIFICATION_ID) != null)

            // Truncating the file to its first 30000 bytes leaves a partial file that the second
            // run has to continue.
            dest.writeBytes(body.copyOf(30_000))
            run(server.url("/file.bin"))
            waitFor("resumed") { DownloadService.globalState.value.isDone && dest.length() == body.size.toLong() }
            // The last request asked for the bytes from the partial file's length onward.
            assertEquals("bytes=30000-", server.ranges.last())
            assertArrayEquals(body, dest.readBytes())
        }
        // This server answers 200 with the whole body despite the Range header, and the file must
        // still equal the body exactly, not the 30000-byte prefix with a full copy appended.
        LocalServer(mapOf("/file.bin" to body), honourRange = false).use { server ->
            dest.writeBytes(body.copyOf(30_000))
            run(server.url("/file.bin"))
            waitFor("the whole file again") { DownloadService.globalState.value.isDone }
            assertArrayEquals(body, dest.readBytes())
        }
    }

    @Test
    fun aNewStartReplacesTheRunningDownload() {
        val other = File(app.filesDir, "pkg/other.bin")
        // A 100 ms pause keeps the first download going for more than a second, so the second
        // start arrives while it is running.
        LocalServer(mapOf("/file.bin" to body), pauseMs = 100).use { server ->
            val service = run(server.url("/file.bin"))
            waitFor("progress") { DownloadService.globalState.value.downloadedBytes > 0 }
            // Calling onStartCommand again on the same instance with startId 2 is how a second
            // start reaches a running service.
            service.onStartCommand(start(server.url("/file.bin"), other), 0, 2)
            waitFor("the second file") { DownloadService.globalState.value.let { it.isDone && it.label == "other.bin" } }
            assertArrayEquals(body, other.readBytes())
            // The first file is left unfinished, which shows its transfer stopped.
            assertTrue(dest.length() < body.size)
            // stopSelfId 2 means the service stopped itself under the newer start's id.
            waitFor("the service stopped for the newer start") { shadowOf(service).stopSelfId == 2 }
        }
    }

    @Test
    fun cancelStopsTheDownloadAndTheService() {
        LocalServer(mapOf("/file.bin" to body), pauseMs = 200).use { server ->
            val service = run(server.url("/file.bin"))
            waitFor("progress") { DownloadService.globalState.value.downloadedBytes > 0 }
            service.onStartCommand(Intent(app, DownloadService::class.java).setAction("cancel"), 0, 2)
            // Both checks run right after onStartCommand returns, with no looper idling, so the
            // cancel has to take effect synchronously.
            assertFalse(DownloadService.globalState.value.isActive)
            assertTrue(shadowOf(service).isStoppedBySelf)
            // A start right after the cancel doesn't set the cancelled download going again.
            service.onStartCommand(start(server.url("/file.bin"), File(app.filesDir, "pkg/other.bin")), 0, 3)
            // The sleep gives the old transfer time to write more if it were still running.
            Thread.sleep(500)
            assertTrue(dest.length() < body.size)
            assertFalse(DownloadService.globalState.value.isDone)
            waitFor("the next download") { DownloadService.globalState.value.isDone }
            // The first file is still partial after the next download finishes, so the cancelled
            // transfer never resumed.
            assertTrue(dest.length() < body.size)
        }
    }
}
