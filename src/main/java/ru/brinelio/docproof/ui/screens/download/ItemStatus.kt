/*
 * States of one download row: waiting, in progress, finished or failed.
 */
package ru.brinelio.docproof.ui.screens.download

enum class ItemStatus {
    PENDING,
    DOWNLOADING,
    COMPLETED,
    ERROR
}
