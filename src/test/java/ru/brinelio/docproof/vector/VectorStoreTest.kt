/*
 * Fills a vector store with four 3-dimensional embeddings and checks search ranking, the top-k
 * limit, the cut-off for distant rows and that metadata comes back intact. A second test checks
 * that the diagnostics snapshot and its exported log report the chunk count, both preferences and
 * the tier.
 */
package ru.brinelio.docproof.vector

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brinelio.docproof.app
import ru.brinelio.docproof.core.storage.StorageLayout
import ru.brinelio.docproof.diagnostics.DiagnosticsCollector
import ru.brinelio.docproof.diagnostics.DiagnosticsPreferences
import ru.brinelio.docproof.openStore
import ru.brinelio.docproof.vector.store.VectorStore.ChunkMeta

@RunWith(RobolectricTestRunner::class)
class VectorStoreTest {
    /**
     * Cosine similarity to the x axis is 1, 0.8, 0.6 and 0, so the rows lie at cosine distances 0,
     * 0.2, 0.4 and 1. Only the first row sets the page anchor, character range and bbox.
     */
    private fun filled() = openStore().apply {
        insert(floatArrayOf(1f, 0f, 0f), ChunkMeta("near", 1, "p1", 0, 4, "[[1,2,3,4]]", "near"))
        insert(floatArrayOf(0.8f, 0.6f, 0f), ChunkMeta("middle", 2, fragmentText = "middle"))
        insert(floatArrayOf(0.6f, 0.8f, 0f), ChunkMeta("far", 3, fragmentText = "far"))
        insert(floatArrayOf(0f, 0f, 1f), ChunkMeta("orthogonal", 4, fragmentText = "orthogonal"))
    }

    @Test
    fun searchGivesTopKByCosineDistanceAndDropsDistantRows() {
        val store = filled()
        // The query (2,0,0) ranks like (1,0,0) because cosine ignores length. k is 10, yet the
        // orthogonal row at distance 1 is not returned.
        val all = store.search(floatArrayOf(2f, 0f, 0f), 10)
        assertEquals(listOf("near", "middle", "far"), all.map { it.docId })
        // Distances are rounded to two places so that float error in values such as 1 − 0.8 does
        // not fail the comparison.
        assertEquals(listOf(0f, 0.2f, 0.4f), all.map { Math.round(it.distance * 100) / 100f })
        // With k = 2, only the two nearest rows remain.
        assertEquals(listOf("near", "middle"), store.search(floatArrayOf(2f, 0f, 0f), 2).map { it.docId })
        val near = all.first()
        assertEquals(listOf(1, "p1", 0, 4, "[[1,2,3,4]]", "near"),
            listOf(near.pageNumber, near.paragraphAnchor, near.charStart, near.charEnd, near.bboxList, near.fragmentText))
        assertEquals(4, store.chunkCount())
        assertTrue(store.sizeKb() > 0)
        store.close()
    }

    @Test
    fun diagnosticsReportTheStoreAndThePreferencesAndExportThem() {
        val store = filled()
        // The preferences are set so that the snapshot and the log must show telemetry off and
        // no-session-save on.
        val prefs = DiagnosticsPreferences(app).apply { telemetryEnabled = false; noSessionSave = true }
        val snapshot = DiagnosticsCollector.collect(app, store, prefs)
        assertEquals(4, snapshot.chunkCount)
        assertEquals(false to true, snapshot.telemetryEnabled to snapshot.noSessionSave)
        val log = DiagnosticsCollector.exportLog(snapshot, StorageLayout.logsDir(app)).readText()
        assertTrue(log.contains("(4 чанков)"))
        assertTrue(log.contains("📡 Телеметрия: выкл") && log.contains("🔒 No session save: вкл"))
        // The expected tier comes from the snapshot, so the check does not depend on the host's
        // memory.
        assertTrue(log.contains("🏷 Tier: ${snapshot.activeTier}"))
    }
}
