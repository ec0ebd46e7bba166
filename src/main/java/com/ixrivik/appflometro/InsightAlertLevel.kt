/*
 * Severity levels an InsightAlert can carry, in declared order.
 */
package com.ixrivik.appflometro

internal enum class InsightAlertLevel {
    INFO,
    WATCH,
    IMPORTANT
}
