/*
 * One package row: its info, status, and progress, byte and speed counters that start at zero.
 */
package ru.brinelio.docproof.ui.screens.download

data class DownloadItem(
    val info: PackageInfo,
    val status: ItemStatus,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val speedBytesPerSec: Long = 0L
)
