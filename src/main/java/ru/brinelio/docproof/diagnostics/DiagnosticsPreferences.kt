/*
 * Persists the last measured latencies, two privacy toggles and a version label in a private
 * SharedPreferences file. Each key is exposed as a read-write property, and DiagnosticsCollector
 * copies these properties into a snapshot.
 */
package ru.brinelio.docproof.diagnostics

import android.content.Context
import android.content.SharedPreferences

class DiagnosticsPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("diag_prefs", Context.MODE_PRIVATE)

    /**
     * Reads 0 until a value has been stored. Writes use apply, so they are committed
     * asynchronously.
     */
    var retrievalLatencyMs: Long
        get() = prefs.getLong("retrieval_ms", 0)
        set(v) = prefs.edit().putLong("retrieval_ms", v).apply()

    var generationLatencyMs: Long
        get() = prefs.getLong("generation_ms", 0)
        set(v) = prefs.edit().putLong("generation_ms", v).apply()

    /**
     * Telemetry counts as on while the key is absent.
     */
    var telemetryEnabled: Boolean
        get() = prefs.getBoolean("telemetry", true)
        set(v) = prefs.edit().putBoolean("telemetry", v).apply()

    var noSessionSave: Boolean
        get() = prefs.getBoolean("no_session_save", false)
        set(v) = prefs.edit().putBoolean("no_session_save", v).apply()

    /**
     * Falls back to "1.0.0" when the key is missing and also when getString yields null.
     */
    var appVersion: String
        get() = prefs.getString("app_version", "1.0.0") ?: "1.0.0"
        set(v) = prefs.edit().putString("app_version", v).apply()
}
