/*
 * Hosts the app's single Compose tree and steps the user through a fixed sequence of screens:
 * access gate, onboarding, downloads, then a centered title box. Each screen gets a callback that
 * sets a remembered string to the next step, so the flow only moves forward.
 */
package ru.brinelio.docproof

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.brinelio.docproof.security.TotpGateScreen
import ru.brinelio.docproof.ui.screens.download.DownloadScreen
import ru.brinelio.docproof.ui.screens.onboarding.OnboardingScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the composed screens can draw behind the system bars.
        enableEdgeToEdge()
        setContent {
            // The access gate comes first; behind it onboarding, the downloads, then the home box.
            var screen by remember { mutableStateOf("gate") }
            // Any value other than the three named strings falls through to the placeholder box,
            // so "home" is reached only through the else branch.
            when (screen) {
                "gate" -> TotpGateScreen(onUnlock = { screen = "onboarding" })
                "onboarding" -> OnboardingScreen(onComplete = { screen = "downloads" })
                "downloads" -> DownloadScreen(onContinue = { screen = "home" })
                else -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("DocProof")
                }
            }
        }
    }
}
