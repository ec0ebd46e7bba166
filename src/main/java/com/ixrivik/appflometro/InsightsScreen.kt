/*
 * Computes summary figures and rule-based alerts for one profile from its readings and its extra
 * medication doses, then shows them as one scrolling column of cards. InsightsScreen loads the
 * doses for the profile, splits readings and doses into the last seven days and the seven days
 * before, and derives averages, range, per-moment averages and symptom and trigger counts.
 * buildInsightAlerts applies threshold rules to the same windows, and InsightAlertCard colors each
 * result by its level. Apart from the remembered doses, every figure is recomputed from the passed
 * lists on each recomposition.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun InsightsScreen(
    profile: UserProfile,
    measurements: List<PeakMeasurement>,
    medications: List<MedicationEntry>
) {
    val context = LocalContext.current

    // Tomas extra de medicación del perfil activo
    val medicationUses = remember(profile.id) {
        // Storage is read again only when the profile id changes, so a dose saved while this
        // screen stays composed for the same profile does not show up here.
        MedicationUseStorage.loadUses(context).filter { it.profileId == profile.id }
    }

    // Both the reading windows and the dose windows below use this single instant, so they always
    // cover the same span of time.
    val now = System.currentTimeMillis()
    // 7 × 24 × 60 × 60 × 1000 = 604,800,000 milliseconds in one week.
    val weekMillis = 7L * 24L * 60L * 60L * 1000L

    // The recent window is open-ended, so a timestamp later than now also counts. The previous
    // window is half-open, so a reading stamped exactly now − weekMillis falls only in recent7.
    val recent7 = measurements.filter { it.timestamp >= now - weekMillis }
    val previous7 = measurements.filter {
        it.timestamp >= now - (2L * weekMillis) &&
                it.timestamp < now - weekMillis
    }

    val allValues = measurements.map { it.bestValue }

    // The average of Ints is a Double that is then rounded. For example, 300, 350 and 420 average
    // 356.67, which gives 357.
    val globalAverage: Int? =
        if (allValues.isEmpty()) null else allValues.average().roundToInt()

    val globalMax: Int? =
        allValues.maxOrNull()

    val globalMin: Int? =
        allValues.minOrNull()

    // The range is taken as a percent of the average, using the already rounded average. With 420,
    // 300 and 357 this is 120 / 357 × 100 = 33.6, shown as 34. A single reading gives 0. It is
    // null when there are no readings or when the average is not positive.
    val variability: Int? =
        if (
            globalMax != null &&
            globalMin != null &&
            globalAverage != null &&
            globalAverage > 0
        ) {
            (((globalMax - globalMin).toDouble() / globalAverage) * 100.0)
                .roundToInt()
        } else {
            null
        }

    // Moment labels are matched whole and without regard to case. A moment with no readings yields
    // null and is left out further down.
    val morningAverage = momentAverage(measurements, "Mañana")
    val afternoonAverage = momentAverage(measurements, "Tarde")
    val nightAverage = momentAverage(measurements, "Noche")

    // A reading counts once, however many symptom fields it fills. The "Sin síntomas" marker is not
    // a symptom, as in HistoryScreen.
    val symptomMeasurements = measurements.count {
        it.symptoms.any { symptom -> !symptom.equals("Sin síntomas", ignoreCase = true) } ||
                it.customSymptoms.isNotBlank() ||
                it.symptomIntensity != SymptomIntensity.NONE
    }

    // Each reading adds its trigger list plus its custom trigger when that is not blank. A name
    // repeated within one reading is counted each time. Counts are sorted high to low, so on a tie
    // the trigger seen first stays first.
    val triggerCounts = measurements
        .flatMap { measurement ->
            measurement.triggers + listOfNotNull(
                measurement.customTrigger.takeIf { it.isNotBlank() }
            )
        }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedByDescending { it.value }

    // This is null when no reading has any trigger, which switches the card text further down.
    val topTrigger = triggerCounts.firstOrNull()

    // The doses use the same two windows and boundaries as recent7 and previous7.
    val recentMedicationUses = medicationUses.filter {
        it.timestamp >= now - weekMillis
    }

    val previousMedicationUses = medicationUses.filter {
        it.timestamp >= now - (2L * weekMillis) &&
                it.timestamp < now - weekMillis
    }

    val alerts = buildInsightAlerts(
        measurements = measurements,
        recent7 = recent7,
        previous7 = previous7,
        recentUses = recentMedicationUses,
        previousUses = previousMedicationUses
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Estadísticas y avisos",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Análisis del seguimiento de ${profile.name}.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Text(
            text = "Resumen global",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With no readings, all three figures are null and show a dash.
            InsightStatistic(
                modifier = Modifier.weight(1f),
                value = globalAverage?.toString() ?: "—",
                label = "Media FEM"
            )

            InsightStatistic(
                modifier = Modifier.weight(1f),
                value = globalMax?.toString() ?: "—",
                label = "Máximo"
            )

            InsightStatistic(
                modifier = Modifier.weight(1f),
                value = globalMin?.toString() ?: "—",
                label = "Mínimo"
            )
        }

        InsightStatisticCard(
            title = "Variabilidad observada",
            mainValue = variability?.let { "$it %" } ?: "Sin datos",
            detail = if (variability != null) {
                "Diferencia entre el máximo y el mínimo registrados " +
                        "respecto a la media del periodo completo."
            } else {
                "Se necesitan más mediciones."
            }
        )

        // listOfNotNull drops moments without readings but keeps the morning, afternoon, night
        // order. When all three are null, the whole section, heading included, is skipped.
        val momentAverages = listOfNotNull(
            morningAverage?.let { "Mañana" to it },
            afternoonAverage?.let { "Tarde" to it },
            nightAverage?.let { "Noche" to it }
        )

        if (momentAverages.isNotEmpty()) {
            Text(
                text = "Según momento del día",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each card has weight 1, so the present moments share the row equally, whether
                // there are one, two or three of them.
                momentAverages.forEach { (momentName, value) ->
                    InsightStatistic(
                        modifier = Modifier.weight(1f),
                        value = value.toString(),
                        label = momentName
                    )
                }
            }
        }

        Text(
            text = "Síntomas y desencadenantes",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

        // The count is shown against the total number of readings. An empty list shows "0 / 0".
        InsightStatisticCard(
            title = "Mediciones con síntomas",
            mainValue = "$symptomMeasurements / ${measurements.size}",
            detail = if (topTrigger != null) {
                "Desencadenante más registrado: " +
                        "${topTrigger.key} (${topTrigger.value})."
            } else {
                "No hay desencadenantes registrados."
            }
        )

        Text(
            text = "Tomas extra de medicación",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

        InsightStatisticCard(
            title = "Últimos 7 días",
            mainValue = recentMedicationUses.size.toString(),
            detail = if (previousMedicationUses.isEmpty() && recentMedicationUses.isEmpty()) {
                "No hay tomas extra registradas en los últimos 14 días."
            } else {
                "Periodo anterior de 7 días: ${previousMedicationUses.size}."
            }
        )

        Text(
            text = "Avisos inteligentes",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

        if (alerts.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Sin avisos relevantes",
                        fontWeight = FontWeight.Bold
                    )

                    Text("No se detectan cambios importantes con los datos disponibles.")
                }
            }
        } else {
            // Alerts appear in the order buildInsightAlerts adds them.
            alerts.forEach { alert ->
                InsightAlertCard(alert = alert)
            }
        }

        Text(
            text = "Los avisos se generan únicamente a partir de tendencias de " +
                    "los registros de la aplicación y del plan de zonas configurado. " +
                    "No realizan diagnósticos ni sustituyen la valoración profesional.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Averages the bestValue of readings whose moment matches. It returns null instead of dividing an
 * empty list.
 */
