/*
 * A foreground service that downloads a URL to a file on an IO coroutine, resuming from the bytes
 * already on disk through an HTTP Range request. It publishes progress through a StateFlow kept in
 * the companion object and through an ongoing notification. Callers use the companion's start and
 * cancel, which send "start" and "cancel" intents. onStartCommand routes those intents,
 * startDownload launches the job, and the job's read loop updates the state and the notification
 * after every chunk. The cancelled flag and currentJob are shared between the intent handler and
 * the IO job, and a new start clears the flag and cancels the previous job.
 */
package ru.brinelio.docproof.core.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ═══════════════════════════════════════════════════════════════════════════════
 * DownloadService — продолжает загрузку даже при закрытом приложении.
 *
 * Показывает уведомление с прогрессом.
 * Позволяет отменить.
 * ═══════════════════════════════════════════════════════════════════════════════
 */
class DownloadService : Service() {

    /**
     * Hands the running instance to clients that bind from the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService() = this@DownloadService
    }

    /**
     * SupervisorJob keeps a failed download from cancelling the scope, so later starts can still
     * launch jobs. The scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var currentJob: Job? = null
    /**
     * Volatile because the cancel intent writes it on the main thread while the IO loop reads it.
     */
    @Volatile private var cancelled = false

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts the progress notification. Creating
        // a channel again with the same ID does not duplicate it.
        val channel = NotificationChannel(
            CHANNEL_ID, "Загрузка пакетов", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Прогресс загрузки моделей и датасетов" }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> {
                // A start intent without url or dest is dropped. A missing label falls back to a
                // default.
                val url  = intent.getStringExtra("url") ?: return START_NOT_STICKY
                val dest = intent.getStringExtra("dest") ?: return START_NOT_STICKY
                val lbl  = intent.getStringExtra("label") ?: "Загрузка"
                startDownload(url, File(dest), lbl, startId)
            }
            "cancel" -> {
                // The flag is set before the job is cancelled, so the loop stops at its next chunk
                // check even while a read is blocked.
                cancelled = true
                currentJob?.cancel()
                // Only isActive is cleared, so observers still see the last progress and byte
                // counts.
                _globalState.value = _globalState.value.copy(isActive = false)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // After the process is killed, the restart delivers the last start intent again, and the
        // download resumes from the bytes on disk.
        return START_REDELIVER_INTENT
    }

