/*
 * Holds the main frame's navigation state here and hands it to both MainDrawerContent and
 * MainApplicationScreenContent as the same MutableState objects, so a screen or edit set by either
 * is seen by the other on the next recomposition. No data is kept in this composable. Each list
 * and callback passes straight from the parameters to the content, a few under new names:
 * onResetStartupIdentification becomes onRequestProfileIdentification and onImportData becomes
 * onDataReloadRequired. The drawer content gets the same drawerState and scope as the top bar, so
 * it can drive the drawer as well.
 */
package com.ixrivik.appflometro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

/**
 * The app's frame once a profile is active: a navigation drawer with MainDrawerContent and a top
 * bar that opens it, around the screen that MainApplicationScreenContent picks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainApplicationScreen(
    activeProfile: UserProfile,
    profiles: List<UserProfile>,
    measurements: List<PeakMeasurement>,
    medications: List<MedicationEntry>,
    onAddMeasurement: (PeakMeasurement) -> Unit,
    onUpdateMeasurement: (PeakMeasurement) -> Unit,
    onDeleteMeasurement: (PeakMeasurement) -> Unit,
    onSaveMedications: (List<MedicationEntry>) -> Unit,
    themeMode: AppThemeMode,
    onToggleTheme: (AppThemeMode) -> Unit,
    onProfilesChanged: (List<UserProfile>) -> Unit,
    onSelectProfile: (UserProfile) -> Unit,
    onResetStartupIdentification: () -> Unit,
    securitySettings: SecuritySettings,
    onSecuritySettingsChange: (SecuritySettings) -> Unit,
    onImportData: () -> Unit
) {
    // Saved across recreation and starts on HOME. MainDrawerContent and
    // MainApplicationScreenContent share this state object, so whichever of them sets it switches
    // the screen for both.
    val currentScreen = rememberSaveable { mutableStateOf(AppScreen.HOME) }
    // Plain remember, unlike the flags below: a measurement opened for editing is forgotten when
    // the activity is recreated, and the state falls back to null. The drawer and the content
    // share this object.
    val measurementBeingEdited = remember { mutableStateOf<PeakMeasurement?>(null) }
    // Open or closed state of the drawer's groups, saved across recreation. Only the drawer
    // receives these three flags.
    val followUpExpanded = rememberSaveable { mutableStateOf(false) }
    val treatmentExpanded = rememberSaveable { mutableStateOf(false) }
    val settingsDataExpanded = rememberSaveable { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Opening the drawer is a suspend call, so it runs in this scope, which is cancelled when the
    // frame leaves composition.
    val scope = rememberCoroutineScope()

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                MainDrawerContent(
                    currentScreen = currentScreen,
                    activeProfile = activeProfile,
                    scope = scope,
                    drawerState = drawerState,
                    followUpExpanded = followUpExpanded,
                    treatmentExpanded = treatmentExpanded,
                    settingsDataExpanded = settingsDataExpanded,
                    measurementBeingEdited = measurementBeingEdited
                )
            }
        }
    ) {
        // The Scaffold's innerPadding keeps the content clear of the top bar.
        // MainApplicationScreenContent returns a function, which is then invoked with that
        // padding.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Filled.Menu, contentDescription = "Abrir menú")
                        }
                    }
                )
            }
        ) { innerPadding ->
            MainApplicationScreenContent(
                activeProfile = activeProfile,
                measurements = measurements,
                profiles = profiles,
                onRequestProfileIdentification = onResetStartupIdentification,
                currentScreen = currentScreen,
                medications = medications,
                onMeasurementSaved = onAddMeasurement,
                onMeasurementUpdated = onUpdateMeasurement,
                onMeasurementDeleted = onDeleteMeasurement,
                onMedicationsChanged = onSaveMedications,
                onDataReloadRequired = onImportData,
                securitySettings = securitySettings,
                onSecuritySettingsChanged = onSecuritySettingsChange,
                themeMode = themeMode,
                onThemeSelected = onToggleTheme,
                onProfilesChanged = onProfilesChanged,
                onActiveProfileSelected = onSelectProfile,
                measurementBeingEdited = measurementBeingEdited
            )(innerPadding)
        }
    }
}
