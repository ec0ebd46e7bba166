/*
 * Shows one of three views chosen from local state: the new-profile form, the edit form, or the
 * profile list with an add button and the theme card. Forms hand back a finished profile, which is
 * merged into the current list by id or appended. A separate confirmation dialog, drawn outside
 * the column, handles deletion. All three views take profiles and activeProfile as given, so what
 * appears after a change depends on the caller passing back the new list. The theme chips only
 * report the choice; the selected chip follows selectedTheme from the caller.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lists the profiles with their reference values, and adds, edits, deletes and activates them;
 * also holds the theme choice. Every change goes out as the whole new list through
 * onProfilesChanged, whose caller drops the readings of removed profiles. zoneActionPlans and
 * onZoneActionPlanChanged are accepted for the caller but have no UI here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileManagementScreen(
    activeProfile: UserProfile,
    profiles: List<UserProfile>,
    measurements: List<PeakMeasurement>,
    zoneActionPlans: List<ZoneActionPlan>,
    onZoneActionPlanChanged: (ZoneActionPlan) -> Unit,
    selectedTheme: AppThemeMode,
    onThemeSelected: (AppThemeMode) -> Unit,
    onProfilesChanged: (List<UserProfile>) -> Unit,
    onActiveProfileSelected: (UserProfile) -> Unit
) {
    // While adding or editing, the form replaces the list.
    var addingProfile by remember { mutableStateOf(false) }
    // Holds the profile whose form is open; null means no edit is in progress.
    var profileBeingEdited by remember { mutableStateOf<UserProfile?>(null) }
    // Set by any card's Eliminar button; non-null shows the confirmation dialog for that profile.
    var profileToDelete by remember { mutableStateOf<UserProfile?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Perfiles",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        // Copied to a local val because a delegated var cannot be smart-cast, so the null check in
        // when would not make it non-null.
        val editing = profileBeingEdited
        when {
            // Adding is checked first, so if both flags were set the new-profile form would win.
            addingProfile -> {
                Text(text = "Nuevo perfil", fontWeight = FontWeight.SemiBold)
                // A null initial gives an empty form; the new profile is appended to the end of
                // the list.
                ProfileForm(
                    initial = null,
                    confirmLabel = "Crear perfil",
                    onConfirm = { newProfile ->
                        onProfilesChanged(profiles + newProfile)
                        addingProfile = false
                    },
                    onCancel = { addingProfile = false }
                )
            }

            editing != null -> {
                Text(text = "Editar perfil", fontWeight = FontWeight.SemiBold)
                // Saving replaces every profile with a matching id and keeps the list order.
                ProfileForm(
                    initial = editing,
                    confirmLabel = "Guardar cambios",
                    onConfirm = { updated ->
                        onProfilesChanged(profiles.map { if (it.id == updated.id) updated else it })
                        profileBeingEdited = null
                    },
                    onCancel = { profileBeingEdited = null }
                )
            }

            else -> {
                // Each card reads only its own profile, and isActive matches by id, not by object.
                profiles.forEach { profile ->
                    val isActive = profile.id == activeProfile.id
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = profile.name,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                            // Only the active card shows the marker and the reading count.
                            if (isActive) {
                                Text(
                                    text = "Perfil activo",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // measurements holds only the active profile's readings.
                                Text(text = "Mediciones registradas: ${measurements.size}")
                            }
                            // A null reference value shows the no-best text instead of a number.
                            Text(
                                text = profile.referencePeakFlow()
                                    ?.let { "Mejor personal: $it L/min" } ?: "Sin mejor personal"
                            )
                            // The predicted value is shown even when no personal best is set.
                            Text(
                                text = profile.predictedPeakFlowLMin()
                                    ?.let { "Valor teórico: $it L/min" } ?: "Valor teórico no disponible",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )

                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The active profile gets no switch button, but it can still be
                                // edited and deleted.
                                if (!isActive) {
                                    Button(onClick = { onActiveProfileSelected(profile) }) {
                                        Text("Usar este perfil")
                                    }
                                }
                                OutlinedButton(onClick = { profileBeingEdited = profile }) {
                                    Text("Editar")
                                }
                                TextButton(onClick = { profileToDelete = profile }) {
                                    Text("Eliminar")
                                }
                            }
                        }
                    }
                }

                // Opens the empty form, which then replaces the list.
                Button(
                    onClick = { addingProfile = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Añadir perfil")
                }

                // The theme card is part of the list view, so it is hidden while a form is open.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "Tema",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // One chip per AppThemeMode entry, in declaration order; exactly one
                            // is selected whenever selectedTheme is one of them.
                            for (mode in AppThemeMode.entries) {
                                FilterChip(
                                    selected = selectedTheme == mode,
                                    onClick = { onThemeSelected(mode) },
                                    label = { Text(mode.label) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The profile goes only from the confirm button; dismissing or cancelling just closes.
    profileToDelete?.let { profile ->
        AlertDialog(
            onDismissRequest = { profileToDelete = null },
            confirmButton = {
                Button(
                    onClick = {
                        onProfilesChanged(profiles.filterNot { it.id == profile.id })
                        profileToDelete = null
                    }
                ) {
                    // Removes every profile with this id; the dialog then closes whatever the
                    // caller does with the list.
                    Text("Eliminar")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { profileToDelete = null }) {
                    // Only closes the dialog, which leaves the list unchanged.
                    Text("Cancelar")
                }
            },
            title = { Text("Eliminar perfil") },
            text = {
                Text("¿Quieres eliminar el perfil de ${profile.name}? También se eliminarán todas sus mediciones.")
            }
        )
    }
}
