/*
 * Shows a placeholder screen for a document file, with evidence regions highlighted over it. The
 * companion's factory stores the file path, page number and box list as intent extras, and
 * onCreate reads them back. onCreate builds a full-screen button that shows those values and
 * closes the screen when tapped, then stacks a transparent view above it. That view parses the box
 * list on every draw and fills one translucent rectangle per entry, scaled to its own size.
 */
package ru.brinelio.docproof.viewer

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import ru.brinelio.docproof.retrieval.EvidenceFragment

/**
 * PDF viewer scaffold with evidence highlight overlay.
 *
 * Launch via [PdfViewerActivity.createIntent].
 */
class PdfViewerActivity : ComponentActivity() {

    companion object {
        /**
         * createIntent and onCreate share these keys; renaming a key on one side only makes
         * onCreate fall back to its defaults.
         */
        private const val EXTRA_FILE_PATH = "file_path"
        private const val EXTRA_PAGE      = "ev_page"
        private const val EXTRA_BBOX      = "ev_bbox" // JSON string

        fun createIntent(context: Context, filePath: String, evidence: EvidenceFragment): Intent {
            return Intent(context, PdfViewerActivity::class.java).apply {
                putExtra(EXTRA_FILE_PATH, filePath)
                putExtra(EXTRA_PAGE, evidence.pageNumber)
                putExtra(EXTRA_BBOX, evidence.bboxList)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Without a path the method returns before setContentView, so no content is set.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: return
        val pageNumber = intent.getIntExtra(EXTRA_PAGE, 1)
        // A missing box list becomes an empty JSON array, which draws no rectangles.
        val bboxJson = intent.getStringExtra(EXTRA_BBOX) ?: "[]"

        val root = android.widget.FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#F8F7F4"))
        }

        // Show file path and evidence coords as text; tapping closes the viewer
        val tempLabel = android.widget.Button(this).apply {
            text = "PDF Viewer (scaffold)\n\nFile: $filePath\nPage: $pageNumber\nBBox: $bboxJson"
            setOnClickListener { finish() }
        }
        root.addView(tempLabel)

        // Draw bbox overlay on top (highlight rectangle)
        val highlightPaint = Paint().apply {
            color = Color.parseColor("#80FFEB3B") // yellow semi-transparent
            style = Paint.Style.FILL
        }
        val overlay = object : View(this) {
            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                try {
                    // The string is parsed again on each draw. A malformed list or an entry with
                    // fewer than four numbers throws, and the catch skips every entry after it.
                    val bboxArr = org.json.JSONArray(bboxJson)
                    for (i in 0 until bboxArr.length()) {
                        val coords = bboxArr.getJSONArray(i)
                        val x1 = coords.getDouble(0).toFloat()
                        val y1 = coords.getDouble(1).toFloat()
                        val x2 = coords.getDouble(2).toFloat()
                        val y2 = coords.getDouble(3).toFloat()
                        // Bbox values are treated as percentages of the view size
                        val rect = RectF(x1 * width / 100f, y1 * height / 100f,
                                         x2 * width / 100f, y2 * height / 100f)
                        // For a 1000 by 2000 view, the entry [10, 20, 50, 40] fills from (100,
                        // 400) to (500, 800).
                        canvas.drawRect(rect, highlightPaint)
                    }
                } catch (_: Exception) {}
            }
        }
        // This view is added after the button, so it draws on top of it.
        root.addView(overlay)
        setContentView(root)
    }
}
