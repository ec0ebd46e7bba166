/*
 * Shows a scrollable history of a profile's measurements, with a summary card, text search, zone
 * filter chips and one tappable card per measurement. The incoming list goes through the zone
 * filter, then the text search, then a newest-first sort before it becomes cards. The summary
 * always uses the full, unfiltered list. Tapping a card opens a detail dialog. From there, edit or
 * delete is handed back to the caller through callbacks, and deletion first goes through a
 * confirmation dialog. All selection, filter and search state lives in HistoryScreen, and the
 * private helpers below only render what they are given.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(
    profile: UserProfile,
    measurements: List<PeakMeasurement>,
    medications: List<MedicationEntry>,
    onDeleteMeasurement: (PeakMeasurement) -> Unit,
    onEditMeasurement: (PeakMeasurement) -> Unit
) {
    // Holds the measurement whose detail dialog is open, or null when none is shown. Plain
    // remember means an open dialog is not restored after the activity is recreated.
    var selectedMeasurement by remember { mutableStateOf<PeakMeasurement?>(null) }
    // Holds the measurement waiting for delete confirmation. The detail dialog's onDelete clears
    // selectedMeasurement before setting this, so the two dialogs never show at the same time.
    var measurementToDelete by remember { mutableStateOf<PeakMeasurement?>(null) }

    // rememberSaveable keeps the chosen chip and the search text across configuration changes,
    // unlike the two dialog states above.
    var filter by rememberSaveable { mutableStateOf(HistoryFilter.ALL) }
    var search by rememberSaveable { mutableStateOf("") }

    // HistoryFilter has exactly the four entries matched here. NOT_AVAILABLE measurements
    // therefore appear only under ALL and are hidden by every colour chip.
    val filtered = measurements.filter { m ->
        when (filter) {
            HistoryFilter.ALL -> true
            HistoryFilter.GREEN -> m.zone == MeasurementZone.GREEN
            HistoryFilter.YELLOW -> m.zone == MeasurementZone.YELLOW
            HistoryFilter.RED -> m.zone == MeasurementZone.RED
        }
    }

    // The search runs on the zone-filtered list, so both conditions must hold for a measurement to
    // stay.
    val searched = filtered.filter { m ->
        if (search.isBlank()) {
            true
        } else {
            // The query is trimmed and lower-cased with Locale.ROOT, the same as the blob, so
            // matching ignores case regardless of the device language.
            val q = search.trim().lowercase(Locale.ROOT)

            // Joins the searchable fields with single spaces into one text. A multi-word query
            // matches only where it appears contiguously. For example, bestValue 300 and moment
            // "Mañana" start the blob with "300 mañana ", so "300 mañ" matches. "30" also matches,
            // because this is a plain substring test.
            val blob = buildString {
                append("${m.bestValue} ")
                append("${m.moment} ")
                append("${m.bronchodilatorTiming} ")
                append("${m.medication} ")
                append("${m.observations} ")
                append(m.symptoms.joinToString(" "))
                append(" ")
                append(m.zone.displayName)
                append(" ")
                append(m.symptomIntensity.displayName)
                append(" ")
                append(m.customSymptoms)
                append(" ")
                append(m.triggers.joinToString(" "))
                append(" ")
                append(m.customTrigger)
            }.lowercase(Locale.ROOT)

            blob.contains(q)
        }
    }

    // Sorting on timestamp, descending, puts the newest measurement first.
    val sorted = searched.sortedByDescending { it.timestamp }

    // The whole screen scrolls as one Column, so every card in sorted is composed at once, not
    // lazily.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            "Historial",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Text(
            "Mediciones de ${profile.name}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Summary, search box and chips are hidden when there is no data at all, leaving only the
        // empty-history card.
        if (measurements.isNotEmpty()) {
            // Receives the full list, so the counts and average do not change with the chip or the
            // search text.
            HistorySummary(measurements = measurements)

            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Buscar") },
                placeholder = { Text("Valor, síntomas, desencadenantes...") },
                singleLine = true,
            )

            Text(
                "Filtrar por zona",
                fontWeight = FontWeight.SemiBold
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (option in HistoryFilter.entries) {
                    FilterChip(
                        selected = filter == option,
                        onClick = { filter = option },
                        label = {
                            Text(
                                option.label,
                                fontSize = 12.sp
                            )
                        }
                    )
                }
            }
        }

        when {
            // Order matters: checking the raw list first separates "nothing recorded yet" from
            // "nothing matches the current filter or search".
            measurements.isEmpty() -> EmptyHistory()
            // Reached only when data exists but the zone filter and search together removed every
            // item.
            sorted.isEmpty() -> Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp)
            ) {
                Text(
                    "No hay mediciones que coincidan con la búsqueda.",
                    modifier = Modifier.padding(20.dp)
                )
            }
            else -> sorted.forEach { measurement ->
                HistoryMeasurementCard(
                    measurement = measurement,
                    onClick = { selectedMeasurement = measurement }
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
    }

    // The dialogs sit after the Column. AlertDialog opens in its own window, so they overlay the
    // list whatever its scroll position.
    selectedMeasurement?.let { measurement ->
        MeasurementDetailDialog(
            measurement = measurement,
            medications = medications,
            onDismiss = { selectedMeasurement = null },
            onEdit = {
                selectedMeasurement = null
                onEditMeasurement(measurement)
            },
            onDelete = {
                selectedMeasurement = null
                measurementToDelete = measurement
            }
        )
    }

    // On confirm, the caller's delete runs before the state is cleared. Cancel or an outside tap
    // only clears the state, so nothing is deleted.
    measurementToDelete?.let { measurement ->
        AlertDialog(
            onDismissRequest = { measurementToDelete = null },
            confirmButton = {
                Button(
                    onClick = {
                        onDeleteMeasurement(measurement)
                        measurementToDelete = null
                    }
                ) {
                    Text("Eliminar")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { measurementToDelete = null }) {
                    Text("Cancelar")
                }
            },
            title = {
                Text("Eliminar medición")
            },
            text = {
                Text("¿Quieres eliminar la medición de ${measurement.bestValue} L/min?")
            }
        )
    }
}

/**
 * Builds the summary from the full list: total records, average best value, and one count per
 * colour zone.
 */
