/*
 * History filter choices, each carrying the Spanish label shown for it.
 */
package com.ixrivik.appflometro

internal enum class HistoryFilter(val label: String) {
    ALL("Todas"),
    GREEN("Verde"),
    YELLOW("Amarilla"),
    RED("Roja")
}
