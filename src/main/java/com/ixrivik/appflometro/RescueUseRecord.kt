/*
 * One logged rescue medication use for a profile, with a random UUID id and the creation time as
 * timestamp by default; displayAmount turns quantity and unit into text.
 */
package com.ixrivik.appflometro

import java.util.UUID

data class RescueUseRecord(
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
        val cleanQuantity = quantity.trim()
        if (cleanQuantity.isBlank()) return ""
        // OTHER uses the trimmed custom unit, or "unidad" when blank; for other units "1" or "1,0"
        // picks the singular and anything else the plural.
        val unitText = when (unit) {
            MedicationUnit.OTHER -> customUnit.trim().ifBlank { "unidad" }
            else -> if (cleanQuantity.replace(",", ".").toDoubleOrNull() == 1.0) unit.singular else unit.plural
        }
        return "$cleanQuantity $unitText"
    }
}
