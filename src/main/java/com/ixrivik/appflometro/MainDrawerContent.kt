/*
 * Builds the navigation drawer's body: a header with the app title and the active profile's name,
 * then screen entries and three collapsible groups. All state comes from MutableState holders
 * owned by the caller. Reading their values here makes the drawer recompose when they change, and
 * writing them from clicks changes the caller's screen and group expansion. Every screen entry
 * clears measurementBeingEdited, sets currentScreen, then closes the drawer on the given scope.
 * Group headers only flip their own expanded flag and never change the screen.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because the receiver is ColumnScope, this can only be called from inside a column-like scope,
 * such as drawer sheet content.
 */
@Composable
internal fun ColumnScope.MainDrawerContent(
    currentScreen: MutableState<AppScreen>,
    activeProfile: UserProfile,
    scope: CoroutineScope,
    drawerState: DrawerState,
    followUpExpanded: MutableState<Boolean>,
    treatmentExpanded: MutableState<Boolean>,
    settingsDataExpanded: MutableState<Boolean>,
    measurementBeingEdited: MutableState<PeakMeasurement?>
) {
    // DrawerState.close is a suspend function and onClick lambdas are not, so closing is launched
    // on the caller's scope. The returned Job is ignored and navigation does not wait for the
    // animation to finish.
    fun closeDrawer() = scope.launch { drawerState.close() }
    // Vertical scrolling keeps the lower entries reachable when several groups are expanded on a
    // short screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("AppFlometro", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // The header shows whichever profile the caller passes, so it updates when a new
            // activeProfile is supplied.
            Text(activeProfile.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        HorizontalDivider()
        // Opening a screen discards any measurement being edited and closes the drawer.
        NavigationDrawerItem(label = { Text(AppFlometroStrings.navHome) }, selected = currentScreen.value == AppScreen.HOME, onClick = { measurementBeingEdited.value = null; currentScreen.value = AppScreen.HOME; closeDrawer() })
        NavigationDrawerItem(label = { Text(AppFlometroStrings.navRegister) }, selected = currentScreen.value == AppScreen.REGISTER, onClick = { measurementBeingEdited.value = null; currentScreen.value = AppScreen.REGISTER; closeDrawer() })
        // The header counts as selected whenever any of its children is the current screen, even
        // while the group is collapsed. For example, if currentScreen is CHARTS, this header is
        // highlighted.
        NavigationDrawerItem(
            label = { Text(AppFlometroStrings.followUpGroup + if (followUpExpanded.value) " ▾" else " ▸") },
            selected = currentScreen.value in listOf(AppScreen.HISTORY, AppScreen.CHARTS, AppScreen.INSIGHTS),
            onClick = { followUpExpanded.value = !followUpExpanded.value }
        )
        // Children are composed only while the group is expanded, so collapsing the group removes
        // them from the drawer entirely.
        if (followUpExpanded.value) {
            // Each child gets a label, a selected flag computed against currentScreen, and a
            // trailing click lambda that repeats the clear, set and close sequence.
            HierarchicalDrawerChild("Historial", currentScreen.value == AppScreen.HISTORY) { measurementBeingEdited.value = null; currentScreen.value = AppScreen.HISTORY; closeDrawer() }
            HierarchicalDrawerChild("Gráficas", currentScreen.value == AppScreen.CHARTS) { measurementBeingEdited.value = null; currentScreen.value = AppScreen.CHARTS; closeDrawer() }
            HierarchicalDrawerChild("Estadísticas y avisos", currentScreen.value == AppScreen.INSIGHTS) { measurementBeingEdited.value = null; currentScreen.value = AppScreen.INSIGHTS; closeDrawer() }
        }
        // This group is highlighted while either MEDICATION or ACTION_PLAN is current.
        NavigationDrawerItem(
            label = { Text(AppFlometroStrings.treatmentGroup + if (treatmentExpanded.value) " ▾" else " ▸") },
            selected = currentScreen.value in listOf(AppScreen.MEDICATION, AppScreen.ACTION_PLAN),
            onClick = { treatmentExpanded.value = !treatmentExpanded.value }
        )
        if (treatmentExpanded.value) {
            HierarchicalDrawerChild("Medicación", currentScreen.value == AppScreen.MEDICATION) { measurementBeingEdited.value = null; currentScreen.value = AppScreen.MEDICATION; closeDrawer() }
            HierarchicalDrawerChild("Plan de acción", currentScreen.value == AppScreen.ACTION_PLAN) { measurementBeingEdited.value = null; currentScreen.value = AppScreen.ACTION_PLAN; closeDrawer() }
        }
        NavigationDrawerItem(label = { Text(AppFlometroStrings.navReports) }, selected = currentScreen.value == AppScreen.REPORTS, onClick = { measurementBeingEdited.value = null; currentScreen.value = AppScreen.REPORTS; closeDrawer() })
        // This group covers three screens: PROFILE, DATA and SECURITY.
        NavigationDrawerItem(
            label = { Text(AppFlometroStrings.settingsDataGroup + if (settingsDataExpanded.value) " ▾" else " ▸") },
            selected = currentScreen.value in listOf(AppScreen.PROFILE, AppScreen.DATA, AppScreen.SECURITY),
            onClick = { settingsDataExpanded.value = !settingsDataExpanded.value }
        )
        if (settingsDataExpanded.value) {
            HierarchicalDrawerChild("Perfiles", currentScreen.value == AppScreen.PROFILE) { measurementBeingEdited.value = null; currentScreen.value = AppScreen.PROFILE; closeDrawer() }
            HierarchicalDrawerChild("Datos y copias", currentScreen.value == AppScreen.DATA) { measurementBeingEdited.value = null; currentScreen.value = AppScreen.DATA; closeDrawer() }
            HierarchicalDrawerChild("Seguridad", currentScreen.value == AppScreen.SECURITY) { measurementBeingEdited.value = null; currentScreen.value = AppScreen.SECURITY; closeDrawer() }
        }
        NavigationDrawerItem(label = { Text(AppFlometroStrings.navInfo) }, selected = currentScreen.value == AppScreen.INFO, onClick = { measurementBeingEdited.value = null; currentScreen.value = AppScreen.INFO; closeDrawer() })
        // This entry follows the same order as the others, clearing the edited measurement before
        // switching to UPDATE.
        NavigationDrawerItem(label = { Text("Actualizar") }, selected = currentScreen.value == AppScreen.UPDATE, onClick = { measurementBeingEdited.value = null; currentScreen.value = AppScreen.UPDATE; closeDrawer() })
    }
}
