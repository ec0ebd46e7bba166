/*
 * Names the plan zones, each with its Spanish display label.
 */
package com.ixrivik.appflometro

enum class PlanZone(val label: String) {
    GREEN("Verde"),
    YELLOW("Amarilla"),
    RED("Roja")
}
