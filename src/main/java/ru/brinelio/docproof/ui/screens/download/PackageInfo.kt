package ru.brinelio.docproof.ui.screens.download

/**
 * One downloadable package: the id, display name and address that DownloadViewModel's queue lists.
 */
data class PackageInfo(
    val id: String,
    val name: String,
    val url: String,
)
