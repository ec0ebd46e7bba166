/*
 * Provides the onboarding screen and the profile form it shares with the profiles screen.
 * FirstProfileScreen wraps ProfileForm in welcome text, passing no initial profile and no cancel
 * action, so its only exit is onProfileCreated. ProfileForm keeps every field as a separate
 * saveable string, including height, weight and personal best. It builds a UserProfile only when
 * the confirm button is tapped. Apart from requiring a non-blank name, nothing is checked or
 * converted here.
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Stores nothing itself. The created profile is handed to onProfileCreated.
 */
@Composable
fun FirstProfileScreen(onProfileCreated: (UserProfile) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Bienvenido a AppFlometro",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Crea tu perfil para empezar a registrar tus mediciones.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        ProfileForm(
            initial = null,
            confirmLabel = "Crear perfil",
            onConfirm = onProfileCreated,
            onCancel = null
        )
    }
}

/**
 * Profile form shared by the first-profile screen and the profiles screen. A null initial starts
 * empty and confirms a new profile with a fresh id; otherwise the confirmed profile is a copy of
 * initial, so its id is kept. Every text is trimmed and the name is required.
 */
@Composable
internal fun ProfileForm(
    initial: UserProfile?,
    confirmLabel: String,
    onConfirm: (UserProfile) -> Unit,
    onCancel: (() -> Unit)?
) {
    // rememberSaveable has no key, so each field is seeded from initial only the first time the
    // form appears at this spot. Typed text survives activity recreation, but a different initial
    // passed later does not reset the fields.
    var name by rememberSaveable { mutableStateOf(initial?.name ?: "") }
    var birthDate by rememberSaveable { mutableStateOf(initial?.birthDate ?: "") }
    // Stays empty until a chip is chosen. Tapping the selected chip sets the same value again, so
    // the chips cannot clear it.
    var sex by rememberSaveable { mutableStateOf(initial?.sex ?: "") }
    var heightCm by rememberSaveable { mutableStateOf(initial?.heightCm ?: "") }
    var weightKg by rememberSaveable { mutableStateOf(initial?.weightKg ?: "") }
    var diagnosis by rememberSaveable { mutableStateOf(initial?.diagnosis ?: "") }
    var personalBest by rememberSaveable { mutableStateOf(initial?.personalBest ?: "") }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ProfileTextField(value = name, onValueChange = { name = it }, label = "Nombre")
            // Free text. The date format appears only in the label and is not enforced.
            ProfileTextField(
                value = birthDate,
                onValueChange = { birthDate = it },
                label = "Fecha de nacimiento (dd/MM/yyyy)"
            )

            Text(text = "Sexo", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The labels are the texts that UserProfile.predictedPeakFlowLMin recognises.
                for (option in listOf("Masculino", "Femenino")) {
                    // Selection is exact string equality, so a stored value spelled differently
                    // from both options shows no chip selected.
                    FilterChip(
                        selected = sex == option,
                        onClick = { sex = option },
                        label = { Text(option) }
                    )
                }
            }

            // The keyboard type is only an input hint. Whatever is typed reaches the state
            // unfiltered.
            ProfileTextField(
                value = heightCm,
                onValueChange = { heightCm = it },
                label = "Altura (cm)",
                keyboardType = KeyboardType.Decimal
            )
            ProfileTextField(
                value = weightKg,
                onValueChange = { weightKg = it },
                label = "Peso (kg)",
                keyboardType = KeyboardType.Decimal
            )
            ProfileTextField(value = diagnosis, onValueChange = { diagnosis = it }, label = "Diagnóstico")
            ProfileTextField(
                value = personalBest,
                onValueChange = { personalBest = it },
                label = "Mejor personal (L/min)",
                keyboardType = KeyboardType.Number
            )

            // Fields the form does not show are carried over from initial by copy. The button is
            // enabled by isNotBlank, so the trimmed name is never empty: "  Ana " is saved as
            // "Ana". sex is not trimmed, because it can only be a chip label or empty.
            Button(
                onClick = {
                    val base = initial ?: UserProfile(name = "")
                    onConfirm(
                        base.copy(
                            name = name.trim(),
                            birthDate = birthDate.trim(),
                            sex = sex,
                            heightCm = heightCm.trim(),
                            weightKg = weightKg.trim(),
                            diagnosis = diagnosis.trim(),
                            personalBest = personalBest.trim()
                        )
                    )
                },
                enabled = name.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(confirmLabel)
            }

            // The cancel button appears only when the caller supplies an action.
            // FirstProfileScreen passes null, so there it is absent.
            if (onCancel != null) {
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Cancelar")
                }
            }
        }
    }
}

/**
 * A single-line outlined field used for every text input in the form. The keyboard type defaults
 * to plain text.
 */
@Composable
private fun ProfileTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
