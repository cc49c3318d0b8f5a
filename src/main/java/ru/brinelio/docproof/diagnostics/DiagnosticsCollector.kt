/*
 * Builds a one-shot snapshot of device, memory, storage, index and latency state, and can write it
 * out as a readable text log. collect takes hardware facts from Build, RAM from ActivityManager,
 * and disk figures from StatFs on the internal files directory. It also reads size and chunk count
 * from the vector store, and latencies and privacy flags from DiagnosticsPreferences. exportLog
 * only formats a snapshot it is given, so collect runs first.
 */
package ru.brinelio.docproof.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.brinelio.docproof.core.device.DeviceTierDetector
import ru.brinelio.docproof.vector.store.VectorStore

object DiagnosticsCollector {

    fun collect(context: Context, vectorStore: VectorStore, prefs: DiagnosticsPreferences): DiagnosticsSnapshot {
        val memInfo = getMemInfo(context)
        val stat = StatFs(context.filesDir.path)
        // The time is stored as text in the device locale, as day.month.year with 24-hour time,
        // not as an epoch value.
        val ts = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        // Byte counts are integer-divided by 1_048_576 (2^20), so results are truncated. For
        // example, 3_221_225_472 bytes gives 3072 MB. Total storage is block count times block
        // size, so 1_000_000 blocks of 4096 bytes gives 3906 MB. The ABI falls back to "unknown"
        // when the list is empty.
        return DiagnosticsSnapshot(
            timestamp = ts,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown",
            totalRamMb = memInfo.totalMem / 1_048_576L,
            freeRamMb = memInfo.availMem / 1_048_576L,
            totalStorageMb = stat.blockCountLong * stat.blockSizeLong / 1_048_576L,
            freeStorageMb = stat.availableBytes / 1_048_576L,
            activeTier = DeviceTierDetector.detect(context),
            indexSizeKb = vectorStore.sizeKb(),
            chunkCount = vectorStore.chunkCount(),
            retrievalLatencyMs = prefs.retrievalLatencyMs,
            generationLatencyMs = prefs.generationLatencyMs,
            telemetryEnabled = prefs.telemetryEnabled,
            noSessionSave = prefs.noSessionSave,
            appVersion = prefs.appVersion,
        )
    }

    /**
     * Lays out the sections in a fixed order, then writes them to a new file named with the
     * current epoch milliseconds.
     */
    fun exportLog(snapshot: DiagnosticsSnapshot, logsDir: File): File {
        val text = buildString {
            appendLine("═══════════════════════════════════════════")
            appendLine("  VectorNode DocProof — Diagnostics Log")
            appendLine("═══════════════════════════════════════════")
            appendLine()
            appendLine("Время сбора: ${snapshot.timestamp}")
            appendLine()
            appendLine("📱 Устройство: ${snapshot.deviceModel}")
            appendLine("🤖 ОС: ${snapshot.androidVersion}")
            appendLine("🔧 ABI: ${snapshot.abi}")
            appendLine()
            appendLine("💾 RAM: ${snapshot.freeRamMb} MB свободно / ${snapshot.totalRamMb} MB всего")
            appendLine("💿 Storage: ${snapshot.freeStorageMb} MB свободно / ${snapshot.totalStorageMb} MB всего")
            appendLine("🏷 Tier: ${snapshot.activeTier}")
            appendLine()
            appendLine("📊 Индекс: ${snapshot.indexSizeKb} KB (${snapshot.chunkCount} чанков)")
            appendLine("⏱ Retrieval: ${snapshot.retrievalLatencyMs} ms")
            appendLine("⏱ Generation: ${snapshot.generationLatencyMs} ms")
            appendLine()
            appendLine("📡 Телеметрия: ${if (snapshot.telemetryEnabled) "вкл" else "выкл"}")
            appendLine("🔒 No session save: ${if (snapshot.noSessionSave) "вкл" else "выкл"}")
            appendLine("📦 Версия приложения: ${snapshot.appVersion}")
        }
        val file = File(logsDir, "diag_${System.currentTimeMillis()}.txt")
        // Ensures logsDir exists so that writeText does not fail on a missing folder.
        file.parentFile?.mkdirs()
        // Kotlin's writeText defaults to UTF-8, which keeps the Cyrillic labels and emoji intact.
        // It replaces any existing content.
        file.writeText(text)
        return file
    }

    /**
     * The MemoryInfo object is filled in place by getMemoryInfo and then returned.
     */
    internal fun getMemInfo(context: Context): ActivityManager.MemoryInfo {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
    }
}
