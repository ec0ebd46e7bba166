/*
 * Holds one peak-flow reading record: three optional attempts, the best value, the personal best
 * at that moment, and a derived percentage and zone. calculateMeasurementZone produces that
 * percentage and zone from the measured value and the personal best.
 */
package com.ixrivik.appflometro

import java.util.UUID
import kotlin.math.roundToInt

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

fun calculateMeasurementZone(
    measuredValue: Int,
    personalBest: Int?,
    greenMin: Int? = null,
    yellowMin: Int? = null
): Pair<Int?, MeasurementZone> {
    /**
     * A null or non-positive personal best gives a null percentage and NOT_AVAILABLE, even when
     * absolute thresholds are supplied. It also keeps the division below from dividing by zero.
     */
    if (personalBest == null || personalBest <= 0) return null to MeasurementZone.NOT_AVAILABLE
    /**
     * Example: 400 against a personal best of 500 gives 80.0, which rounds to 80.
     */
    val percentage = ((measuredValue.toDouble() / personalBest) * 100).roundToInt()
    // Absolute thresholds take precedence when they form a valid range; otherwise fall back to percentages
    val zone = if (greenMin != null && yellowMin != null && greenMin > yellowMin && yellowMin > 0) {
        when {
            // Example with greenMin 400 and yellowMin 250: a value of 320 is YELLOW, whatever its
            // percentage is.
            measuredValue >= greenMin -> MeasurementZone.GREEN
            measuredValue >= yellowMin -> MeasurementZone.YELLOW
            else -> MeasurementZone.RED
        }
    } else {
        // Percentage bands: 80 or more is GREEN, 50 to 79 is YELLOW, and below 50 is RED. For
        // example, 79 gives YELLOW and 49 gives RED.
        when {
            percentage >= 80 -> MeasurementZone.GREEN
            percentage >= 50 -> MeasurementZone.YELLOW
            else -> MeasurementZone.RED
        }
    }
    return percentage to zone
}
