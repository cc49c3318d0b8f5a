/*
 * Stores text fragments with their embedding vectors in a SQLite file and returns the fragments
 * nearest to a query vector. open must run before insert, search or chunkCount, because they
 * dereference the shared connection with !!; close drops it so open can reconnect. Each insert
 * writes a metadata row and then a vector row keyed by the same id. search reads every joined row,
 * decodes the float blob, scores it with cosine distance, filters, sorts and trims to topK.
 */
package ru.brinelio.docproof.vector.store

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Локальная векторная БД на SQLite.
 *
 * Хранит эмбеддинги фрагментов всех документов и метаданные
 * для каждого фрагмента: номер страницы, якорь абзаца, bbox.
 *
 * Поиск — брутфорс KNN (O(n)) по косинусному расстоянию.
 */
class VectorStore(private val dbPath: String) {

    /**
     * The single connection all methods share; it is null until open and again after close.
     */
    private var db: SQLiteDatabase? = null

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    fun open() {
        // Makes open idempotent, so a second call keeps the live connection instead of replacing
        // it.
        if (db != null) return
        db = SQLiteDatabase.openOrCreateDatabase(dbPath, null)
        // Включаем WAL. The pragma returns a row, which execSQL refuses, so it runs as a query.
        db?.rawQuery("PRAGMA journal_mode=WAL", null)?.use { it.moveToFirst() }
        // id is AUTOINCREMENT here, and vec_chunks reuses that id as its own primary key, so the
        // two tables join one to one on id.
        db?.execSQL("""
            CREATE TABLE IF NOT EXISTS chunks_meta (
                id               INTEGER PRIMARY KEY AUTOINCREMENT,
                doc_id           TEXT NOT NULL,
                page_number      INTEGER,
                paragraph_anchor TEXT,
                char_start       INTEGER,
                char_end         INTEGER,
                bbox_list        TEXT,
                fragment_text    TEXT
            )
        """.trimIndent())
        // Таблица векторов
        db?.execSQL("""
            CREATE TABLE IF NOT EXISTS vec_chunks (
                id        INTEGER PRIMARY KEY,
                embedding BLOB,
                FOREIGN KEY (id) REFERENCES chunks_meta(id)
            )
        """.trimIndent())
    }

    // -----------------------------------------------------------------------
    // Write
    // -----------------------------------------------------------------------

    /** Добавить фрагмент с эмбеддингом, возвращает id строки. */
    fun insert(embedding: FloatArray, meta: ChunkMeta): Long {
        val db = this.db!!
        val values = ContentValues().apply {
            put("doc_id",           meta.docId)
            put("page_number",      meta.pageNumber)
            put("paragraph_anchor", meta.paragraphAnchor)
            put("char_start",       meta.charStart)
            put("char_end",         meta.charEnd)
            put("bbox_list",        meta.bboxList)
            put("fragment_text",    meta.fragmentText)
        }
        // The metadata row goes first because its generated id becomes the key of the vector row.
        // insertOrThrow raises on failure instead of returning -1, so no vector is written for a
        // failed row.
        val id = db.insertOrThrow("chunks_meta", null, values)

        // Вставляем вектор
        val blob = floatArrayToBlob(embedding)
        // The embedding is stored as raw bytes, 4 per float; for example, a 3-float vector becomes
        // a 12-byte blob.
        db.execSQL(
            "INSERT INTO vec_chunks(id, embedding) VALUES(?, ?)",
            arrayOf(id, blob),
        )
        return id
    }

    // -----------------------------------------------------------------------
    // Search
    // -----------------------------------------------------------------------

