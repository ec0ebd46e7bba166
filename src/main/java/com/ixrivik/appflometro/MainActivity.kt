package com.ixrivik.appflometro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

/**
 * Loads the stored profiles, measurements, medications and security settings and shows
 * PeakflometroAppContent inside the app's Material 3 theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val securitySettings = remember { mutableStateOf(SecuritySettingsStorage.load(this)) }
            val profiles = remember { mutableStateOf(ProfileStorage.loadProfiles(this)) }
            // The unlock, the identification and the theme survive recreation; the data is read
            // from storage again. Without a PIN the session starts unlocked, so a PIN turned on
            // now is asked at the next start; identification is owed only with two or more
            // profiles, as after an import.
            val sessionUnlocked = rememberSaveable { mutableStateOf(!securitySettings.value.enabled) }
            val startupIdentificationCompleted = rememberSaveable { mutableStateOf(profiles.value.size <= 1) }
            val themeMode = rememberSaveable { mutableStateOf(AppThemeMode.SYSTEM) }
            val activeProfileId = remember { mutableStateOf(ProfileStorage.loadActiveProfileId(this)) }
            val measurements = remember { mutableStateOf(MeasurementStorage.loadMeasurements(this)) }
            val medications = remember { mutableStateOf(MedicationStorage.loadMedications(this)) }
            val darkTheme = when (themeMode.value) {
                AppThemeMode.LIGHT -> false
                AppThemeMode.DARK -> true
                AppThemeMode.SYSTEM -> isSystemInDarkTheme()
            }

            MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    PeakflometroAppContent(
                        sessionUnlocked = sessionUnlocked,
                        startupIdentificationCompleted = startupIdentificationCompleted,
                        context = this,
                        activeProfile = profiles.value.firstOrNull { it.id == activeProfileId.value },
                        themeMode = themeMode,
                        securitySettings = securitySettings,
                        profiles = profiles,
                        activeProfileId = activeProfileId,
                        measurements = measurements,
                        medications = medications
                    )()
                }
            }
        }
    }
}
