/*
 * Immutable result of one collect call, later formatted by exportLog. Sizes are whole, truncated
 * megabytes or kilobytes, and the timestamp is already-formatted text.
 */
package ru.brinelio.docproof.diagnostics

import ru.brinelio.docproof.core.device.DeviceTier

data class DiagnosticsSnapshot(
    val timestamp: String,
    val deviceModel: String,
    val androidVersion: String,
    val abi: String,
    val totalRamMb: Long,
    val freeRamMb: Long,
    val totalStorageMb: Long,
    val freeStorageMb: Long,
    val activeTier: DeviceTier,
    val indexSizeKb: Long,
    val chunkCount: Int,
    val retrievalLatencyMs: Long,
    val generationLatencyMs: Long,
    val telemetryEnabled: Boolean,
    val noSessionSave: Boolean,
    val appVersion: String,
)
