/*
 * Immutable alert holding a title, body text and severity level.
 */
package com.ixrivik.appflometro

internal data class InsightAlert(
    val title: String,
    val text: String,
    val level: InsightAlertLevel
)
