package ru.brinelio.docproof.retrieval

import ru.brinelio.docproof.vector.store.VectorStore

/**
 * Сборщик evidence-цепочек.
 * Преобразует найденные фрагменты в фрагменты ответа с привязкой к источнику.
 */
object EvidenceAssembler {

    /**
     * Собирает evidence-цепочку из результатов ANN-поиска.
     *
     * @param evidences Результаты VectorStore.search()
     * @return Список EvidenceFragment
     */
    fun assemble(evidences: List<VectorStore.Evidence>): List<EvidenceFragment> {
        // Keeps the search order, one fragment per evidence; an empty list gives an empty list.
        return evidences.map { ev ->
            EvidenceFragment(
                docId = ev.docId,
                docTitle = ev.docTitle,
                pageNumber = ev.pageNumber,
                paragraphAnchor = ev.paragraphAnchor,
                charStart = ev.charStart,
                charEnd = ev.charEnd,
                bboxList = ev.bboxList,
                text = ev.fragmentText,
                distance = ev.distance,
            )
        }
    }

    /**
     * Формирует fallback-ответ об отсутствии ответа в корпусе.
     */
    fun refuseToAnswer(): EvidenceFragment {
        // Carries no source: empty docId and title, page 0, and default char range and bbox.
        return EvidenceFragment(
            docId = "",
            docTitle = "",
            pageNumber = 0,
            text = "Ответ не найден в выбранном корпусе документов.",
        )
    }
}
