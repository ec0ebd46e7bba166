/*
 * Builds the form for one peak-flow reading: three attempts plus moment, bronchodilator timing,
 * symptoms, triggers, scheduled and rescue medication and free-text notes. All form state lives in
 * local remembered variables keyed on the reading being edited. Each recomposition parses the
 * attempts, takes the best one and works out percentage and zone from the action plan loaded for
 * the active profile. The Guardar button turns the current state into a PeakMeasurement and hands
 * it to onMeasurementSaved. Storage is left to the caller. Medications passed in are split by type
 * into a toggle row for scheduled ones and an editable block for each rescue one.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// "Sin síntomas" and "No especificado" are the markers that HistoryScreen treats as "nothing given".
private const val NO_SYMPTOMS = "Sin síntomas"
/**
 * This marker is also the fallback when a stored reading has a blank or null timing, so the
 * Broncodilatador row always has one chip selected.
 */
private const val TIMING_NOT_GIVEN = "No especificado"

/**
 * Moment is single choice with no way back to empty: a click always sets the clicked option, so a
 * reading that starts with a blank moment stays blank only until a chip is picked.
 */
private val MOMENT_OPTIONS = listOf("Mañana", "Tarde", "Noche")
private val TIMING_OPTIONS = listOf(
    TIMING_NOT_GIVEN,
    "Antes del broncodilatador",
    "Después del broncodilatador"
)
/**
 * The first entry is the exclusive marker that the symptom chip handler treats specially; the
 * other five combine freely with each other.
 */
private val SYMPTOM_OPTIONS = listOf(
    NO_SYMPTOMS,
    "Tos",
    "Sibilancias",
    "Opresión en el pecho",
    "Falta de aire",
    "Despertares nocturnos"
)
/**
 * Triggers have no exclusive entry: each chip toggles on its own, and anything else goes into the
 * customTrigger text.
 */
private val TRIGGER_OPTIONS = listOf(
    "Ejercicio",
    "Alérgenos",
    "Infección respiratoria",
    "Humo",
    "Frío",
    "Estrés"
)