@Composable
private fun HistorySummary(
    measurements: List<PeakMeasurement>
) {
    // NOT_AVAILABLE is not counted, so the three zone counters can add up to less than the record
    // total.
    val greenCount = measurements.count { it.zone == MeasurementZone.GREEN }
    val yellowCount = measurements.count { it.zone == MeasurementZone.YELLOW }
    val redCount = measurements.count { it.zone == MeasurementZone.RED }

    // Averages bestValue and truncates with toInt. For example, 300 and 301 average 300.5 and show
    // as 300. The empty branch returns 0.
    val average = if (measurements.isEmpty()) {
        0
    } else {
        measurements.map { it.bestValue }.average().toInt()
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                "Resumen",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tile gets weight(1f) through the modifier parameter, so the two tiles split
                // the row equally.
                MiniStatistic(
                    modifier = Modifier.weight(1f),
                    value = measurements.size.toString(),
                    label = "Registros"
                )

                MiniStatistic(
                    modifier = Modifier.weight(1f),
                    value = average.toString(),
                    label = "Media"
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The three zone colours are repeated as literals here, in HistoryMeasurementCard
                // and in ZoneDetailCard. A change in one place must be copied to the others to
                // keep them matching.
                ZoneCounter(
                    modifier = Modifier.weight(1f),
                    value = greenCount,
                    label = "Verde",
                    color = Color(0xFF2E7D32)
                )

                ZoneCounter(
                    modifier = Modifier.weight(1f),
                    value = yellowCount,
                    label = "Amarilla",
                    color = Color(0xFFF9A825)
                )

                ZoneCounter(
                    modifier = Modifier.weight(1f),
                    value = redCount,
                    label = "Roja",
                    color = Color(0xFFC62828)
                )
            }
        }
    }
}

/**
 * Draws a bold value over a small caption. The caller's modifier is applied to the outer Surface
 * so a weight can size it inside a Row.
 */
