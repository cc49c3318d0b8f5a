/*
 * Shows a full-screen code prompt that keeps the typed code, the lock state and a failure count in
 * remembered Compose state, and checks the code against a remembered TotpGate when the button is
 * pressed. A successful check switches to the unlocked state, calls markInternalBuildAuthorized on
 * the gate and then the onUnlock callback. A failed check switches to the error state, counts the
 * failure and clears the input. The status icon, its colour, the field's error styling and the
 * failure message are all read from that state on each recomposition, so the click handler only
 * writes state.
 */
package ru.brinelio.docproof.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Экран ввода шестизначного кода для входа во внутреннюю сборку.
 * Код проверяется через [TotpGate].
 */
@Composable
fun TotpGateScreen(
    onUnlock: () -> Unit
) {
    // Created once and reused for every button press; remember keeps it, like the state below,
    // across recompositions but not when the hosting activity is recreated.
    val gate = remember { TotpGate() }
    val codeState = remember { mutableStateOf("") }
    // Starts LOCKED and changes only in the button handler; ERROR stays set while a new code is
    // typed and is replaced only by the next check.
    val gateState = remember { mutableStateOf(GateState.LOCKED) }
    // Counts failed checks; nothing here resets it, and it only feeds the message at the bottom.
    val attempts = remember { mutableStateOf(0) }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Иконка статуса
            Surface(
                modifier = Modifier.size(80.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = when (gateState.value) {
                    GateState.LOCKED -> MaterialTheme.colorScheme.surfaceVariant
                    GateState.ERROR -> MaterialTheme.colorScheme.error
                    GateState.UNLOCKED -> MaterialTheme.colorScheme.primary
                }
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = when (gateState.value) {
                            GateState.LOCKED -> "🔒"
                            GateState.ERROR -> "❌"
                            GateState.UNLOCKED -> "🔓"
                        },
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            Text(
                text = "Доступ к внутренней сборке",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Введите код доступа для разблокировки внутреннего режима",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(32.dp))

            // The length limit is tested on the raw input before non-digits are dropped. Typing a
            // sixth digit after "12345" is accepted, a pasted "1234567" is ignored and the field
            // keeps its old value, and "12a4" is stored as "124".
            OutlinedTextField(
                value = codeState.value,
                onValueChange = { newValue ->
                    if (newValue.length <= 6) codeState.value = newValue.filter { it.isDigit() }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Код доступа") },
                placeholder = { Text("000000") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                isError = gateState.value == GateState.ERROR,
                supportingText = if (gateState.value == GateState.ERROR) {
                    { Text("Неверный код") }
                } else null
            )

            Spacer(Modifier.height(16.dp))

            // The button is enabled only for exactly six digits and never after unlocking, so
            // validate always gets a six-digit code and a second unlock cannot run.
            Button(
                onClick = {
                    val valid = gate.validate(codeState.value)
                    if (valid) {
                        // The state is set before the gate is marked and onUnlock runs, so the
                        // screen already shows the unlocked icon and a disabled button if it stays
                        // visible after the callback.
                        gateState.value = GateState.UNLOCKED
                        gate.markInternalBuildAuthorized()
                        onUnlock()
                    } else {
                        gateState.value = GateState.ERROR
                        // Clearing the code after a failure also disables the button until six new
                        // digits are typed, so each press is one fresh attempt.
                        attempts.value++
                        codeState.value = ""
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = codeState.value.length == 6 && gateState.value != GateState.UNLOCKED
            ) {
                Text("Проверить")
            }

            Spacer(Modifier.height(24.dp))

            // After a successful unlock the counter is hidden, although its value is kept.
            if (attempts.value > 0 && gateState.value != GateState.UNLOCKED) {
                Text(
                    text = "Неудачных попыток: ${attempts.value}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
