/*
 * Fixed set of reference dosing patterns; scheduleText lowercases the first letter of displayName,
 * so "Cada 8 horas" becomes "cada 8 horas".
 */
package com.ixrivik.appflometro

/** Pauta de toma de referencia de un tratamiento. */
enum class MedicationFrequency(val displayName: String) {
    EVERY_4_HOURS("Cada 4 horas"),
    EVERY_6_HOURS("Cada 6 horas"),
    EVERY_8_HOURS("Cada 8 horas"),
    EVERY_12_HOURS("Cada 12 horas"),
    EVERY_24_HOURS("Cada 24 horas"),
    MORNING("Por la mañana"),
    NIGHT("Por la noche"),
    AS_NEEDED("Según necesidad"),
    CUSTOM("Pauta personalizada")
}