@Composable
private fun MiniStatistic(
    modifier: Modifier,
    value: String,
    label: String
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                value,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Like MiniStatistic, but the number is tinted with the given colour and the padding and caption
 * are slightly smaller.
 */
@Composable
private fun ZoneCounter(
    modifier: Modifier,
    value: Int,
    label: String,
    color: Color
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                value.toString(),
                color = color,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Text(
                label,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Builds one list row: a zone-coloured dot, the best value, the formatted date, an optional detail
 * line, content flags, and the short zone name. The whole card is clickable and calls onClick.
 */
@Composable
private fun HistoryMeasurementCard(
    measurement: PeakMeasurement,
    onClick: () -> Unit
) {
    // The when covers all four MeasurementZone entries, so adding a zone forces this mapping to be
    // updated.
    val color = when (measurement.zone) {
        MeasurementZone.GREEN -> Color(0xFF2E7D32)
        MeasurementZone.YELLOW -> Color(0xFFF9A825)
        MeasurementZone.RED -> Color(0xFFC62828)
        MeasurementZone.NOT_AVAILABLE -> Color(0xFF616161)
    }

    val hasSymptoms = measurementHasSymptoms(measurement)
    val hasTriggers = measurementHasTriggers(measurement)
    val hasObservations = measurement.observations.isNotBlank()

    // Adds one flag per kind of extra content present. The symptom and trigger checks reuse the
    // same helpers as the detail dialog, so the card and the dialog agree.
    val contentIndicators = buildList {
        if (hasSymptoms) add("Síntomas: Sí")
        if (hasTriggers) add("Desencadenantes: Sí")
        if (hasObservations) add("Observaciones: Sí")
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(20.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 9dp box with 9dp padding inside a circular Surface draws a filled dot 27dp
            // across.
            Surface(
                shape = CircleShape,
                color = color
            ) {
                Box(
                    modifier = Modifier
                        .padding(9.dp)
                        .size(9.dp)
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "${measurement.bestValue} L/min",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                Text(
                    formatMeasurementDate(measurement.timestamp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Joins only the present parts with " · ". For example, percentage 85 and moment
                // "Mañana" give "85 % · Mañana". With neither part present, the string is empty
                // and the Text below is skipped.
                val detail = buildList {
                    measurement.percentage?.let { add("$it %") }
                    if (measurement.moment.isNotBlank()) add(measurement.moment)
                }.joinToString(" · ")

                if (detail.isNotBlank()) {
                    Text(
                        detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                }

                if (contentIndicators.isNotEmpty()) {
                    Text(
                        contentIndicators.joinToString(" · "),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 12.sp
                    )
                }
            }

            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    shortZoneName(measurement.zone),
                    color = color,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    "›",
                    fontSize = 28.sp
                )
            }
        }
    }
}

/**
 * Shown instead of the whole list section when the history holds no measurements at all.
 */
@Composable
private fun EmptyHistory() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp)
    ) {
        Text(
            "Todavía no hay mediciones registradas.",
            modifier = Modifier.padding(20.dp)
        )
    }
}

/**
 * Shows every stored detail of one measurement. Each section appears only when it has content. The
 * confirm slot closes the dialog, and the dismiss slot holds Delete and Edit.
 */
@Composable
private fun MeasurementDetailDialog(
    measurement: PeakMeasurement,
    medications: List<MedicationEntry>,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Maps each stored id, in stored order, to the first matching medication that is not of type
    // RESCUE. Ids with no match, or that match a rescue medication, are dropped. A repeated id
    // gives a repeated line.
    val selectedScheduledMedications = measurement.medicationIds.mapNotNull { id ->
        medications.firstOrNull { medication ->
            medication.id == id && medication.type != MedicationType.RESCUE
        }
    }

    val scheduledSummary = selectedScheduledMedications
        .joinToString("\n") { medication -> medication.summary() }

    // Each rescue use becomes "name: amount", just the name, or just the amount, depending on
    // which is present. A use with neither is dropped. Results are joined one per line.
    val rescueSummary = measurement.rescueMedicationUses
        .mapNotNull { usage ->
            val medication = medications.firstOrNull { it.id == usage.medicationId }
            val amount = usage.displayAmount()

            when {
                medication != null && amount.isNotBlank() ->
                    "${medication.name}: $amount"

                medication != null -> medication.name
                amount.isNotBlank() -> amount
                else -> null
            }
        }
        .joinToString("\n")

    // The "Sin síntomas" entry is hidden from the list, so a measurement whose only symptom is
    // that entry shows no symptom line.
    val visibleSymptoms = measurement.symptoms
        .filterNot { it.equals("Sin síntomas", ignoreCase = true) }

    val hasSymptoms = measurementHasSymptoms(measurement)
    val hasTriggers = measurementHasTriggers(measurement)

    // True when at least one of the three medication texts is non-blank. Each of them is still
    // checked on its own below.
    val hasMedication = scheduledSummary.isNotBlank() ||
        rescueSummary.isNotBlank() ||
        measurement.medication.isNotBlank()

    // onDismissRequest and the Cerrar button both call onDismiss, so tapping outside closes the
    // dialog the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Cerrar")
            }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onDelete) {
                    Text("Eliminar")
                }
                TextButton(onClick = onEdit) {
                    Text("Editar")
                }
            }
        },
        title = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    "${measurement.bestValue} L/min",
                    fontWeight = FontWeight.Bold
                )
                Text(
                    formatMeasurementDate(measurement.timestamp),
                    fontWeight = FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The zone card comes first so the zone and percentage lead the scrolling body.
                ZoneDetailCard(measurement)

                // Always shown, because attemptsText returns a line per attempt even when values
                // are missing.
                DetailSection(
                    label = "Intentos",
                    value = attemptsText(measurement)
                )

                if (measurement.moment.isNotBlank()) {
                    DetailSection(
                        label = "Momento",
                        value = measurement.moment
                    )
                }

                // Hidden when blank or when it equals "No especificado" in any letter case.
                if (
                    measurement.bronchodilatorTiming.isNotBlank() &&
                    !measurement.bronchodilatorTiming.equals("No especificado", ignoreCase = true)
                ) {
                    DetailSection(
                        label = "Broncodilatador",
                        value = measurement.bronchodilatorTiming
                    )
                }

                // hasSymptoms can be true only because of intensity, dyspnea or custom text. The
                // inner checks stop empty sections from appearing in that case.
                if (hasSymptoms) {
                    if (visibleSymptoms.isNotEmpty()) {
                        DetailSection(
                            label = "Síntomas",
                            value = visibleSymptoms.joinToString(", ")
                        )
                    }

                    if (measurement.symptomIntensity != SymptomIntensity.NONE) {
                        DetailSection(
                            label = "Intensidad",
                            value = measurement.symptomIntensity.displayName
                        )
                    }

                    // Shown only for a non-null score above zero. For example, 7 becomes "7 / 10".
                    measurement.dyspneaScore
                        ?.takeIf { it > 0 }
                        ?.let { score ->
                            DetailSection(
                                label = "Disnea",
                                value = "$score / 10"
                            )
                        }

                    if (measurement.customSymptoms.isNotBlank()) {
                        DetailSection(
                            label = "Otros síntomas",
                            value = measurement.customSymptoms
                        )
                    }
                }

                if (hasTriggers) {
                    if (measurement.triggers.isNotEmpty()) {
                        DetailSection(
                            label = "Desencadenantes",
                            value = measurement.triggers.joinToString(", ")
                        )
                    }

                    if (measurement.customTrigger.isNotBlank()) {
                        DetailSection(
                            label = "Otro desencadenante",
                            value = measurement.customTrigger
                        )
                    }
                }

                // Rescue use is listed first, then the matched scheduled medications, then the
                // free-text notes.
                if (hasMedication) {
                    if (rescueSummary.isNotBlank()) {
                        DetailSection(
                            label = "Medicación de rescate utilizada",
                            value = rescueSummary
                        )
                    }

                    if (scheduledSummary.isNotBlank()) {
                        DetailSection(
                            label = "Medicación habitual seleccionada",
                            value = scheduledSummary
                        )
                    }

                    if (measurement.medication.isNotBlank()) {
                        DetailSection(
                            label = "Aclaraciones sobre medicación",
                            value = measurement.medication
                        )
                    }
                }

                if (measurement.observations.isNotBlank()) {
                    DetailSection(
                        label = "Observaciones",
                        value = measurement.observations
                    )
                }

                // Shown only when a personal best was stored with the measurement.
                measurement.personalBestAtMeasurement?.let { best ->
                    DetailSection(
                        label = "Mejor personal utilizado",
                        value = "$best L/min"
                    )
                }
            }
        }
    )
}

