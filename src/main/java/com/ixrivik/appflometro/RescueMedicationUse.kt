/*
 * Links a rescue medication to an optional amount and formats that amount as text.
 */
package com.ixrivik.appflometro

data class RescueMedicationUse(
    val medicationId: String,
    val quantity: String = "",
    val unit: MedicationUnit = MedicationUnit.INHALATION,
    val customUnit: String = ""
) {
    fun displayAmount(): String {
        val cleanQuantity = quantity.trim()
        if (cleanQuantity.isBlank()) return ""
        // A comma decimal like "1,0" parses as 1.0 and gets the singular form, while "2" or
        // unparseable text gets the plural.
        val unitText = when (unit) {
            MedicationUnit.OTHER -> customUnit.trim().ifBlank { "unidad" }
            else -> if (cleanQuantity.replace(",", ".").toDoubleOrNull() == 1.0) unit.singular else unit.plural
        }
        return "$cleanQuantity $unitText"
    }
}
