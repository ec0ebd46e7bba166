package com.ixrivik.appflometro

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label of a unit in the unit menus: the capitalised plural ("Inhalaciones"), "ml" as written and
 * "Otra" for OTHER.
 */
fun rescueUnitDisplayName(unit: MedicationUnit): String = when (unit) {
    MedicationUnit.OTHER -> "Otra"
    MedicationUnit.MILLILITER -> unit.plural
    else -> unit.plural.replaceFirstChar { it.uppercase() }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MedicationUnitExpandedIcon(unitMenuExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = unitMenuExpanded.value)
}

/**
 * One item per unit, in MedicationUnit declaration order. Picking a unit closes the menu and, as in
 * RescueUnitDropdown, keeps the custom unit text only when the unit is OTHER.
 */
@Composable
fun UnitMenuItems(
    unit: MutableState<MedicationUnit>,
    customUnit: MutableState<String>,
    unitMenuExpanded: MutableState<Boolean>
) {
    MedicationUnit.entries.forEach { option ->
        DropdownMenuItem(
            text = { Text(rescueUnitDisplayName(option)) },
            onClick = {
                unit.value = option
                if (option != MedicationUnit.OTHER) customUnit.value = ""
                unitMenuExpanded.value = false
            }
        )
    }
}