/**
 * Colours the zone name and the card background by zone, using a darker text colour on a lighter
 * background for each zone.
 */
@Composable
private fun ZoneDetailCard(measurement: PeakMeasurement) {
    val color = when (measurement.zone) {
        MeasurementZone.GREEN -> Color(0xFF2E7D32)
        MeasurementZone.YELLOW -> Color(0xFFF9A825)
        MeasurementZone.RED -> Color(0xFFC62828)
        MeasurementZone.NOT_AVAILABLE -> Color(0xFF616161)
    }

    val background = when (measurement.zone) {
        MeasurementZone.GREEN -> Color(0xFFD7F5E5)
        MeasurementZone.YELLOW -> Color(0xFFFFF1B8)
        MeasurementZone.RED -> Color(0xFFFFDAD6)
        MeasurementZone.NOT_AVAILABLE -> Color(0xFFE0E0E0)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = background)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                measurement.zone.displayName,
                color = color,
                fontWeight = FontWeight.Bold
            )

            // The percentage line appears only when a percentage was stored.
            measurement.percentage?.let { percentage ->
                Text(
                    "$percentage % del mejor personal",
                    color = Color(0xFF222222),
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Adds an explanation for NOT_AVAILABLE: no personal best was configured, so no zone
            // could be computed.
            if (measurement.zone == MeasurementZone.NOT_AVAILABLE) {
                Text(
                    "No había un mejor personal configurado para calcular la zona.",
                    color = Color(0xFF222222)
                )
            }
        }
    }
}

