/*
 * Everything one medical report draws on: profile, measurements, medications, medication uses,
 * zone plan and a from/to range.
 */
package com.ixrivik.appflometro

data class MedicalReportData(
    val profile: UserProfile,
    val measurements: List<PeakMeasurement>,
    val medications: List<MedicationEntry>,
    val medicationUses: List<MedicationUseRecord>,
    val plan: ZoneActionPlan,
    val from: Long,
    val to: Long,
)