private fun momentAverage(
    measurements: List<PeakMeasurement>,
    moment: String
): Int? {
    val values = measurements
        .filter { it.moment.equals(moment, ignoreCase = true) }
        .map { it.bestValue }

    return if (values.isEmpty()) {
        null
    } else {
        values.average().roundToInt()
    }
}

/**
 * Runs four independent checks in a fixed order: latest reading in red, readings outside green
 * among the last three, change in the weekly average, and a rise in extra doses. Each check adds
 * at most one alert, so the list holds zero to four entries.
 */
private fun buildInsightAlerts(
    measurements: List<PeakMeasurement>,
    recent7: List<PeakMeasurement>,
    previous7: List<PeakMeasurement>,
    recentUses: List<MedicationUseRecord>,
    previousUses: List<MedicationUseRecord>
): List<InsightAlert> {
    val alerts = mutableListOf<InsightAlert>()

    // With an empty list this is null, and the zone test below is false. Among equal timestamps,
    // the first one in the list wins.
    val latestMeasurement = measurements.maxByOrNull { it.timestamp }

    if (latestMeasurement?.zone == MeasurementZone.RED) {
        alerts += InsightAlert(
            title = "Última medición en zona roja",
            text = "La última medición registrada se encuentra en la zona " +
                    "roja definida para este perfil. Revisa el plan de acción configurado.",
            level = InsightAlertLevel.IMPORTANT
        )
    }

    // Readings are sorted newest first, and the three latest are kept. YELLOW and RED count. Any
    // other zone does not.
    val lastThreeNonGreenCount = measurements
        .sortedByDescending { it.timestamp }
        .take(3)
        .count {
            it.zone == MeasurementZone.YELLOW ||
                    it.zone == MeasurementZone.RED
        }

    // At least three readings are required. Two red readings out of two raise no alert, but two of
    // the last three in yellow or red do.
    if (
        measurements.sortedByDescending { it.timestamp }.take(3).size >= 3 &&
        lastThreeNonGreenCount >= 2
    ) {
        alerts += InsightAlert(
            title = "Varias mediciones fuera de verde",
            text = "$lastThreeNonGreenCount de las 3 últimas mediciones están " +
                    "en zona amarilla o roja.",
            level = InsightAlertLevel.WATCH
        )
    }

    // Each window needs at least two readings. With fewer, its average is null and the weekly
    // comparison is skipped.
    val recentAverage = if (recent7.size < 2) {
        null
    } else {
        recent7.map { it.bestValue }.average()
    }

    val previousAverage = if (previous7.size < 2) {
        null
    } else {
        previous7.map { it.bestValue }.average()
    }

    // The change is relative to the previous week. For example, 320 against 360 gives (−40 / 360)
    // × 100 = −11.1, rounded to −11, which raises the drop alert showing 11 %. Both ±10 thresholds
    // are inclusive. Since roundToInt rounds halves upward, −9.5 becomes −9 and raises nothing.
    if (recentAverage != null && previousAverage != null && previousAverage > 0.0) {
        val differencePercent = (((recentAverage - previousAverage) / previousAverage) * 100.0)
            .roundToInt()

        if (differencePercent <= -10) {
            alerts += InsightAlert(
                title = "Descenso de la media semanal",
                text = "La media FEM de los últimos 7 días es aproximadamente " +
                        "${abs(differencePercent)} % menor que la de los 7 días anteriores.",
                level = InsightAlertLevel.WATCH
            )
        } else if (differencePercent >= 10) {
            alerts += InsightAlert(
                title = "Mejora de la media semanal",
                text = "La media FEM de los últimos 7 días es aproximadamente " +
                        "$differencePercent % mayor que la de los 7 días anteriores.",
                level = InsightAlertLevel.INFO
            )
        }
    }

    // This needs at least two recent doses and strictly more than the week before. Two against one
    // alerts. Two against two, or one against zero, does not.
    if (recentUses.size >= 2 && recentUses.size > previousUses.size) {
        alerts += InsightAlert(
            title = "Aumento de tomas extra",
            text = "Se han registrado más tomas extra de medicación en los últimos " +
                    "7 días (${recentUses.size}) que en los 7 días anteriores " +
                    "(${previousUses.size}).",
            level = InsightAlertLevel.WATCH
        )
    }

    return alerts
}

/**
 * Small value-over-label card. The caller passes the modifier so that the weight comes from the
 * enclosing Row.
 */
@Composable
private fun InsightStatistic(
    modifier: Modifier,
    value: String,
    label: String
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = value,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Full-width card with a bold title, a large value in the primary color and a muted detail line.
 */
@Composable
private fun InsightStatisticCard(
    title: String,
    mainValue: String,
    detail: String
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = mainValue,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )

            Text(
                text = detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun InsightAlertCard(alert: InsightAlert) {
    // The when is used as a value, so it must cover every level. INFO follows the theme, while
    // WATCH and IMPORTANT use fixed colors in both light and dark themes.
    val backgroundColor = when (alert.level) {
        InsightAlertLevel.INFO ->
            MaterialTheme.colorScheme.secondaryContainer

        InsightAlertLevel.WATCH ->
            Color(0xFFFFF1B8)

        InsightAlertLevel.IMPORTANT ->
            Color(0xFFFFDAD6)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor
        )
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = alert.title,
                fontWeight = FontWeight.Bold
            )

            Text(alert.text)
        }
    }
}
