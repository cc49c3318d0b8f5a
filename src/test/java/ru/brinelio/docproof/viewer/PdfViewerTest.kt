/*
 * Launches PdfViewerActivity for an evidence fragment on page 4 and records the rectangles that
 * its overlay draws. The tests check the label text, the highlight drawn in a 200×100 view, that
 * tapping the label finishes the activity, and that a bbox list with a malformed entry leaves the
 * viewer open.
 */
package ru.brinelio.docproof.viewer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.brinelio.docproof.app
import ru.brinelio.docproof.retrieval.EvidenceFragment

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {
    /**
     * Child 0 of this root is the label button and child 1 is the overlay.
     */
    private fun PdfViewerActivity.root() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /** Opens the viewer and draws its overlay, giving the rectangles it drew. */
    private fun open(bbox: String): Pair<PdfViewerActivity, List<RectF>> {
        val evidence = EvidenceFragment("doc", "Устав", 4, bboxList = bbox)
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java,
            PdfViewerActivity.createIntent(app, "/data/ustav.pdf", evidence)).setup().get()
        val rects = mutableListOf<RectF>()
        // Each drawn rectangle is copied so that the list keeps its values even if the caller
        // reuses the RectF.
        val canvas = object : Canvas() {
            override fun drawRect(rect: RectF, paint: Paint) { rects += RectF(rect) }
        }
        // The overlay is laid out at 200×100 before drawing, and the bbox is drawn within those
        // bounds.
        viewer.root().getChildAt(1).apply { layout(0, 0, 200, 100) }.draw(canvas)
        return viewer to rects
    }

    @Test
    fun viewerShowsFilePageAndBboxAndATapClosesIt() {
        val (viewer, rects) = open("[[10,20,50,60]]")
        val label = viewer.root().getChildAt(0) as Button
        assertTrue(label.text.contains("File: /data/ustav.pdf\nPage: 4\nBBox: [[10,20,50,60]]"))
        // In this view, the box (10,20,50,60) is drawn as (20,20,100,60): the x values are doubled
        // and the y values are kept.
        assertEquals(listOf(RectF(20f, 20f, 100f, 60f)), rects)
        label.performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun aMalformedBboxDrawsNothingAndDoesNotStopTheViewer() {
        // The second entry has only two numbers, and a single rectangle is drawn, for the
        // four-number box.
        val (viewer, rects) = open("[[1,2,3,4],[10,20]]")
        assertEquals(1, rects.size)
        assertTrue(!viewer.isFinishing)
    }
}