    private fun startDownload(url: String, dest: File, label: String, startId: Int) {
        // A cancel from an earlier download must not stop this one. An earlier job still running
        // is cancelled; it checks isActive, so the cleared flag doesn't keep it going.
        cancelled = false
        currentJob?.cancel()
        dest.parentFile?.mkdirs()

        _globalState.value = ServiceDownloadState(isActive = true, label = label)
        // Runs before any network work, so the foreground promise made by startForegroundService
        // is kept promptly.
        startForeground(NOTIFICATION_ID, buildNotification(label, 0f, "Загрузка..."))

        currentJob = scope.launch {
            try {
                var lastTick  = System.currentTimeMillis()
                var lastBytes = 0L
                // The length of the partial file becomes the resume offset and the starting byte
                // count.
                var fileSize  = if (dest.exists()) dest.length() else 0L

                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    // Resume a partially downloaded file
                    if (fileSize > 0)
                        setRequestProperty("Range", "bytes=$fileSize-")
                    connectTimeout = 30_000
                    readTimeout    = 120_000
                    connect()
                }
                // A server that ignores Range answers 200 with the whole file, which then replaces
                // the partial one instead of being appended to it.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) fileSize = 0L

                // On a 206 reply the content length covers only the remaining bytes, so the offset
                // is added back. For example, 40 MB on disk plus 60 MB remaining gives a total of
                // 100 MB.
                val total  = conn.contentLengthLong + fileSize
                // Append mode is used only when resuming; otherwise the file is truncated.
                val output = FileOutputStream(dest, fileSize > 0)

                output.use { conn.inputStream.use { input ->
                    val buf = ByteArray(8 * 1024)
                    var n = input.read(buf)
                    // Cancelling the job does not interrupt a blocking read, so the flag and the
                    // job's state are checked before each 8 KB chunk is written.
                    while (!cancelled && isActive && n != -1) {
                        output.write(buf, 0, n)
                        fileSize += n
                        val now = System.currentTimeMillis()
                        // Speed is measured per chunk, with the interval floored at 500 ms. An
                        // 8192-byte chunk read in 10 ms therefore reports 8192 × 1000 / 500 =
                        // 16384 B/s.
                        val elapsed = (now - lastTick).coerceAtLeast(500L)
                        val speed = if (elapsed > 0)
                            (fileSize - lastBytes) * 1000 / elapsed else 0L
                        lastBytes = fileSize; lastTick = now

                        // A fraction from 0 to 1; buildNotification scales it to a 0–100 bar. An
                        // unknown total leaves it at 0.
                        val prog = if (total > 0) fileSize.toFloat() / total else 0f
                        _globalState.value = ServiceDownloadState(
                            isActive = true, label = label,
                            progress = prog, downloadedBytes = fileSize,
                            totalBytes = total, speedBytesPerSec = speed,
                        )
                        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                            .notify(NOTIFICATION_ID, buildNotification(label, prog,
                                "${formatSize(fileSize)} / ${formatSize(total)}"))
                        n = input.read(buf)
                    }
                } }

                // Reaching here means the stream ended or the loop was stopped. Success is
                // reported only when neither a cancel nor job cancellation caused the stop.
                if (!cancelled && isActive) {
                    _globalState.value = ServiceDownloadState(isDone = true, label = label)
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(2002, NotificationCompat.Builder(this@DownloadService, CHANNEL_ID)
                            .setContentTitle("✅ Загрузка завершена")
                            .setContentText(label)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setAutoCancel(true).build())
                }
            } catch (e: Exception) {
                // Failures that follow a cancel are not reported, because the user already ended
                // the download.
                if (!cancelled && isActive) {
                    val err = e.message ?: "Ошибка сети"
                    _globalState.value = ServiceDownloadState(error = err)
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(2002,
                        NotificationCompat.Builder(this@DownloadService, CHANNEL_ID)
                            .setContentTitle("⚠ Ошибка загрузки")
                            .setContentText(e.message ?: "Сеть недоступна")
                            .setSmallIcon(android.R.drawable.stat_notify_error)
                            .setAutoCancel(true).build())
                }
            } finally {
                if (!cancelled && isActive) _globalState.value =
                    _globalState.value.copy(isActive = false)
                // DETACH keeps the last progress notification visible after the service stops.
                // Results are posted under a separate ID, 2002. A job replaced by a newer start
                // leaves the notification to it, and stopSelf(startId) leaves a newer start running.
                if (isActive) stopForeground(STOP_FOREGROUND_DETACH)
                stopSelf(startId)
            }
        }
    }

    /**
     * Labels longer than 35 characters are cut and given an ellipsis. A progress of 0.42 draws 42
     * of 100.
     */
    private fun buildNotification(label: String, progress: Float, subt: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("VN DocProof")
            .setContentText(if (label.length > 35) label.take(35)+"…" else label)
            .setSubText(subt)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, (100*progress).toInt(), false)
            .setOngoing(true).build()

    /**
     * Uses binary units. For example, 1_572_864 bytes shows as "1.5 MB", and anything under 1 MB
     * shows in KB, so 512 bytes gives "0.5 KB".
     */
    private fun formatSize(bytes: Long) = when {
        bytes >= 1_073_741_824L -> "%.1f GB".format(bytes / 1_073_741_824.0)
        bytes >= 1_048_576L     -> "%.1f MB".format(bytes / 1_048_576.0)
        else                    -> "%.1f KB".format(bytes / 1024.0)
    }

    /**
     * Cancelling the scope also stops any job launched in it, so no loop keeps writing after the
     * service is gone.
     */
    override fun onDestroy() { currentJob?.cancel(); scope.cancel(); super.onDestroy() }

    companion object {
        const val CHANNEL_ID      = "download_channel"
        const val NOTIFICATION_ID = 2001

        /**
         * Kept in the companion object, so the state outlives any single service instance and the
         * UI can observe it without binding.
         */
        private val _globalState = MutableStateFlow(ServiceDownloadState())
        val globalState = _globalState.asStateFlow()

        fun start(ctx: Context, url: String, dest: String, label: String) {
            val intent = Intent(ctx, DownloadService::class.java).apply {
                action = "start"
                putExtra("url", url)
                putExtra("dest", dest)
                putExtra("label", label)
            }
            // Starting as a foreground service obliges startForeground to be called soon;
            // startDownload does that before connecting.
            ctx.startForegroundService(intent)
        }
        fun cancel(ctx: Context) {
            // A plain startService is used here, since handling "cancel" does not call
            // startForeground and only stops the service.
            ctx.startService(Intent(ctx, DownloadService::class.java).apply { action = "cancel" })
        }
    }
}
