package ru.brinelio.docproof.core.device

/**
 * Device capability tiers.
 *
 * Tier A: RAM ≥ 11 GB AND free storage ≥ 20 GB
 * Tier B: RAM ≥ 7 GB  AND free storage ≥ 10 GB
 * Tier C: RAM ≥ 5.5 GB AND free storage ≥ 8 GB
 * UNSUPPORTED: fewer resources than Tier C
 */
enum class DeviceTier(val label: String) {
    A(label = "High-end"),
    B(label = "Balanced"),
    C(label = "Fallback"),
    UNSUPPORTED(label = "Unsupported");

    /** Maximum context tokens for this tier */
    fun maxContextTokens(): Int = when (this) {
        A           -> 4096
        B           -> 2048
        C           -> 1024
        // UNSUPPORTED still gets a budget, so callers get a number for every tier.
        UNSUPPORTED -> 512
    }
}
