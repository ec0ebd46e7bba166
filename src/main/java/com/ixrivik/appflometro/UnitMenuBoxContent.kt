/*
 * Renders a medication-unit picker from three MutableState holders owned by the caller. The field
 * only reads unit, while the menu items receive all three states. Because unitMenuExpanded is
 * shared by the icon, the menu and the items, any of them can open or close the menu.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

// Content of the unit dropdown: a read-only field showing the chosen unit and the menu of units.
class UnitMenuBoxContent(
    private val unit: MutableState<MedicationUnit>,
    private val unitMenuExpanded: MutableState<Boolean>,
    private val customUnit: MutableState<String>,
) {
    // Called from the ExposedDropdownMenuBox content lambda with its scope as `this`, so with(scope)
    // is needed to reach menuAnchor and ExposedDropdownMenu.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        with(scope) {
            // This is read from unit.value on each recomposition, so a new unit chosen in the menu
            // updates the field.
            val unitLabel = rescueUnitDisplayName(unit.value)

            // With no-op onValueChange, readOnly and disabled, typing cannot change the field.
            OutlinedTextField(
                value = unitLabel,
                onValueChange = {},
                readOnly = true,
                enabled = false,
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                label = { Text(stringResource(R.string.unit)) },
                trailingIcon = {
                    MedicationUnitExpandedIcon(unitMenuExpanded = unitMenuExpanded)
                },
                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
            )

            // Dismissal only sets the state false; nothing in this method sets it true.
            ExposedDropdownMenu(
                expanded = unitMenuExpanded.value,
                onDismissRequest = { unitMenuExpanded.value = false },
            ) {
                // The same state objects are shared, so writes from the menu items reach the field
                // and icon.
                UnitMenuItems(unit = unit, customUnit = customUnit, unitMenuExpanded = unitMenuExpanded)
            }
        }
    }
}
