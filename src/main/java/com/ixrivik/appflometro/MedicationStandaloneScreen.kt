/*
 * Shows the medication screen as one scrolling column with a tab row, and composes only the
 * section of the selected tab. Treatments come from the caller and go back through the callback as
 * a whole list. Takes are never held as a list here. Each save or delete of a take reads every
 * stored take, for all profiles, changes that list and writes it back whole. A shared counter,
 * usesVersion, links the take sections: the extra-take form and the delete button bump it, and the
 * history uses it as a key to reload from storage.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Medication of the active profile in three tabs: its treatments, the record of an extra take and
 * the history of takes. medications holds only this profile's entries, and every change hands the
 * whole new list to onMedicationsChanged. Takes are read from and written to MedicationUseStorage
 * directly.
 */
@Composable
fun MedicationStandaloneScreen(
    profile: UserProfile,
    medications: List<MedicationEntry>,
    onMedicationsChanged: (List<MedicationEntry>) -> Unit
) {
    // Saved across recreation. Its ordinal doubles as the tab index, so the order of
    // MedicationSectionTab's constants is the order of the tabs.
    var selectedTab by rememberSaveable { mutableStateOf(MedicationSectionTab.TREATMENT) }
    // Bumped after every save or delete of a take, so the history reloads from storage.
    var usesVersion by remember { mutableIntStateOf(0) }

    // The whole screen scrolls as one column, so the lists below are plain forEach loops rather
    // than lazy lists.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Medicación",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        // Scrollable tabs take their labels' width, so no label breaks mid-word on a narrow screen.
        ScrollableTabRow(selectedTabIndex = selectedTab.ordinal, edgePadding = 0.dp) {
            // entries follows declaration order, the same order that ordinal counts in, so tab i
            // is selected exactly when selectedTab.ordinal is i.
            MedicationSectionTab.entries.forEach { tab ->
                Tab(
                    selected = tab == selectedTab,
                    onClick = { selectedTab = tab },
                    text = { Text(tab.label) }
                )
            }
        }

        // Only the branch for the selected tab is in composition. Switching tabs discards the
        // state remembered inside the other sections, such as an open treatment form or a
        // half-typed quantity.
        when (selectedTab) {
            MedicationSectionTab.TREATMENT -> TreatmentSection(profile, medications, onMedicationsChanged)
            // Bumping usesVersion after a save matters less here, since the history is composed
            // afresh, and reloads anyway, whenever its tab is shown again.
            MedicationSectionTab.EXTRA -> ExtraTakeSection(profile, medications, onTakeSaved = { usesVersion++ })
            MedicationSectionTab.HISTORY -> TakeHistorySection(
                profile = profile,
                medications = medications,
                usesVersion = usesVersion,
                onTakeDeleted = { usesVersion++ }
            )
        }
    }
}

/**
 * Shows the add button or the open form above the list of treatments. Every change is sent up as a
 * complete new list, never as a single entry.
 */
@Composable
private fun TreatmentSection(
    profile: UserProfile,
    medications: List<MedicationEntry>,
    onMedicationsChanged: (List<MedicationEntry>) -> Unit
) {
    // The entry open in the form: a blank new one when adding, the listed one when editing, null
    // when the form is closed.
    var editing by remember { mutableStateOf<MedicationEntry?>(null) }

    // The local copy lets the null check smart-cast, which a delegated var does not allow.
    val current = editing
    if (current == null) {
        // The new entry is tied to this profile and is given no id here. The add-or-edit test in
        // onSave therefore relies on its default id matching no listed entry.
        Button(
            onClick = { editing = MedicationEntry(profileId = profile.id, name = "") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Añadir tratamiento")
        }
    } else {
        MedicationForm(
            initial = current,
            onSave = { saved ->
                // An id already in the list means an edit, which keeps the entry's position.
                val updated = if (medications.any { it.id == saved.id }) {
                    // For example, with [A, B], saving an edited B gives [A, B'], while a new C
                    // gives [A, B, C].
                    medications.map { if (it.id == saved.id) saved else it }
                } else {
                    medications + saved
                }
                onMedicationsChanged(updated)
                editing = null
            },
            onCancel = { editing = null }
        )
    }

    // The add button or form above stays visible, so a first treatment can still be entered.
    if (medications.isEmpty()) {
        Text(
            text = "No hay tratamientos configurados.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    medications.forEach { medication ->
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(medication.summary(), fontWeight = FontWeight.Bold)
                Text(
                    text = medication.type.displayName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { editing = medication }) {
                        Text("Editar")
                    }
                    // Closing the form is needed because its entry would no longer be in the list,
                    // and saving it afterwards would append it again as a new treatment.
                    OutlinedButton(
                        onClick = {
                            onMedicationsChanged(medications.filterNot { it.id == medication.id })
                            if (editing?.id == medication.id) editing = null
                        }
                    ) {
                        Text("Eliminar")
                    }
                }
            }
        }
    }
}

