package com.ixrivik.appflometro

/**
 * Data class, so equality compares title, text and level.
 */
private data class InsightAlert(
    val title: String,
    val text: String,
    val level: InsightAlertLevel
)
