/*
 * Three outcomes of the gate: locked, unlocked or failed.
 */
package ru.brinelio.docproof.security

enum class GateState {
    LOCKED,
    UNLOCKED,
    ERROR
}
