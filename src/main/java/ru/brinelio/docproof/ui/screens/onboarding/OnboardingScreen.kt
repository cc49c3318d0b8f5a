/*
 * Walks a first-run user through ten onboarding pages. The pages are held in a local list of title
 * and body pairs, and one step index picks the pair shown and any extra control. Device tier and
 * free memory are read once, when the screen first composes, and fill in the text of steps 3 and
 * 4. Three remembered toggles are edited on steps 5, 8 and 9 and shown again in the final summary.
 * On the last page the main button saves the telemetry and session-saving choices to
 * DiagnosticsPreferences, then returns control through onComplete.
 */
package ru.brinelio.docproof.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.brinelio.docproof.VNApplication
import ru.brinelio.docproof.core.device.DeviceTierDetector
import ru.brinelio.docproof.diagnostics.DiagnosticsCollector
import ru.brinelio.docproof.diagnostics.DiagnosticsPreferences

@Composable
fun OnboardingScreen(onComplete: () -> Unit) {
    // Index into steps, kept within 0 until steps.size: Back only shows above 0 and Next stops at
    // the last index. The extra controls for steps 5, 8 and 9 match on the raw values 4, 7 and 8,
    // so reordering the list needs those checks moved too.
    var step by remember { mutableStateOf(0) }
    // Defaults shown to the user: telemetry on, session saving on (noSessionSave false), and ds01
    // install on. Each survives step changes because it is remembered.
    var telemetryEnabled by remember { mutableStateOf(true) }
    var noSessionSave by remember { mutableStateOf(false) }
    // Drives the step 5 card label and the "Набор" line of the step 10 summary.
    var installDs01 by remember { mutableStateOf(true) }
    // The context comes from VNApplication.instance rather than the composition. It is used for
    // tier detection, the memory reading and the preferences written at the end.
    val context = VNApplication.instance

    // Wrapped in remember so detection runs once when the screen enters composition, not again on
    // each recomposition caused by a step change.
    val tier = remember { DeviceTierDetector.detect(context) }
    // Dividing by 1_048_576 (2^20) turns a byte count into whole megabytes and drops the
    // remainder. For example, 3_221_225_472 becomes 3072. The value is a snapshot and is not
    // refreshed later.
    val freeRamMb = remember { DiagnosticsCollector.getMemInfo(context).availMem / 1_048_576L }

    // Rebuilt on every recomposition, so the step 10 summary always reflects the current toggle
    // values. Its size of 10 sets both the progress fraction and the last index, 9.
    val steps = listOf(
        // Step 1: Welcome
        "Добро пожаловать в VN DocProof" to
            "Локальный AI-поиск по документам на вашем устройстве. Всё работает офлайн.",

        // Step 2: Local-only guarantee
        "Локальный режим" to
            "Все данные и модели хранятся только на устройстве. После первичной загрузки интернет не требуется.",

        // Step 3: Device capability + tier
        "Определение возможностей устройства" to
            "Определён уровень вашего устройства: ${tier.label} (RAM доступно: $freeRamMb MB / контекст: ${tier.maxContextTokens()} токенов).",

        // Step 4: Hardware check
        "Совместимость" to
            "Tier A: 12GB+ RAM, 256GB+, полный профиль\nTier B: 8GB RAM, 128GB+, с ограничениями\nTier C: 6GB RAM, 128GB, базовый режим\n\nВаше устройство: ${tier.label}",

        // Step 5: ds01 Pack
        "Установка набора ds01" to
            "Для работы требуется базовый набор документов ds01 (2 ГБ). Установить сейчас?",

        // Step 6: Model install
        "Установка модели" to
            "Будет установлена подходящая модель генерации: Qwen3.5-2B (загрузка ~1.5 ГБ).",

        // Step 7: Confidentiality
        "Конфиденциальность" to
            "Мы не собираем ваши данные без разрешения. Вы можете настроить телеметрию.",

        // Step 8: No-session-save option
        "Не сохранять сессии" to
            "История чата не будет сохраняться между сессиями. Рекомендуется для конфиденциальных запросов.",

        // Step 9: Telemetry consent
        "Телеметрия" to
            "Отправка анонимной статистики использования помогает улучшать приложение. Вы можете отключить в любой момент.",

        // Step 10: Done
        "Всё готово!" to
            "Набор: ${if (installDs01) "ds01 будет установлен" else "пропущен"}\n" +
            "Сохранение сессий: ${if (noSessionSave) "отключено" else "включено"}\n" +
            "Телеметрия: ${if (telemetryEnabled) "включена" else "отключена"}\n\n" +
            "Нажмите «Начать работу» для запуска приложения."
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Shows the share of pages reached, counting the current one. Step 0 gives 1/10 = 0.1 and
        // step 9 gives 10/10 = 1.0, so the bar is full only on the last page.
        LinearProgressIndicator(
            progress = { (step + 1).toFloat() / steps.size },
            modifier = Modifier.fillMaxWidth(),
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
        Spacer(Modifier.height(24.dp))
        Text(
            steps[step].first,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            steps[step].second,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )

        // Step 5: ds01 install choice; clicking the card flips it.
        if (step == 4) {
            Spacer(Modifier.height(16.dp))
            // Each tap flips installDs01, which recomposes both this label and the summary text.
            Card(onClick = { installDs01 = !installDs01 }) {
                Text(if (installDs01) "✓ Установить ds01" else "Не устанавливать", modifier = Modifier.padding(12.dp))
            }
        }

        // Step 8: No-session-save option
        if (step == 7) {
            Spacer(Modifier.height(16.dp))
            // The container color follows the toggle, using primaryContainer when sessions will
            // not be saved, so the chosen state stays visible without reading the label.
            Card(
                onClick = { noSessionSave = !noSessionSave },
                colors = CardDefaults.cardColors(
                    containerColor = if (noSessionSave) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                Text(
                    if (noSessionSave) "✓ Не сохранять сессии" else "Сохранять сессии",
                    modifier = Modifier.padding(12.dp)
                )
            }
        }

        // Step 9: Telemetry switch
        if (step == 8) {
            Spacer(Modifier.height(16.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The switch holds no state of its own. It shows telemetryEnabled and writes the
                // new value straight back into it.
                Switch(
                    checked = telemetryEnabled,
                    onCheckedChange = { telemetryEnabled = it }
                )
                Spacer(Modifier.width(12.dp))
                Text("Отправлять анонимную статистику")
            }
        }

        // A weighted child takes all leftover height in the column. This pushes the button row to
        // the bottom and leaves the content above it starting from the top.
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            if (step > 0) {
                OutlinedButton(onClick = { step-- }) { Text("Назад") }
            } else {
                // A single child under SpaceBetween is placed at the start. This placeholder keeps
                // the main button at the right edge on the first page, where Back is hidden.
                Spacer(Modifier.width(1.dp))
            }

            // On the last step this stores the choices and calls onComplete instead of advancing,
            // so step never passes the last index.
            Button(
                onClick = {
                    if (step < steps.size - 1) step++ else {
                        // Preferences are created only at completion, so leaving early stores
                        // nothing. Both values are written before onComplete, so the caller sees
                        // the saved choices.
                        val prefs = DiagnosticsPreferences(context)
                        prefs.telemetryEnabled = telemetryEnabled
                        prefs.noSessionSave = noSessionSave
                        onComplete()
                    }
                },
                shape = RoundedCornerShape(24.dp),
            ) {
                // The label changes together with the click branch above: "Далее" advances, and on
                // index 9 "Начать работу" finishes.
                Text(if (step < steps.size - 1) "Далее" else "Начать работу")
            }
        }
    }
}
