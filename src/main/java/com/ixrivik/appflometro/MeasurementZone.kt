/*
 * Zones a measurement can fall into, each with its Spanish display label.
 */
package com.ixrivik.appflometro

enum class MeasurementZone(
    val displayName: String,
) {
    GREEN("Zona verde"),
    YELLOW("Zona amarilla"),
    RED("Zona roja"),
    NOT_AVAILABLE("Sin zona calculada"),
}
