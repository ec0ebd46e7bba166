/*
 * Pairs a status text with the type that styles its card on the data screen.
 */
package com.ixrivik.appflometro

data class BackupStatusMessage(
    val text: String,
    val type: BackupStatusType
)
