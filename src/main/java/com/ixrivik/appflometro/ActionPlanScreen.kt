/*
 * Builds the action-plan editor over one in-memory ZoneActionPlan. The plan is loaded from
 * ActionPlanStorage for the profile. It is edited through the private extension functions at the
 * end of the file, which map each PlanZone to its instruction and medication fields. It is written
 * back only when the save button is pressed. The shown limits are recomputed on every
 * recomposition from the current plan and the profile's reference peak flow, so they follow
 * unsaved edits and the custom-limits switch at once.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Edits the active profile's action plan: instructions and medications per zone, and standard or
 * custom zone limits. Saving stores the plan and hands it to onActionPlanChanged, which re-zones
 * the profile's readings.
 */
@Composable
fun ActionPlanScreen(
    profile: UserProfile,
    medications: List<MedicationEntry>,
    onActionPlanChanged: (ZoneActionPlan) -> Unit
) {
    val context = LocalContext.current
    // Keyed on profile.id, so a change of profile reloads that profile's stored plan and drops
    // unsaved edits. Recompositions for the same profile keep the edited plan, because each edit
    // assigns a new copy to this state.
    var plan by remember(profile.id) { mutableStateOf(ActionPlanStorage.loadPlan(context, profile.id)) }
    // The limits are typed as text and parsed on every change, so an empty field is a missing limit.
    var greenMinText by remember(profile.id) { mutableStateOf(plan.customGreenMin?.toString().orEmpty()) }
    // Seeded once per profile from the loaded plan. After that it holds exactly what the user
    // typed after filtering.
    var yellowMinText by remember(profile.id) { mutableStateOf(plan.customYellowMin?.toString().orEmpty()) }
    // An empty message hides the confirmation line. Keying on profile.id clears it when the
    // profile changes.
    var savedMessage by remember(profile.id) { mutableStateOf("") }

    // The reference can be null. The standard-limits text then shows a dash, and the limits below
    // may also be missing.
    val reference = profile.referencePeakFlow()
    // Both limits are read from the unsaved plan, so toggling custom limits or typing a value
    // updates the zone lines and the validity check immediately.
    val greenMin = plan.effectiveGreenMin(reference)
    val yellowMin = plan.effectiveYellowMin(reference)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Plan de acción",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        // One card per PlanZone, in the enum's declaration order. medicationIds is captured per
        // zone for this recomposition.
        PlanZone.entries.forEach { zone ->
            val medicationIds = plan.medicationIds(zone)
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("Zona ${zone.label}", fontWeight = FontWeight.Bold)
                    // Editing the text keeps the zone's current medication list by passing the
                    // captured medicationIds back into withZone.
                    OutlinedTextField(
                        value = plan.instructions(zone),
                        onValueChange = { plan = plan.withZone(zone, it, medicationIds) },
                        label = { Text("Instrucciones zona ${zone.label}") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // With no medications the chips are hidden. Ids already stored in the plan are
                    // left as they are.
                    if (medications.isNotEmpty()) {
                        Text("Medicación", fontWeight = FontWeight.SemiBold)
                        // A chip is selected when its id is in this zone's list. Clicking toggles
                        // it: with ["a"], clicking "b" gives ["a", "b"], and clicking "a" again
                        // gives [].
                        ChipRow(medications, { it.name }, { it.id in medicationIds }) { medication ->
                            val ids = if (medication.id in medicationIds) medicationIds - medication.id else medicationIds + medication.id
                            // Re-reads the zone's instructions from the current plan, so only the
                            // medication list changes.
                            plan = plan.withZone(zone, plan.instructions(zone), ids)
                        }
                    }
                }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Switching the custom-limits flag only flips useCustomZoneLimits. customGreenMin
                // and customYellowMin stay in the plan, so switching back shows the same values
                // again.
                Text("Límites de las zonas", fontWeight = FontWeight.Bold)
                // The whole row toggles, so the label can be tapped as well as the switch.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = plan.useCustomZoneLimits,
                            role = Role.Switch,
                            onValueChange = { plan = plan.copy(useCustomZoneLimits = it) }
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Usar límites personalizados")
                    // A null onCheckedChange makes the switch display-only. The tap is handled
                    // once, by the row's toggleable.
                    Switch(checked = plan.useCustomZoneLimits, onCheckedChange = null)
                }

                if (plan.useCustomZoneLimits) {
                    // Non-digits are removed before parsing, so "12a3" is kept as "123". An
                    // emptied field, or a digit string too long for Int such as "99999999999",
                    // parses to null and clears the custom limit.
                    OutlinedTextField(
                        value = greenMinText,
                        onValueChange = { text ->
                            greenMinText = text.filter { it.isDigit() }
                            plan = plan.copy(customGreenMin = greenMinText.toIntOrNull())
                        },
                        label = { Text("Mínimo zona verde (L/min)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Same filtering and parsing as the green field, stored in customYellowMin.
                    OutlinedTextField(
                        value = yellowMinText,
                        onValueChange = { text ->
                            yellowMinText = text.filter { it.isDigit() }
                            plan = plan.copy(customYellowMin = yellowMinText.toIntOrNull())
                        },
                        label = { Text("Mínimo zona amarilla (L/min)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // Shown only while custom limits are off. A null reference is printed as a
                    // dash.
                    Text(
                        text = "Límites estándar: 80 % y 50 % del FEM de referencia (${reference?.let { "$it L/min" } ?: "—"}).",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // A missing limit is printed as a dash. The red zone is described as everything
                // below the yellow minimum.
                Text("Zona verde: ≥ ${greenMin ?: "—"} L/min")
                Text("Zona amarilla: ≥ ${yellowMin ?: "—"} L/min")
                Text("Zona roja: < ${yellowMin ?: "—"} L/min")
                // The validity result only chooses the message. The save button stays enabled
                // either way.
                if (plan.limitsAreValid(reference)) {
                    Text("Límites válidos", color = MaterialTheme.colorScheme.primary)
                } else {
                    Text(
                        text = "Límites no válidos: la zona verde debe empezar por encima de la amarilla.",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }

        // Order matters here. The plan is stamped first, then stored. The stamped copy then
        // replaces the state so later edits start from it. onActionPlanChanged receives the same
        // object that was stored.
        Button(
            onClick = {
                val savedPlan = plan.copy(updatedAt = System.currentTimeMillis())
                ActionPlanStorage.savePlan(context, savedPlan)
                plan = savedPlan
                onActionPlanChanged(savedPlan)
                savedMessage = "Plan guardado"
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Guardar plan")
        }
        // Empty until the first save on this profile.
        if (savedMessage.isNotEmpty()) {
            Text(savedMessage, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * The exhaustive when has no else, so adding a PlanZone fails to compile until a branch is added
 * here and in the two functions below.
 */
private fun ZoneActionPlan.instructions(zone: PlanZone): String = when (zone) {
    PlanZone.GREEN -> greenInstructions
    PlanZone.YELLOW -> yellowInstructions
    PlanZone.RED -> redInstructions
}

/**
 * Returns the zone's stored id list. The toggle above builds a new list from it rather than
 * changing it.
 */
private fun ZoneActionPlan.medicationIds(zone: PlanZone): List<String> = when (zone) {
    PlanZone.GREEN -> greenMedicationIds
    PlanZone.YELLOW -> yellowMedicationIds
    PlanZone.RED -> redMedicationIds
}

/**
 * Replaces both the instructions and the medication list of one zone and leaves the other zones as
 * they are. Callers pass the current value of whichever part they are not changing.
 */
private fun ZoneActionPlan.withZone(zone: PlanZone, instructions: String, medicationIds: List<String>): ZoneActionPlan =
    when (zone) {
        PlanZone.GREEN -> copy(greenInstructions = instructions, greenMedicationIds = medicationIds)
        PlanZone.YELLOW -> copy(yellowInstructions = instructions, yellowMedicationIds = medicationIds)
        PlanZone.RED -> copy(redInstructions = instructions, redMedicationIds = medicationIds)
    }
