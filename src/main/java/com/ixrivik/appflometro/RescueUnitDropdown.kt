/*
 * Renders a read-only unit picker for a rescue medication entry inside an exposed dropdown box.
 * The text field shows the current unit's display name and anchors the menu. The caller owns the
 * expanded flag, which drives both the menu and the trailing arrow; a selection or a dismissal
 * sets it back to false. A selection is reported as a copied value through the callback instead of
 * being changed in place.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Read-only unit dropdown for rescue medication. Picking a unit keeps the custom unit text
 * only when the unit is [MedicationUnit.OTHER]; otherwise it is cleared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.RescueUnitDropdown(
    value: RescueMedicationUse,
    unitMenuExpanded: MutableState<Boolean>,
    onValueChanged: (RescueMedicationUse) -> Unit,
) {
    // Typing is ignored because the field is read-only; menuAnchor places the menu against this
    // field within the enclosing box.
    OutlinedTextField(
        value = rescueUnitDisplayName(value.unit),
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        readOnly = true,
        label = { Text(stringResource(R.string.unit)) },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = unitMenuExpanded.value)
        },
        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
    )
    // Dismissing only closes the menu and leaves the value unchanged.
    ExposedDropdownMenu(
        expanded = unitMenuExpanded.value,
        onDismissRequest = { unitMenuExpanded.value = false },
    ) {
        // There is one row per enum entry, in declaration order, so a new unit constant appears
        // here automatically.
        MedicationUnit.entries.forEach { unit ->
            DropdownMenuItem(
                text = { Text(rescueUnitDisplayName(unit)) },
                onClick = {
                    unitMenuExpanded.value = false
                    onValueChanged(
                        value.copy(
                            unit = unit,
                            customUnit = if (unit == MedicationUnit.OTHER) {
                                // Choosing a unit other than OTHER clears the custom text, so
                                // switching back to OTHER starts with empty custom text.
                                value.customUnit
                            } else {
                                ""
                            },
                        ),
                    )
                },
            )
        }
    }
}