/**
 * Shows a bold label over its value. Values built with joinToString("\n") show one item per line.
 */
@Composable
private fun DetailSection(
    label: String,
    value: String
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, fontWeight = FontWeight.Bold)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * True if any of the following holds: a symptom other than "Sin síntomas", an intensity other than
 * NONE, a dyspnea score above zero (null counts as 0), or non-blank custom symptom text. Symptoms
 * of only ["Sin síntomas"] with nothing else set give false.
 */
private fun measurementHasSymptoms(measurement: PeakMeasurement): Boolean {
    return measurement.symptoms.any { !it.equals("Sin síntomas", ignoreCase = true) } ||
        measurement.symptomIntensity != SymptomIntensity.NONE ||
        (measurement.dyspneaScore ?: 0) > 0 ||
        measurement.customSymptoms.isNotBlank()
}

/**
 * True when the trigger list is non-empty or the free-text trigger is not blank.
 */
private fun measurementHasTriggers(measurement: PeakMeasurement): Boolean {
    return measurement.triggers.isNotEmpty() ||
        measurement.customTrigger.isNotBlank()
}

/**
 * Always returns three lines, numbered from 1, with "—" for a missing attempt. For example, 320,
 * null and 310 give "Intento 1: 320 L/min", "Intento 2: —" and "Intento 3: 310 L/min", separated
 * by newlines.
 */
private fun attemptsText(measurement: PeakMeasurement): String {
    return listOf(
        measurement.attempt1,
        measurement.attempt2,
        measurement.attempt3
    )
        .mapIndexed { index, value ->
            "Intento ${index + 1}: ${value?.let { "$it L/min" } ?: "—"}"
        }
        .joinToString("\n")
}

/**
 * Builds a new formatter on each call. It renders day/month/year, a middle dot, and 24-hour time,
 * using the device's default locale and time zone.
 */
private fun formatMeasurementDate(timestamp: Long): String {
    return SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale.getDefault()).format(Date(timestamp))
}

/**
 * Gives the short label shown on each list card. The three colour labels match the summary
 * counters, and NOT_AVAILABLE shows "Sin zona".
 */
private fun shortZoneName(zone: MeasurementZone): String {
    return when (zone) {
        MeasurementZone.GREEN -> "Verde"
        MeasurementZone.YELLOW -> "Amarilla"
        MeasurementZone.RED -> "Roja"
        MeasurementZone.NOT_AVAILABLE -> "Sin zona"
    }
}
