package com.ixrivik.appflometro

/** Pestañas de la sección de medicación. */
enum class MedicationSectionTab(val label: String) {
    /**
     * Labels are fixed Spanish strings, not localized resources.
     */
    TREATMENT("Tratamiento"),
    EXTRA("Tomas extra"),
    HISTORY("Histórico")
}