    /**
     * Найти top-k ближайших фрагментов по косинусному сходству.
     */
    fun search(
        queryVector: FloatArray,
        topK: Int = 5,
    ): List<Evidence> {
        val db = this.db!!

        // There is no WHERE clause, so every stored vector is loaded and scored, and the cost
        // grows linearly with the row count. The inner join drops vector rows that have no
        // metadata row.
        val cursor: Cursor = db.rawQuery("""
            SELECT m.id, m.doc_id, m.page_number, m.paragraph_anchor,
                   m.char_start, m.char_end, m.bbox_list, m.fragment_text,
                   v.embedding
            FROM vec_chunks v
            JOIN chunks_meta m ON m.id = v.id
        """.trimIndent(), null)

        // Ручной cosine KNN
        val results = mutableListOf<Pair<Evidence, Float>>()
        while (cursor.moveToNext()) {
            // Column 8 is v.embedding, the ninth selected column; indices 0 to 7 follow the SELECT
            // order.
            val storedBlob = cursor.getBlob(8)
            val storedVec  = blobToFloatArray(storedBlob)
            val distance   = cosineDistance(queryVector, storedVec)
            // Keeps only rows whose cosine similarity is above 0.1. For query [1,0], the stored
            // vector [1,1] gives 1 − 1/√2 ≈ 0.293 and is kept, while [0,1] gives 1.0 and is
            // dropped. A zero norm produces NaN, which fails this comparison, so that row is
            // skipped.
            if (distance < 0.9f) {  // отсекаем полные несовпадения
                val evidence = Evidence(
                    docId           = cursor.getString(1),
                    docTitle        = cursor.getString(1),
                    pageNumber      = cursor.getInt(2),
                    paragraphAnchor = cursor.getString(3) ?: "",
                    charStart       = cursor.getInt(4),
                    charEnd         = cursor.getInt(5),
                    bboxList        = cursor.getString(6) ?: "[]",
                    fragmentText    = cursor.getString(7) ?: "",
                    distance        = distance,
                )
                results.add(evidence to distance)
            }
        }
        cursor.close()

        // Sorting by ascending distance puts the most similar fragments first. take returns an
        // empty list for 0 and throws for a negative topK.
        return results
            .sortedBy { it.second }
            .take(topK)
            .map { it.first }
    }

    // -----------------------------------------------------------------------
    // Stats
    // -----------------------------------------------------------------------

    fun sizeKb(): Long {
        val file = File(dbPath)
        // Integer division rounds down, so a file under 1024 bytes reports 0. Only the main
        // database file at dbPath is measured.
        return file.length() / 1024
    }

    fun chunkCount(): Int {
        // COUNT(*) always returns exactly one row, so moveToFirst needs no check.
        val cursor = db!!.rawQuery("SELECT COUNT(*) FROM chunks_meta", null)
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * If the store is already closed, db?. turns this into a no-op.
     */
    fun close() {
        db?.close()
        db = null
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    companion object {
        private fun floatArrayToBlob(arr: FloatArray): ByteArray {
            // ByteBuffer defaults to big-endian, so both helpers set little-endian to make
            // encoding and decoding match.
            val buf = ByteBuffer.allocate(arr.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            arr.forEach { buf.putFloat(it) }
            return buf.array()
        }

        private fun blobToFloatArray(blob: ByteArray): FloatArray {
            val buf = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
            // The length is blob.size / 4 rounded down, so a 10-byte blob yields 2 floats and its
            // last 2 bytes are ignored.
            val arr = FloatArray(blob.size / 4)
            for (i in arr.indices) arr[i] = buf.getFloat()
            return arr
        }

        private fun cosineDistance(a: FloatArray, b: FloatArray): Float {
            var dot = 0.0
            // zip stops at the shorter array, but the norms below cover each full array. For
            // a=[1,1] and b=[1], dot is 1, na is 2 and nb is 1, giving 1 − 1/√2 ≈ 0.293. Sums are
            // kept in Double before the final conversion to Float.
            for ((x, y) in a.zip(b)) dot += x * y.toDouble()
            // Нормы считаются по полным массивам, а не по общей длине
            var na = 0.0
            for (x in a) na += x.toDouble() * x
            var nb = 0.0
            for (y in b) nb += y.toDouble() * y
            // For nonzero vectors the result runs from 0 for the same direction to 2 for opposite
            // directions.
            return (1.0 - dot / sqrt(na * nb)).toFloat()
        }
    }

    // -----------------------------------------------------------------------
    // Data classes
    // -----------------------------------------------------------------------

    data class ChunkMeta(
        val docId: String,
        val pageNumber: Int,
        val paragraphAnchor: String = "",
        val charStart: Int = 0,
        val charEnd: Int = 0,
        val bboxList: String = "[]",
        val fragmentText: String = "",
    )

    /**
     * distance carries the score computed in search, so callers can see how close each hit was.
     */
    data class Evidence(
        val docId: String,
        val docTitle: String,
        val pageNumber: Int,
        val paragraphAnchor: String = "",
        val charStart: Int = 0,
        val charEnd: Int = 0,
        val bboxList: String = "[]",
        val fragmentText: String = "",
        val distance: Float = 0f,
    )
}
