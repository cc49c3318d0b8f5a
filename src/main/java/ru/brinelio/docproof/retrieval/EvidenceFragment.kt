package ru.brinelio.docproof.retrieval

/**
 * Фрагмент с привязкой к источнику для evidence-цепочки.
 * Каждый фрагмент ответа знает свой документ, страницу, символы и bbox.
 */
data class EvidenceFragment(
    val docId: String,
    val docTitle: String,
    val pageNumber: Int,
    val paragraphAnchor: String = "",
    val charStart: Int = 0,
    val charEnd: Int = 0,
    val bboxList: String = "[]",
    val text: String = "",
    val distance: Float = 0f,
)
