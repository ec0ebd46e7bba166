package com.ixrivik.appflometro

/** Unidad de la cantidad habitual de un tratamiento. */
enum class MedicationUnit(val singular: String, val plural: String) {
    INHALATION("inhalación", "inhalaciones"),
    TABLET("comprimido", "comprimidos"),
    CAPSULE("cápsula", "cápsulas"),
    MILLILITER("ml", "ml"),
    SACHET("sobre", "sobres"),
    DOSE("dosis", "dosis"),
    /**
     * For OTHER, scheduleText shows customUnit or "unidad" instead of these.
     */
    OTHER("otra", "otras")
}
