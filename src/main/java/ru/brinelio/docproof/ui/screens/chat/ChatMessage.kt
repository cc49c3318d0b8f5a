/*
 * One chat entry: sender side, text, and attached evidence fragments.
 */
package ru.brinelio.docproof.ui.screens.chat

import ru.brinelio.docproof.retrieval.EvidenceFragment

data class ChatMessage(
    val isUser: Boolean,
    val text: String,
    val evidences: List<EvidenceFragment> = emptyList(),
)
