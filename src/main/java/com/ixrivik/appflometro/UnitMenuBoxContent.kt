package com.ixrivik.appflometro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Content of the unit dropdown: a read-only field showing the chosen unit and the menu of units.
class UnitMenuBoxContent(
    private val unit: MutableState<MedicationUnit>,
    private val unitMenuExpanded: MutableState<Boolean>,
    private val customUnit: MutableState<String>,
) : @Composable ExposedDropdownMenuBoxScope.() -> Unit {
    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // The function type's receiver arrives as this parameter, so with(scope) is needed to
        // reach menuAnchor and ExposedDropdownMenu.
        with(scope) {
            val unitLabel = rescueUnitLabel(unit.value)

            // The text never changes through onValueChange; it follows unit.value, which is read
            // on each recomposition.
            OutlinedTextField(
                value = unitLabel,
                onValueChange = {},
                readOnly = true,
                enabled = false,
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                label = { Text(AppStrings.UnitLabel) },
                trailingIcon = {
                    MedicationUnitExpandedIcon(unitMenuExpanded = unitMenuExpanded)
                },
                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
            )

            // The menu shows only while unitMenuExpanded is true; the trailing icon reads the same
            // state.
            ExposedDropdownMenu(
                expanded = unitMenuExpanded.value,
                onDismissRequest = { unitMenuExpanded.value = false },
            ) {
                UnitMenuItems(unit = unit, customUnit = customUnit, unitMenuExpanded = unitMenuExpanded)
            }
        }
    }
}
