@file:JvmName("PeakMeasurementKt")

package com.ixrivik.appflometro

import kotlin.math.roundToInt

fun calculateMeasurementZone(
    measuredValue: Int,
    personalBest: Int?,
    greenMin: Int? = null,
    yellowMin: Int? = null
): Pair<Int?, MeasurementZone> {
    // With no usable personal best there is neither a percentage nor a zone, even when absolute
    // thresholds are set.
    if (personalBest == null || personalBest <= 0) return null to MeasurementZone.NOT_AVAILABLE
    // Rounded half up: 399 against a best of 500 is 79.8, which becomes 80 and lands in GREEN.
    val percentage = ((measuredValue.toDouble() / personalBest) * 100).roundToInt()
    // Absolute thresholds take precedence when they form a valid range; otherwise fall back to percentages
    val zone = if (greenMin != null && yellowMin != null && greenMin > yellowMin && yellowMin > 0) {
        when {
            measuredValue >= greenMin -> MeasurementZone.GREEN
            measuredValue >= yellowMin -> MeasurementZone.YELLOW
            else -> MeasurementZone.RED
        }
    } else {
        when {
            percentage >= 80 -> MeasurementZone.GREEN
            percentage >= 50 -> MeasurementZone.YELLOW
            else -> MeasurementZone.RED
        }
    }
    // The percentage is returned even when the zone came from absolute thresholds.
    return percentage to zone
}
