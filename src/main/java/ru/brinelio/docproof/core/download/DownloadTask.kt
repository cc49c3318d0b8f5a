/*
 * Describes one download: URL, target file, expected SHA-256 digest, and progress, completion and
 * error callbacks defaulting to no-ops.
 */
package ru.brinelio.docproof.core.download

import java.io.File

data class DownloadTask(
    val url: String,
    val destFile: File,
    val expectedSha256: String,
    val onProgress: (bytesRead: Long, bytesTotal: Long) -> Unit = { _, _ -> },
    val onComplete: (File) -> Unit = {},
    val onError: (Exception) -> Unit = {}
)
