package ru.brinelio.docproof.ingestion

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import ru.brinelio.docproof.VNApplication

class PdfTextExtractor(private val file: File) : DocumentExtractor {
    override suspend fun extractPages(): List<ExtractedPage> {
        // pdfbox-android reads its fonts and glyph lists from the app's assets.
        PDFBoxResourceLoader.init(VNApplication.instance)
        // One page per PDF page, numbered from 1, with no paragraphs.
        return PDDocument.load(file).use { doc ->
            (1..doc.numberOfPages).map { n ->
                val stripper = PDFTextStripper().apply { startPage = n; endPage = n }
                ExtractedPage(stripper.getText(doc), n)
            }
        }
    }
}
