package ru.brinelio.docproof.core.download

/**
 * Статус загрузки, публикуемый сервисом.
 */
data class ServiceDownloadState(
    val isActive: Boolean = false,
    val label: String = "",
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speedBytesPerSec: Long = 0L,
    val isDone: Boolean = false,
    val error: String? = null
)
