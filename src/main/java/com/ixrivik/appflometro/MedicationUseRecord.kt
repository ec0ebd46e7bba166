/*
 * Holds a medication use in app form, defaulting to a random id, the current time and the
 * inhalation unit, and formats its amount as text.
 */
package com.ixrivik.appflometro

import java.util.UUID

data class MedicationUseRecord(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val medicationId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val quantity: String = "",
    val unit: MedicationUnit = MedicationUnit.INHALATION,
    val customUnit: String = "",
    val observations: String = ""
) {
    fun displayAmount(): String {
        val numericAmount = quantity.trim()
        if (numericAmount.isBlank()) return ""
        // A comma counts as a decimal point, so "1,0" gets the singular label, while "2" or
        // non-numeric text gets the plural.
        val unitLabel = when (unit) {
            MedicationUnit.OTHER -> customUnit.trim().ifBlank { "unidad" }
            else -> if (numericAmount.replace(",", ".").toDoubleOrNull() == 1.0) unit.singular else unit.plural
        }
        return "$numericAmount $unitLabel"
    }
}
