package ru.brinelio.docproof.core.download

/**
 * Статус загрузки, публикуемый сервисом.
 */
data class ServiceDownloadState(
    val active: Boolean = false,
    val label: String = "",
    val progress: Float = 0f,
    val downloaded: Long = 0L,
    val total: Long = 0L,
    val speedBytesPerSec: Long = 0L,
    val complete: Boolean = false,
    val error: String? = null
)
