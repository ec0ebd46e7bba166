/*
 * Builds display text for a MedicationEntry: scheduleText derives the dosing pattern, and summary
 * joins name, presentation and that pattern, omitting blank parts.
 */
package com.ixrivik.appflometro

/** Pauta legible del tratamiento; vacía para la medicación de rescate. */
fun MedicationEntry.scheduleText(): String {
    if (type == MedicationType.RESCUE) return ""
    // A blank custom schedule falls through to the generic quantity-and-frequency text.
    if (usualFrequency == MedicationFrequency.CUSTOM && customSchedule.isNotBlank()) {
        return customSchedule.trim()
    }

    val quantity = usualQuantity.trim()
    if (quantity.isBlank()) {
        return usualFrequency.displayName.replaceFirstChar { it.lowercase() }
    }

    val unit = when (usualUnit) {
        MedicationUnit.OTHER -> customUnit.trim().ifBlank { "unidad" }
        else -> {
            // Accepts a decimal comma, so "1,0" gives 1.0 and the singular; "2" or unparsable text
            // gives the plural.
            val value = quantity.replace(",", ".").toDoubleOrNull()
            if (value == 1.0) usualUnit.singular else usualUnit.plural
        }
    }
    return "$quantity $unit ${usualFrequency.displayName.replaceFirstChar { it.lowercase() }}"
}

/** Resumen compacto: nombre, presentación y pauta separados por " · ". */
fun MedicationEntry.summary(): String = buildList {
    add(name)
    if (dosePresentation.isNotBlank()) add(dosePresentation)
    scheduleText().takeIf { it.isNotBlank() }?.let(::add)
}.joinToString(" · ")
