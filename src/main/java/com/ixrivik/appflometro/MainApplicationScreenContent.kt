/*
 * Shows one screen of the app's main area, chosen by the value of currentScreen, and hands that
 * screen the active profile's data along with the callbacks that report changes. The constructor
 * holds the data and callbacks, and invoke draws the chosen screen inside the given padding. The
 * caller shares two MutableStates with this class: currentScreen drives navigation, and
 * measurementBeingEdited carries a reading from the history screen into the register screen. Both
 * are reset together when the register screen saves or cancels. The lists here are never modified;
 * changes go out only through the callbacks, so new data appears only when the caller passes new
 * lists.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainApplicationScreenContent(
    private val activeProfile: UserProfile,
    private val measurements: List<PeakMeasurement>,
    private val profiles: List<UserProfile>,
    private val onRequestProfileIdentification: () -> Unit,
    private val currentScreen: MutableState<AppScreen>,
    private val medications: List<MedicationEntry>,
    private val onMeasurementSaved: (PeakMeasurement) -> Unit,
    private val onMeasurementUpdated: (PeakMeasurement) -> Unit,
    private val onMeasurementDeleted: (PeakMeasurement) -> Unit,
    private val onMedicationsChanged: (List<MedicationEntry>) -> Unit,
    private val onDataReloadRequired: () -> Unit,
    private val securitySettings: SecuritySettings,
    private val onSecuritySettingsChanged: (SecuritySettings) -> Unit,
    private val themeMode: AppThemeMode,
    private val onThemeSelected: (AppThemeMode) -> Unit,
    private val onProfilesChanged: (List<UserProfile>) -> Unit,
    private val onActiveProfileSelected: (UserProfile) -> Unit,
    private val measurementBeingEdited: MutableState<PeakMeasurement?>
) {
    /**
     * The operator form lets a caller invoke an instance directly, as content(innerPadding), and
     * the padding is applied once to the Box so that no single screen has to handle it.
     */
    @Composable
    operator fun invoke(
        innerPadding: PaddingValues
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // This value is read during composition, so any callback below that writes
            // currentScreen.value causes recomposition and the matching branch replaces the
            // current screen.
            when (currentScreen.value) {
                AppScreen.HOME -> {
                    // maxByOrNull returns null for an empty list, so a profile with no readings
                    // gets a null latest reading. For timestamps 10, 30 and 20, the reading at 30
                    // is chosen.
                    val latestMeasurement = measurements.maxByOrNull { it.timestamp }
                    // hasMultipleProfiles is true only when there are two or more profiles, so a
                    // single profile gives false.
                    HomeScreen(
                        activeProfile = activeProfile,
                        measurements = measurements,
                        latestMeasurement = latestMeasurement,
                        totalMeasurements = measurements.size,
                        hasMultipleProfiles = profiles.size >= 2,
                        onRequestProfileIdentification = onRequestProfileIdentification,
                        onOpenNewMeasurement = {
                            currentScreen.value = AppScreen.REGISTER
                        }
                    )
                }

                AppScreen.REGISTER -> {
                    // measurementBeingEdited is both the edit-mode switch and the reading the
                    // screen edits.
                    val editingMeasurement = measurementBeingEdited.value
                    NewMeasurementScreen(
                        activeProfile = activeProfile,
                        medications = medications,
                        editingMeasurement = editingMeasurement,
                        onMeasurementSaved = { measurement ->
                            if (measurementBeingEdited.value == null) {
                                // A null measurementBeingEdited means this is a new reading, so it
                                // goes to onMeasurementSaved. The check reads the state inside the
                                // callback rather than using the captured editingMeasurement, so
                                // it reflects the value at the moment of saving.
                                onMeasurementSaved(measurement)
                            } else {
                                // An edit goes to onMeasurementUpdated instead. Afterwards the
                                // state is cleared, so the next visit to REGISTER opens as a blank
                                // new reading rather than the previous edit.
                                onMeasurementUpdated(measurement)
                            }

                            measurementBeingEdited.value = null
                            currentScreen.value = AppScreen.HOME
                        },
                        onCancel = {
                            measurementBeingEdited.value = null
                            currentScreen.value = AppScreen.HOME
                        }
                    )
                }

                AppScreen.HISTORY -> {
                    // Editing sets measurementBeingEdited before it switches currentScreen, so the
                    // REGISTER branch already sees the chosen reading when it first composes.
                    HistoryScreen(
                        profile = activeProfile,
                        measurements = measurements,
                        medications = medications,
                        onDeleteMeasurement = onMeasurementDeleted,
                        onEditMeasurement = { measurement ->
                            measurementBeingEdited.value = measurement
                            currentScreen.value = AppScreen.REGISTER
                        }
                    )
                }

                AppScreen.CHARTS -> {
                    ChartsScreen(
                        profile = activeProfile,
                        measurements = measurements
                    )
                }

                AppScreen.MEDICATION -> {
                    MedicationStandaloneScreen(
                        profile = activeProfile,
                        medications = medications,
                        onMedicationsChanged = onMedicationsChanged
                    )
                }

                AppScreen.ACTION_PLAN -> {
                    // When the plan changes, the reference peak and both thresholds are computed
                    // once from updatedPlan. Every existing measurement is then re-rated against
                    // those values using its bestValue, so stored percentages and zones follow the
                    // new plan.
                    ActionPlanScreen(
                        profile = activeProfile,
                        medications = medications,
                        onActionPlanChanged = { updatedPlan ->
                            val referencePeak = activeProfile.referencePeakFlow()
                            val greenMin = updatedPlan
                                .effectiveGreenMin(
                                    referencePeakFlow = referencePeak
                                )
                            val yellowMin = updatedPlan
                                .effectiveYellowMin(
                                    referencePeakFlow = referencePeak
                                )

                            measurements.forEach { measurement ->
                                val (percentage, zone) = calculateMeasurementZone(
                                    measuredValue = measurement.bestValue,
                                    personalBest = referencePeak,
                                    greenMin = greenMin,
                                    yellowMin = yellowMin
                                )

                                // copy replaces only percentage and zone and keeps every other
                                // field. One update is sent for each measurement, so a profile
                                // with 40 readings triggers 40 onMeasurementUpdated calls. An
                                // empty list triggers none.
                                onMeasurementUpdated(
                                    measurement.copy(
                                        percentage = percentage,
                                        zone = zone
                                    )
                                )
                            }
                        }
                    )
                }

                AppScreen.REPORTS -> {
                    ReportsScreen(
                        profile = activeProfile,
                        measurements = measurements,
                        medications = medications
                    )
                }

                AppScreen.INSIGHTS -> {
                    InsightsScreen(
                        profile = activeProfile,
                        measurements = measurements,
                        medications = medications
                    )
                }

                AppScreen.DATA -> {
                    // This screen receives no data. Its only link back is onDataReloadRequired,
                    // which lets the caller reload and pass fresh lists into this class.
                    DataBackupScreen(
                        onDataChanged = onDataReloadRequired
                    )
                }

                AppScreen.SECURITY -> {
                    // The current settings go in, and any change is reported through
                    // onSecuritySettingsChanged rather than being kept here.
                    SecurityScreen(
                        settings = securitySettings,
                        onSettingsChanged = onSecuritySettingsChanged
                    )
                }

                AppScreen.PROFILE -> {
                    // Theme choice, profile list changes and switching the active profile are all
                    // passed straight to the caller's callbacks.
                    ProfileManagementScreen(
                        activeProfile = activeProfile,
                        profiles = profiles,
                        measurements = measurements,
                        zoneActionPlans = listOf(),
                        onZoneActionPlanChanged = { },
                        selectedTheme = themeMode,
                        onThemeSelected = onThemeSelected,
                        onProfilesChanged = onProfilesChanged,
                        onActiveProfileSelected = onActiveProfileSelected
                    )
                }

                // INFO and UPDATE take no inputs from this class.
                AppScreen.INFO -> {
                    InfoContactScreen()
                }

                AppScreen.UPDATE -> {
                    UpdatesScreen()
                }
            }
        }
    }
}