/**
 * Edits local copies of the entry's fields and, on save, copies the initial entry with them. Its
 * id, profileId and any field not in the form are kept.
 */
@Composable
private fun MedicationForm(
    initial: MedicationEntry,
    onSave: (MedicationEntry) -> Unit,
    onCancel: () -> Unit
) {
    // Keyed on the entry id, so opening another entry restarts the fields from its values.
    var name by remember(initial.id) { mutableStateOf(initial.name) }
    var activeIngredient by remember(initial.id) { mutableStateOf(initial.activeIngredient) }
    var type by remember(initial.id) { mutableStateOf(initial.type) }
    var dosePresentation by remember(initial.id) { mutableStateOf(initial.dosePresentation) }
    var usualQuantity by remember(initial.id) { mutableStateOf(initial.usualQuantity) }
    // Held as MutableState objects rather than delegated vars, because MedicationUnitField takes
    // the states themselves and writes the picked unit and custom text into them.
    val unit = remember(initial.id) { mutableStateOf(initial.usualUnit) }
    val customUnit = remember(initial.id) { mutableStateOf(initial.customUnit) }
    var frequency by remember(initial.id) { mutableStateOf(initial.usualFrequency) }
    var customSchedule by remember(initial.id) { mutableStateOf(initial.customSchedule) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Nombre") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = activeIngredient,
                onValueChange = { activeIngredient = it },
                label = { Text("Principio activo") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Text("Tipo", fontWeight = FontWeight.SemiBold)
            ChipRow(MedicationType.entries, { it.displayName }, { it == type }) { type = it }

            OutlinedTextField(
                value = dosePresentation,
                onValueChange = { dosePresentation = it },
                label = { Text("Presentación") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Kept as free text: the Decimal keyboard only picks the keypad, and nothing here
            // parses the value, so whatever is typed is saved after trimming.
            OutlinedTextField(
                value = usualQuantity,
                onValueChange = { usualQuantity = it },
                label = { Text("Cantidad habitual") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            MedicationUnitField(unit = unit, customUnit = customUnit)

            Text("Frecuencia", fontWeight = FontWeight.SemiBold)
            ChipRow(MedicationFrequency.entries, { it.displayName }, { it == frequency }) { frequency = it }
            // Hiding the field does not clear customSchedule, so text typed here comes back if
            // CUSTOM is picked again before saving.
            if (frequency == MedicationFrequency.CUSTOM) {
                OutlinedTextField(
                    value = customSchedule,
                    onValueChange = { customSchedule = it },
                    label = { Text("Pauta personalizada") },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while the name is empty or only spaces: a name of "  " keeps Guardar
                // off.
                Button(
                    onClick = {
                        onSave(
                            initial.copy(
                                name = name.trim(),
                                activeIngredient = activeIngredient.trim(),
                                type = type,
                                dosePresentation = dosePresentation.trim(),
                                usualQuantity = usualQuantity.trim(),
                                usualUnit = unit.value,
                                customUnit = customUnit.value.trim(),
                                usualFrequency = frequency,
                                // A schedule typed before switching away from CUSTOM is dropped.
                                customSchedule = if (frequency == MedicationFrequency.CUSTOM) customSchedule.trim() else ""
                            )
                        )
                    },
                    enabled = name.isNotBlank()
                ) {
                    Text("Guardar")
                }
                OutlinedButton(onClick = onCancel) {
                    Text("Cancelar")
                }
            }
        }
    }
}

/**
 * Records an extra take of one of this profile's treatments. The take is saved straight to
 * MedicationUseStorage, and the screen is told through onTakeSaved so the history can reload.
 */
@Composable
private fun ExtraTakeSection(
    profile: UserProfile,
    medications: List<MedicationEntry>,
    onTakeSaved: () -> Unit
) {
    val context = LocalContext.current
    // No treatment is preselected, so Registrar toma stays disabled until a chip is tapped.
    var medicationId by remember { mutableStateOf<String?>(null) }
    var quantity by remember { mutableStateOf("") }
    // The unit starts as INHALATION whatever the treatment's usual unit is. After a save only the
    // quantity and the observations are cleared, so the unit and the custom unit carry over to the
    // next take.
    val unit = remember { mutableStateOf(MedicationUnit.INHALATION) }
    val customUnit = remember { mutableStateOf("") }
    var observations by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }

    // Returning early skips the whole form while there are no treatments. The states above are
    // still remembered, so they keep their values once a treatment exists.
    if (medications.isEmpty()) {
        Text(
            text = "Añade primero un tratamiento para registrar tomas.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        return
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Medicamento", fontWeight = FontWeight.SemiBold)
            ChipRow(medications, { it.name }, { it.id == medicationId }) { medicationId = it.id }
            OutlinedTextField(
                value = quantity,
                onValueChange = { quantity = it },
                label = { Text("Cantidad") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            MedicationUnitField(unit = unit, customUnit = customUnit)
            OutlinedTextField(
                value = observations,
                onValueChange = { observations = it },
                label = { Text("Observaciones") },
                modifier = Modifier.fillMaxWidth()
            )

            // The id is read once per composition; the null check inside onClick repeats the
            // enabled rule below.
            val selectedId = medicationId
            // The new record gets no id and no timestamp here, so those come from
            // MedicationUseRecord's defaults. It is appended to every stored take, of all
            // profiles, before the whole list is written back.
            Button(
                onClick = {
                    if (selectedId == null) return@Button
                    val record = MedicationUseRecord(
                        profileId = profile.id,
                        medicationId = selectedId,
                        quantity = quantity.trim(),
                        unit = unit.value,
                        customUnit = customUnit.value.trim(),
                        observations = observations.trim()
                    )
                    MedicationUseStorage.saveUses(context, MedicationUseStorage.loadUses(context) + record)
                    confirmation = "Toma registrada"
                    quantity = ""
                    observations = ""
                    onTakeSaved()
                },
                enabled = selectedId != null,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Registrar toma")
            }
            // The message stays after later edits and clears only when the section leaves
            // composition.
            if (confirmation.isNotEmpty()) {
                Text(confirmation, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Lists this profile's takes with a delete button on each. Reading storage is limited to changes
 * of the profile or of usesVersion.
 */
@Composable
private fun TakeHistorySection(
    profile: UserProfile,
    medications: List<MedicationEntry>,
    usesVersion: Int,
    onTakeDeleted: () -> Unit
) {
    val context = LocalContext.current
    // loadUses already returns the newest first.
    val uses = remember(profile.id, usesVersion) {
        // Every stored take is loaded and then narrowed to this profile; the filter keeps their
        // order. A take written elsewhere appears only after profile.id or usesVersion changes.
        MedicationUseStorage.loadUses(context).filter { it.profileId == profile.id }
    }
    // Rebuilt on every composition from the current treatments, so a renamed treatment shows its
    // new name at once.
    val names = medications.associate { it.id to it.name }
    // Remembered once, so the locale in effect at first composition keeps formatting the dates.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale.getDefault()) }

    if (uses.isEmpty()) {
        Text(
            text = "No hay tomas registradas.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    uses.forEach { use ->
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A take of a deleted treatment keeps a generic name, as in the PDF report.
                Text(names[use.medicationId] ?: "Medicación", fontWeight = FontWeight.Bold)
                Text(dateFormat.format(Date(use.timestamp)))
                // An amount that renders blank is skipped instead of leaving an empty line.
                if (use.displayAmount().isNotBlank()) Text(use.displayAmount())
                if (use.observations.isNotBlank()) {
                    Text(use.observations, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The take is removed by id from the full stored list. The bump that follows
                // changes usesVersion, which is the remember key above, so the list reloads while
                // the tab is still shown.
                OutlinedButton(
                    onClick = {
                        MedicationUseStorage.saveUses(
                            context,
                            MedicationUseStorage.loadUses(context).filterNot { it.id == use.id }
                        )
                        onTakeDeleted()
                    }
                ) {
                    Text("Eliminar")
                }
            }
        }
    }
}

/**
 * The unit dropdown shared by the treatment form and the extra take, with the custom unit field
 * shown while OTHER is picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MedicationUnitField(
    unit: MutableState<MedicationUnit>,
    customUnit: MutableState<String>
) {
    // Local to each field, so the treatment form and the extra take each open and close their own
    // menu.
    val unitMenuExpanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = unitMenuExpanded.value,
        onExpandedChange = { unitMenuExpanded.value = it }
    ) {
        // UnitMenuBoxContent returns a function that is invoked with the dropdown box's scope. It
        // also receives the unit, the expanded flag and the custom unit states.
        UnitMenuBoxContent(unit, unitMenuExpanded, customUnit)(this)
    }
    // Picking another unit hides the custom field but keeps its text. Both callers still save
    // customUnit whatever unit is picked.
    if (unit.value == MedicationUnit.OTHER) {
        OutlinedTextField(
            value = customUnit.value,
            onValueChange = { customUnit.value = it },
            label = { Text("Unidad personalizada") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
