/*
 * Shared helpers built on the current Robolectric application. They write small model files into
 * the models folder, open the app's VectorStore at its local database path, read chunk rows back
 * straight from SQLite, and build minimal DOCX archives. Ingestion and question tests call
 * installModels before running, and storedChunks afterwards to see what the pipeline wrote.
 */
package ru.brinelio.docproof

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment
import ru.brinelio.docproof.core.storage.StorageLayout
import ru.brinelio.docproof.vector.store.VectorStore

/**
 * This is a getter, so each access returns the running test's application rather than one kept
 * from an earlier test.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Model files as EmbeddingEngine and LlmEngine look for them: small files starting with "GGUF". */
fun installModels(embedding: Boolean = true, llm: Boolean = true) {
    // Only the file name and the leading "GGUF" bytes matter here; writeText replaces any earlier
    // file of the same name.
    if (embedding) File(StorageLayout.modelsDir(app), "qwen3-embedding-0.6b-q8_0.gguf").writeText("GGUF test")
    if (llm) File(StorageLayout.modelsDir(app), "llama-3.2-3b-instruct-q4_k_m.gguf").writeText("GGUF test")
}

/**
 * open() runs before the store is returned, so callers get it ready to use and must close it
 * themselves.
 */
fun openStore() = VectorStore(StorageLayout.localUserDbPath(app)).apply { open() }

/** The stored chunks, as doc id, page, anchor, start, end, text. */
fun storedChunks(): List<List<Any>> =
    SQLiteDatabase.openDatabase(StorageLayout.localUserDbPath(app), null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("SELECT doc_id, page_number, paragraph_anchor, char_start, char_end, fragment_text FROM chunks_meta ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getInt(1), c.getString(2), c.getInt(3), c.getInt(4), c.getString(5)) else null }.toList()
        }
    }

/** A DOCX holding the given body XML (w:p elements) and, where given, word/styles.xml. */
fun docx(name: String, body: String, styles: String? = null): File {
    // The file goes into filesDir, so a later call with the same name overwrites it.
    val file = File(app.filesDir, name)
    // The namespace is declared on both roots, so document.xml and styles.xml each parse on their
    // own.
    val w = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
    ZipOutputStream(file.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("word/document.xml"))
        // The archive holds only document.xml and, optionally, styles.xml; no content-types or
        // relationship parts are written.
        zip.write("<w:document $w><w:body>$body</w:body></w:document>".toByteArray())
        if (styles != null) {
            zip.putNextEntry(ZipEntry("word/styles.xml"))
            zip.write("<w:styles $w>$styles</w:styles>".toByteArray())
        }
    }
    return file
}

/**
 * Each text becomes one paragraph with a single run and goes in as raw markup, so callers must
 * pass text without XML special characters.
 */
fun paragraphs(vararg texts: String) = texts.joinToString("") { "<w:p><w:r><w:t>$it</w:t></w:r></w:p>" }
