/*
 * Picks the single top-level screen to show from shared state and routes each screen's callbacks
 * back into that state and into storage. The order of the when branches sets priority: the lock
 * screen comes first, then profile creation on an empty list, then identification when several
 * profiles exist and startup identification is unfinished, then identification when no active
 * profile resolves, and last the main screen. Each callback updates the MutableState first and
 * then saves the whole updated list. Importing reloads every list from storage and asks for
 * identification again only when more than one profile was loaded.
 */
package com.ixrivik.appflometro

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The caller owns every state holder and this class only reads and writes them. A write made in a
 * callback is therefore seen wherever the same MutableState is read. activeProfile is a plain
 * value fixed when the object is built, not a state holder.
 */
class PeakflometroAppContent(
    private val sessionUnlocked: MutableState<Boolean>,
    private val startupIdentificationCompleted: MutableState<Boolean>,
    private val context: Context,
    private val activeProfile: UserProfile?,
    private val themeMode: MutableState<AppThemeMode>,
    private val securitySettings: MutableState<SecuritySettings>,
    private val profiles: MutableState<List<UserProfile>>,
    private val activeProfileId: MutableState<String?>,
    private val measurements: MutableState<List<PeakMeasurement>>,
    private val medications: MutableState<List<MedicationEntry>>
) {
    @Composable
    operator fun invoke() {
        when {
            // Unlocking only sets the in-memory flag. Nothing is saved here, so the lock state
            // lasts only as long as the caller keeps this MutableState.
            securitySettings.value.enabled && !sessionUnlocked.value -> {
                SecurityLockScreen(settings = securitySettings.value) {
                    sessionUnlocked.value = true
                }
            }
            // The created profile becomes the whole list and the active one. Identification is
            // marked done so the next branch does not ask again for the same person.
            profiles.value.isEmpty() -> {
                FirstProfileScreen { profile ->
                    profiles.value = listOf(profile)
                    activeProfileId.value = profile.id
                    startupIdentificationCompleted.value = true
                    ProfileStorage.saveProfiles(context, profiles.value)
                    ProfileStorage.saveActiveProfileId(context, profile.id)
                }
            }
            // A single profile never triggers startup identification. It falls through to the
            // active-profile check instead.
            profiles.value.size >= 2 && !startupIdentificationCompleted.value -> {
                ProfileIdentificationScreen(profiles = profiles.value) { profile ->
                    activeProfileId.value = profile.id
                    startupIdentificationCompleted.value = true
                    ProfileStorage.saveActiveProfileId(context, profile.id)
                }
            }
            // Catches an active id that matches no profile, or no active id at all, such as one
            // profile with a null activeProfileId.
            activeProfile == null -> {
                ProfileIdentificationScreen(profiles = profiles.value) { profile ->
                    activeProfileId.value = profile.id
                    startupIdentificationCompleted.value = true
                    ProfileStorage.saveActiveProfileId(context, profile.id)
                }
            }
            else -> {
                // Only these filtered views reach the screen, while the callbacks below rewrite
                // the full lists. This keeps other profiles' data intact.
                val currentMeasurements = measurements.value.filter { it.profileId == activeProfile.id }
                val profileMedications = medications.value.filter { it.profileId == activeProfile.id }
                // Medications for the active profile are replaced as a block. With entries for A
                // and B, saving [m1] for A keeps B's entries and appends m1. An update whose id
                // matches nothing leaves the list unchanged but still saves it. Turning security
                // off also marks the session unlocked, so the lock branch cannot reappear.
                MainApplicationScreen(
                    activeProfile = activeProfile,
                    profiles = profiles.value,
                    measurements = currentMeasurements,
                    medications = profileMedications,
                    onAddMeasurement = { measurement ->
                        measurements.value = measurements.value + measurement
                        MeasurementStorage.saveMeasurements(context, measurements.value)
                    },
                    onUpdateMeasurement = { updatedMeasurement ->
                        measurements.value = measurements.value.map { measurement ->
                            if (measurement.id == updatedMeasurement.id) updatedMeasurement else measurement
                        }
                        MeasurementStorage.saveMeasurements(context, measurements.value)
                    },
                    onDeleteMeasurement = { measurementToDelete ->
                        measurements.value = measurements.value.filterNot { it.id == measurementToDelete.id }
                        MeasurementStorage.saveMeasurements(context, measurements.value)
                    },
                    onSaveMedications = { updatedMedications ->
                        medications.value = medications.value.filterNot { it.profileId == activeProfile.id } + updatedMedications
                        MedicationStorage.saveMedications(context, medications.value)
                    },
                    themeMode = themeMode.value,
                    onToggleTheme = { newThemeMode ->
                        themeMode.value = newThemeMode
                    },
                    onProfilesChanged = { updatedProfiles ->
                        val validIds = updatedProfiles.map { it.id }.toSet()
                        val filteredMeasurements = measurements.value.filter { it.profileId in validIds }
                        if (filteredMeasurements.size != measurements.value.size) {
                            // Saved only when something was removed. For example, 10 measurements
                            // with 3 from a deleted profile become 7.
                            measurements.value = filteredMeasurements
                            MeasurementStorage.saveMeasurements(context, measurements.value)
                        }
                        profiles.value = updatedProfiles
                        ProfileStorage.saveProfiles(context, profiles.value)
                        if (profiles.value.none { it.id == activeProfileId.value }) {
                            // Falls back to the first remaining profile, or to null if none
                            // remain. A null id then leads to the first-profile screen on the next
                            // pass.
                            activeProfileId.value = profiles.value.firstOrNull()?.id
                            ProfileStorage.saveActiveProfileId(context, activeProfileId.value)
                        }
                    },
                    onSelectProfile = { selectedProfile ->
                        activeProfileId.value = selectedProfile.id
                        ProfileStorage.saveActiveProfileId(context, selectedProfile.id)
                    },
                    // Con varios perfiles, vuelve a pedir la identificación.
                    onResetStartupIdentification = {
                        if (profiles.value.size >= 2) startupIdentificationCompleted.value = false
                    },
                    securitySettings = securitySettings.value,
                    onSecuritySettingsChange = { newSettings ->
                        securitySettings.value = newSettings
                        if (!newSettings.enabled) sessionUnlocked.value = true
                    },
                    onImportData = {
                        profiles.value = ProfileStorage.loadProfiles(context)
                        measurements.value = MeasurementStorage.loadMeasurements(context)
                        medications.value = MedicationStorage.loadMedications(context)
                        activeProfileId.value = ProfileStorage.loadActiveProfileId(context)
                        startupIdentificationCompleted.value = profiles.value.size <= 1
                    }
                )
            }
        }
    }
}
