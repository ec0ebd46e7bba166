/*
 * Categorises medication; RESCUE entries get no schedule text in scheduleText.
 */
package com.ixrivik.appflometro

/** Tipo de medicación. */
enum class MedicationType(val displayName: String) {
    MAINTENANCE("Mantenimiento"),
    RESCUE("Rescate"),
    ORAL_MEDICATION("Medicación oral")
}
