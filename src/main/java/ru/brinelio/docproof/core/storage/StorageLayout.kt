/*
 * Resolves fixed subfolders of the app's internal files directory, plus one export folder under
 * its external files directory. Every getter calls mkdirs before returning, so the folder is
 * created on first lookup.
 */
package ru.brinelio.docproof.core.storage

import android.content.Context

import java.io.File

/**
 * Defines the standard directory layout for app file storage.
 */
object StorageLayout {

    private const val MODELS_DIR = "models"
    private const val DATASETS_DIR = "datasets"
    private const val INDICES_DIR = "indices"
    private const val LOGS_DIR = "logs"
    private const val EXPORT_DIR = "exports"

    /**
     * Creates all five top-level folders up front. Each getter already creates its own folder, so
     * the getters do not depend on this having run first.
     */
    fun initialize(context: Context) {
        listOf(
            modelsDir(context),
            datasetsDir(context),
            indicesDir(context),
            logsDir(context),
            exportDir(context),
        ).forEach { it.mkdirs() }
    }

    fun modelsDir(context: Context): File =
        File(context.filesDir, MODELS_DIR).also { it.mkdirs() }

    fun datasetsDir(context: Context): File =
        File(context.filesDir, DATASETS_DIR).also { it.mkdirs() }

    /**
     * Per-dataset folder, nested under the datasets folder. Resolving it also creates the parent
     * datasets folder.
     */
    fun datasetDir(context: Context, datasetId: String): File =
        File(datasetsDir(context), datasetId).also { it.mkdirs() }

    fun indicesDir(context: Context): File =
        File(context.filesDir, INDICES_DIR).also { it.mkdirs() }

    /** Path for the local user database. */
    fun localUserDbPath(context: Context): String =
        File(indicesDir(context), "local-user.db").absolutePath

    fun logsDir(context: Context): File =
        File(context.filesDir, LOGS_DIR).also { it.mkdirs() }

    /**
     * Unlike the other folders, exports live under the external app-specific files directory
     * rather than internal storage.
     */
    fun exportDir(context: Context): File =
        File(context.getExternalFilesDir(null), EXPORT_DIR).also { it.mkdirs() }
}
