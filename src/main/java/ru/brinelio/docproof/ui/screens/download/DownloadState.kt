/*
 * Snapshot of a whole download session: items, completion, cancellation and error.
 */
package ru.brinelio.docproof.ui.screens.download

data class DownloadState(
    val items: List<DownloadItem>,
    val isCompleted: Boolean,
    val isCancelled: Boolean,
    val error: String?
)