/**
 * Nothing is stored here: the built reading goes to onMeasurementSaved, and onCancel is called
 * straight from the button with no confirmation, so typed values are simply dropped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewMeasurementScreen(
    activeProfile: UserProfile,
    medications: List<MedicationEntry>,
    editingMeasurement: PeakMeasurement?,
    onMeasurementSaved: (PeakMeasurement) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // Every field starts from the edited reading, or empty for a new one, and starts again when
    // the drawer swaps an unsaved edit for a new reading.
    val initial = editingMeasurement
    // Attempts are held as text so an empty field stays distinct from zero; a null attempt in the
    // edited reading starts as "".
    var attempt1 by remember(initial) { mutableStateOf(initial?.attempt1?.toString().orEmpty()) }
    var attempt2 by remember(initial) { mutableStateOf(initial?.attempt2?.toString().orEmpty()) }
    var attempt3 by remember(initial) { mutableStateOf(initial?.attempt3?.toString().orEmpty()) }
    var moment by remember(initial) { mutableStateOf(initial?.moment.orEmpty()) }
    // ifBlank maps "" or whitespace to null, so a blank stored timing and a missing reading both
    // start on the not-given marker.
    var timing by remember(initial) { mutableStateOf(initial?.bronchodilatorTiming?.ifBlank { null } ?: TIMING_NOT_GIVEN) }
    var symptoms by remember(initial) { mutableStateOf(initial?.symptoms.orEmpty()) }
    var intensity by remember(initial) { mutableStateOf(initial?.symptomIntensity ?: SymptomIntensity.NONE) }
    // A missing score starts the slider at 0, and on save 0 is written back as null, so "no score"
    // and a score of 0 end up stored the same way.
    var dyspnea by remember(initial) { mutableStateOf(initial?.dyspneaScore ?: 0) }
    var customSymptoms by remember(initial) { mutableStateOf(initial?.customSymptoms.orEmpty()) }
    var triggers by remember(initial) { mutableStateOf(initial?.triggers.orEmpty()) }
    var customTrigger by remember(initial) { mutableStateOf(initial?.customTrigger.orEmpty()) }
    var medicationIds by remember(initial) { mutableStateOf(initial?.medicationIds.orEmpty()) }
    var rescueUses by remember(initial) { mutableStateOf(initial?.rescueMedicationUses.orEmpty()) }
    var medicationNotes by remember(initial) { mutableStateOf(initial?.medication.orEmpty()) }
    var observations by remember(initial) { mutableStateOf(initial?.observations.orEmpty()) }
    // Keyed on initial like the fields, so switching to another reading starts without the error
    // line.
    var showError by remember(initial) { mutableStateOf(false) }

    // Loaded once per profile id and kept across recompositions; only a change of active profile
    // id triggers a new load.
    val plan = remember(activeProfile.id) { ActionPlanStorage.loadPlan(context, activeProfile.id) }
    val reference = activeProfile.referencePeakFlow()
    // Example: "350", "" and "410" give [350, null, 410] and best 410; three empty fields give
    // best null and no zone.
    val values = listOf(attempt1, attempt2, attempt3).map { it.toIntOrNull() }
    val best = values.filterNotNull().maxOrNull()
    // Recomputed on every keystroke from the best attempt, the profile's reference value and the
    // plan's effective thresholds; it is null exactly when best is null.
    val result = best?.let {
        calculateMeasurementZone(
            measuredValue = it,
            personalBest = reference,
            greenMin = plan.effectiveGreenMin(reference),
            yellowMin = plan.effectiveYellowMin(reference)
        )
    }

    // Every type other than RESCUE counts as scheduled, so the two lists split the medications
    // with no overlap and nothing left out.
    val scheduledMedications = medications.filter { it.type != MedicationType.RESCUE }
    val rescueMedications = medications.filter { it.type == MedicationType.RESCUE }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = if (editingMeasurement != null) "Editar medición" else "Nueva medición",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        SectionTitle("Intentos (L/min)")
        AttemptField("Intento 1", attempt1) { attempt1 = it }
        AttemptField("Intento 2", attempt2) { attempt2 = it }
        AttemptField("Intento 3", attempt3) { attempt3 = it }

        // The result card appears as soon as any attempt parses and updates live while typing.
        if (best != null && result != null) {
            val (percentage, zone) = result
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text("Mejor valor: $best L/min", fontWeight = FontWeight.Bold)
                    // percentage may be null, and then the card shows only the best value and the
                    // zone.
                    percentage?.let { Text("$it % del mejor personal") }
                    Text(zone.displayName)
                }
            }
        }

        SectionTitle("Momento")
        ChipRow(MOMENT_OPTIONS, { it }, { it == moment }) { moment = it }

        SectionTitle("Broncodilatador")
        ChipRow(TIMING_OPTIONS, { it }, { it == timing }) { timing = it }

        SectionTitle("Síntomas")
        ChipRow(SYMPTOM_OPTIONS, { it }, { it in symptoms }) { symptom ->
            // "Sin síntomas" excludes every other symptom, and any other symptom removes it.
            symptoms = when {
                // Example: with [Tos], a click on Sin síntomas gives [Sin síntomas]; a click on
                // Tos then drops the marker and gives [Tos]; a click on a selected chip removes
                // only that chip.
                symptom in symptoms -> symptoms - symptom
                symptom == NO_SYMPTOMS -> listOf(NO_SYMPTOMS)
                else -> symptoms - NO_SYMPTOMS + symptom
            }
        }
        Text("Intensidad")
        ChipRow(SymptomIntensity.entries, { it.displayName }, { it == intensity }) { intensity = it }
        Text("Disnea (0-10): $dyspnea")
        // steps = 9 between 0 and 10 gives 11 stops, one per whole number, and roundToInt turns
        // the float back into that number.
        Slider(
            value = dyspnea.toFloat(),
            onValueChange = { dyspnea = it.roundToInt() },
            valueRange = 0f..10f,
            steps = 9
        )
        OutlinedTextField(
            value = customSymptoms,
            onValueChange = { customSymptoms = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Otros síntomas") }
        )

        SectionTitle("Desencadenantes")
        ChipRow(TRIGGER_OPTIONS, { it }, { it in triggers }) { trigger ->
            triggers = if (trigger in triggers) triggers - trigger else triggers + trigger
        }
        OutlinedTextField(
            value = customTrigger,
            onValueChange = { customTrigger = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Otro desencadenante") }
        )

        if (scheduledMedications.isNotEmpty()) {
            SectionTitle("Medicación habitual tomada")
            // Selection is kept by medication id; an id in medicationIds with no matching
            // scheduled medication has no chip here but stays in the saved list.
            ChipRow(scheduledMedications, { it.name }, { it.id in medicationIds }) { medication ->
                medicationIds = if (medication.id in medicationIds) {
                    medicationIds - medication.id
                } else {
                    medicationIds + medication.id
                }
            }
        }

        if (rescueMedications.isNotEmpty()) {
            SectionTitle("Medicación de rescate utilizada")
            rescueMedications.forEach { medication ->
                key(medication.id) {
                    // firstOrNull reads the first use for this medication; selected state,
                    // quantity and unit all come from it.
                    val use = rescueUses.firstOrNull { it.medicationId == medication.id }
                    val unitMenuExpanded = remember { mutableStateOf(false) }
                    // Replaces this medication's use in place, so the saved order stays stable.
                    val update: (RescueMedicationUse) -> Unit = { updated ->
                        rescueUses = rescueUses.map { if (it.medicationId == medication.id) updated else it }
                    }
                    // Selecting adds a use with only the medication id set and its other fields at
                    // their defaults; deselecting removes that use, with its quantity and unit.
                    FilterChip(
                        selected = use != null,
                        onClick = {
                            rescueUses = if (use != null) {
                                rescueUses - use
                            } else {
                                rescueUses + RescueMedicationUse(medicationId = medication.id)
                            }
                        },
                        label = { Text(medication.name) }
                    )
                    if (use != null) {
                        // Quantity stays free text: the decimal keyboard only changes the
                        // on-screen keys and does not filter what is typed.
                        OutlinedTextField(
                            value = use.quantity,
                            onValueChange = { update(use.copy(quantity = it)) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Cantidad") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true
                        )
                        ExposedDropdownMenuBox(
                            expanded = unitMenuExpanded.value,
                            onExpandedChange = { unitMenuExpanded.value = it }
                        ) {
                            // The dropdown gets the same update callback, so a unit change lands
                            // in rescueUses in place, just as a quantity change does.
                            RescueUnitDropdown(
                                value = use,
                                unitMenuExpanded = unitMenuExpanded,
                                onValueChanged = update
                            )
                        }
                        // The custom unit text is only editable while the unit is OTHER.
                        if (use.unit == MedicationUnit.OTHER) {
                            OutlinedTextField(
                                value = use.customUnit,
                                onValueChange = { update(use.copy(customUnit = it)) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Unidad personalizada") },
                                singleLine = true
                            )
                        }
                    }
                }
            }
        }

        OutlinedTextField(
            value = medicationNotes,
            onValueChange = { medicationNotes = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Aclaraciones sobre medicación") }
        )
        OutlinedTextField(
            value = observations,
            onValueChange = { observations = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Observaciones") }
        )

        if (showError) {
            Text("Introduce al menos un intento.", color = MaterialTheme.colorScheme.error)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = {
                    if (best == null || result == null) {
                        showError = true
                        return@Button
                    }
                    val (percentage, zone) = result
                    val entered = PeakMeasurement(
                        profileId = activeProfile.id,
                        attempt1 = values[0],
                        attempt2 = values[1],
                        attempt3 = values[2],
                        bestValue = best,
                        personalBestAtMeasurement = reference,
                        percentage = percentage,
                        zone = zone,
                        moment = moment,
                        bronchodilatorTiming = timing,
                        symptoms = symptoms,
                        medicationIds = medicationIds,
                        rescueMedicationUses = rescueUses,
                        medication = medicationNotes,
                        observations = observations,
                        symptomIntensity = intensity,
                        dyspneaScore = dyspnea.takeIf { it > 0 },
                        customSymptoms = customSymptoms,
                        triggers = triggers,
                        customTrigger = customTrigger
                    )
                    // An edited reading keeps its id and timestamp.
                    onMeasurementSaved(
                        editingMeasurement?.let { entered.copy(id = it.id, timestamp = it.timestamp) } ?: entered
                    )
                }
            ) {
                Text("Guardar medición")
            }
            // Leaves without saving; nothing typed on this screen survives.
            OutlinedButton(onClick = onCancel) {
                Text("Cancelar")
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun AttemptField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Only digits are kept, so the value always parses as a whole number or is empty.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
}

/** A wrapping row of FilterChips; what a click does (single or multiple choice) is up to onClick. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChipRow(
    options: List<T>,
    label: (T) -> String,
    selected: (T) -> Boolean,
    onClick: (T) -> Unit
) {
    // FlowRow wraps chips onto further lines when they do not fit across the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = selected(option),
                onClick = { onClick(option) },
                label = { Text(label(option)) }
            )
        }
    }
}
