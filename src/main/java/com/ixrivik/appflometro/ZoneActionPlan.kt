/*
 * Holds one profile's per-zone instructions and medication lists and derives the green and yellow
 * zone thresholds, either from custom limits or from a reference peak flow. limitsAreValid
 * combines both derived minimums into one check.
 */
package com.ixrivik.appflometro

/** Plan de acción por zona vinculado a un perfil. */
data class ZoneActionPlan(
    val profileId: String,
    val greenInstructions: String = "",
    val greenMedicationIds: List<String> = emptyList(),
    val yellowInstructions: String = "",
    val yellowMedicationIds: List<String> = emptyList(),
    val redInstructions: String = "",
    val redMedicationIds: List<String> = emptyList(),
    val useCustomZoneLimits: Boolean = false,
    val customGreenMin: Int? = null,
    val customYellowMin: Int? = null,
    val updatedAt: Long = 0L
) {
    /**
     * Without custom limits, green starts at 80% of the reference, truncated: 450 gives 360. A
     * null or non-positive value yields null.
     */
    fun effectiveGreenMin(referencePeakFlow: Int?): Int? {
        if (useCustomZoneLimits) return customGreenMin?.takeIf { it > 0 }
        return referencePeakFlow?.takeIf { it > 0 }?.let { (it * 0.8).toInt() }
    }

    fun effectiveYellowMin(referencePeakFlow: Int?): Int? {
        if (useCustomZoneLimits) return customYellowMin?.takeIf { it > 0 }
        // Uses 50% truncated, so 450 gives 225.
        return referencePeakFlow?.takeIf { it > 0 }?.let { (it * 0.5).toInt() }
    }

    fun limitsAreValid(referencePeakFlow: Int?): Boolean {
        val green = effectiveGreenMin(referencePeakFlow)
        val yellow = effectiveYellowMin(referencePeakFlow)
        // Custom limits may be inverted, e.g. green 200 and yellow 300 fails here.
        return green != null && yellow != null && green > yellow && yellow > 0
    }
}
