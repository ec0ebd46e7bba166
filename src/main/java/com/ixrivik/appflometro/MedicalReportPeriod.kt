/*
 * Report period choices, each paired with the Spanish label shown for it.
 */
package com.ixrivik.appflometro

internal enum class MedicalReportPeriod(
    val label: String,
) {
    MONTHLY("Mensual"),
    QUARTERLY("Trimestral"),
    SEMIANNUAL("Semestral"),
    ANNUAL("Anual"),
    ALL("Todo"),
    CUSTOM("Personalizado"),
}
