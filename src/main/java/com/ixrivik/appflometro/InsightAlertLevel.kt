package com.ixrivik.appflometro

/**
 * Declared from INFO to IMPORTANT, so ordinal order follows severity.
 */
private enum class InsightAlertLevel {
    INFO,
    WATCH,
    IMPORTANT
}
