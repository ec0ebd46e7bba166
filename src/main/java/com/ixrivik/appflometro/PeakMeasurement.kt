package com.ixrivik.appflometro

import java.util.UUID

/**
 * id and timestamp defaults are evaluated only when an instance is constructed; copy() keeps the
 * existing values, so editing a record never changes its identity or time.
 */
data class PeakMeasurement(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val attempt1: Int?,
    val attempt2: Int?,
    val attempt3: Int?,
    val bestValue: Int,
    val personalBestAtMeasurement: Int?,
    val percentage: Int?,
    val zone: MeasurementZone,
    val moment: String,
    val bronchodilatorTiming: String,
    val symptoms: List<String>,
    val medicationIds: List<String> = emptyList(),
    val rescueMedicationUses: List<RescueMedicationUse> = emptyList(),
    val medication: String,
    val observations: String,
    val symptomIntensity: SymptomIntensity = SymptomIntensity.NONE,
    val dyspneaScore: Int? = null,
    val customSymptoms: String = "",
    val triggers: List<String> = emptyList(),
    val customTrigger: String = ""
)
