/*
 * Shows the package download screen by combining the view model's UI state with the state that
 * DownloadService publishes. The screen collects uiState and hands each later service emission to
 * onServiceUpdate, which is how the view model learns of progress. The service state shown for
 * label, progress, activity and error is the copy held in uiState, not read from the service
 * directly. In the queue card, currentIndex splits the items into done, current and pending.
 * Continue is enabled only while the view model reports isComplete.
 */
package ru.brinelio.docproof.ui.screens.download

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.drop

import ru.brinelio.docproof.core.download.DownloadService
import ru.brinelio.docproof.core.download.ServiceDownloadState

// The download screen: the queue, the current package's progress and errors, start and cancel,
// and a way on once every package is in.
@Composable
fun DownloadScreen(onContinue: () -> Unit, viewModel: DownloadViewModel = viewModel()) {
    // The State object itself is passed to the card, so the card reads currentIndex during its own
    // composition.
    val state = viewModel.uiState.collectAsState()
    // Each state the service publishes from now on reaches the view model, which moves the queue
    // on; the one left over from before this screen is skipped.
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection restarts only for a new instance and is cancelled
        // when the screen leaves composition.
        DownloadService.globalState.drop(1).collect { viewModel.onServiceUpdate(it) }
    }
    val svcState = state.value.serviceState
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Загрузка пакетов", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Card(Modifier.fillMaxWidth()) { DownloadQueueContent(state, svcState) }
        // An empty label hides the line instead of leaving a blank row above the bar.
        if (svcState.label.isNotEmpty()) Text(svcState.label, style = MaterialTheme.typography.bodyMedium)
        // The indicator expects a fraction from 0 to 1, passed as a lambda so it is read when
        // drawn.
        LinearProgressIndicator(progress = { svcState.progress }, modifier = Modifier.fillMaxWidth())
        state.value.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { viewModel.startDownload() }) { Text("Загрузить") }
            OutlinedButton(onClick = { viewModel.cancel() }) { Text("Отмена") }
        }
        Button(onClick = onContinue, enabled = viewModel.isComplete, modifier = Modifier.fillMaxWidth()) {
            Text("Продолжить")
        }
    }
}

// Card content listing the download queue with a status icon per item.
@Composable
private fun ColumnScope.DownloadQueueContent(
    state: State<DownloadViewModel.UiState>,
    svcState: ServiceDownloadState,
) {
    Column(Modifier.padding(16.dp)) {
        Text("Очередь", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // List order fixes each item's index, which is compared with currentIndex; the ids are
        // ignored here and only names are shown. Example: with currentIndex 1, ds01 is checked,
        // the embedding model is current and the Llama item is pending.
        val items = listOf(
            "ds01" to "ds01 — регламентные документы",
            "qwen3-embedding" to "Qwen3-Embedding-0.6B",
            "llama-3.2-3b" to "Llama-3.2-3B Instruct Q4_K_M",
        )
        items.forEachIndexed { index, (_, name) ->
            val isCurrent = index == state.value.currentIndex
            val isDone = index < state.value.currentIndex
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Branch order matters: done wins, then active, then error. A current item that is
                // neither active nor failed falls to the dimmed icon. Any currentIndex of 3 or
                // more marks all three items done.
                when {
                    isDone -> Icon(Icons.Default.Check, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                    isCurrent && svcState.isActive -> Icon(Icons.Default.Download, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                    // The red cross appears only when the service is not active, because the
                    // active branch is checked first.
                    isCurrent && svcState.error != null -> Icon(Icons.Default.Close, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
                    else -> Icon(Icons.Default.Download, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f))
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    name,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
