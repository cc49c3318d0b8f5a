/*
 * Reads a DOCX as a zip archive and turns its WordprocessingML into paragraphs carrying text, a
 * page number and an optional heading. One pull-parser helper walks two entries in order. The
 * first pass reads styles.xml to map style ids to names, and it must run before the second so
 * headings can be resolved. The second pass reads document.xml: start tags reset or fill the
 * current paragraph, and each paragraph end tag emits a DocxParagraph. The result is always a
 * single page numbered 1.
 */
package ru.brinelio.docproof.ingestion

import android.util.Xml
import java.io.File
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser
import ru.brinelio.docproof.chunking.DocxParagraph

class DocxTextExtractor(private val file: File) : DocumentExtractor {
    override suspend fun extractPages(): List<ExtractedPage> {
        val paragraphs = mutableListOf<DocxParagraph>()
        ZipFile(file).use { zip ->
            // Style ids map to their names ("heading 1"), which word/styles.xml holds.
            val styleNames = mutableMapOf<String, String>()
            // Holds the id of the most recent style element, so each following name element is
            // recorded under it; a missing attribute gives "".
            var styleId = ""
            zip.parse("word/styles.xml") { p ->
                when (p.name) {
                    "style" -> styleId = p.getAttributeValue(W, "styleId").orEmpty()
                    "name" -> styleNames[styleId] = p.getAttributeValue(W, "val").orEmpty()
                }
            }
            // Counts the explicit page breaks seen so far, starting at page 1.
            var page = 1
            var text = StringBuilder()
            var paragraphPage = 1
            var style: String? = null
            zip.parse("word/document.xml", onEnd = { name ->
                if (name == "p") {
                    // A style id is resolved through styleNames, falling back to the raw id, and
                    // kept only if it starts with "heading": "Heading1" mapped to "heading 1"
                    // keeps "heading 1", while "Normal" gives null.
                    val heading = style?.let { styleNames[it] ?: it }?.takeIf { it.startsWith("heading", ignoreCase = true) }
                    // Anchors are 1-based, so the third paragraph gets "p3"; paragraphs with no
                    // text are still emitted, with empty text.
                    paragraphs += DocxParagraph(text.toString(), "p${paragraphs.size + 1}", paragraphPage, heading)
                }
            }) { p ->
                when (p.name) {
                    "p" -> { text = StringBuilder(); paragraphPage = page; style = null }
                    "pStyle" -> style = p.getAttributeValue(W, "val")
                    // An explicit page break; text after it lies on the next page.
                    "br" -> if (p.getAttributeValue(W, "type") == "page") page++
                    "t" -> {
                        // A page break before a paragraph's first text moves the paragraph onto
                        // the new page: a paragraph opened on page 1 with a break and then text
                        // gets page 2.
                        if (text.isEmpty()) paragraphPage = page
                        text.append(p.nextText())
                    }
                }
            }
        }
        // IngestionPipeline chunks DOCX from these paragraphs only; the page text joins them.
        return listOf(ExtractedPage(paragraphs.joinToString("\n") { it.text }, 1, paragraphs))
    }

    private companion object {
        const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    }

    private fun ZipFile.parse(path: String, onEnd: (String) -> Unit = {}, onStart: (XmlPullParser) -> Unit) {
        // A missing entry is skipped: no styles.xml leaves headings as raw ids, and no
        // document.xml yields no paragraphs.
        val entry = getEntry(path) ?: return
        getInputStream(entry).use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // The platform's parser resolves namespaces: WordprocessingML elements only.
                if (parser.namespace != W) continue
                if (parser.eventType == XmlPullParser.START_TAG) onStart(parser)
                if (parser.eventType == XmlPullParser.END_TAG) onEnd(parser.name)
            }
        }
    }
}
