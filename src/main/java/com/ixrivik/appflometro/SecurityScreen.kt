/*
 * Compose screens for an app PIN lock: a settings screen that sets, changes or removes the PIN and
 * toggles biometrics, and a lock screen that checks a typed PIN or runs the platform
 * BiometricPrompt. Both screens read a SecuritySettings passed in by the caller. The settings
 * screen writes each change through SecuritySettingsStorage.save, then hands the new value to
 * onSettingsChanged, so the caller holds the state that drives recomposition. Entry fields accept
 * at most six digits, and every PIN check goes through SecuritySettingsStorage.verifyPin against
 * the stored settings. The lock screen calls onUnlocked after either a PIN match or a biometric
 * success; the biometric path first needs an Activity, found by unwrapping the context.
 */
package com.ixrivik.appflometro

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Shows one card whose contents depend on settings.enabled: an activation form while protection is
 * off, and biometric, change-PIN and disable controls while it is on. It never reads storage
 * itself; it only saves and reports new values.
 */
@Composable
fun SecurityScreen(
    settings: SecuritySettings,
    onSettingsChanged: (SecuritySettings) -> Unit
) {
    val context = LocalContext.current
    // rememberSaveable keeps typed digits across configuration changes. newPin and confirmPin are
    // used by both branches below, so every action clears them to keep leftovers out of the other
    // branch after the mode flips.
    var newPin by rememberSaveable { mutableStateOf("") }
    var confirmPin by rememberSaveable { mutableStateOf("") }
    var currentPin by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Seguridad",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Protege el acceso a los datos almacenados en la aplicación.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (settings.enabled) "Protección activada" else "Protección desactivada",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = if (settings.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )

                if (!settings.enabled) {
                    PinField(
                        value = newPin,
                        onValueChange = { newPin = it },
                        label = "Nuevo PIN (4–6 cifras)"
                    )
                    PinField(
                        value = confirmPin,
                        onValueChange = { confirmPin = it },
                        label = "Repite el PIN"
                    )

                    // Needs 4 to 6 digits and an exact match. For example, "1234" twice enables
                    // the button, "123" does not, and "12345" against "12346" does not. PinField
                    // already caps input at six digits.
                    val canActivate = newPin.length in 4..6 && newPin == confirmPin
                    Button(
                        onClick = {
                            val updated = SecuritySettings(
                                pinHash = SecuritySettingsStorage.createPinHash(newPin),
                                biometricEnabled = false
                            )
                            SecuritySettingsStorage.save(context, updated)
                            onSettingsChanged(updated)
                            newPin = ""
                            confirmPin = ""
                            Toast.makeText(context, "Seguridad activada", Toast.LENGTH_SHORT).show()
                        },
                        enabled = canActivate,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Activar seguridad")
                    }
                } else {
                    Text(
                        text = "La aplicación solicitará el PIN al abrirse.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // BiometricPrompt from android.hardware.biometrics exists only from API 28
                    // (P). Older devices get an explanatory note instead of the toggle.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        FilterChip(
                            selected = settings.biometricEnabled,
                            onClick = {
                                val updated = settings.copy(biometricEnabled = !settings.biometricEnabled)
                                SecuritySettingsStorage.save(context, updated)
                                onSettingsChanged(updated)
                            },
                            label = {
                                Text(if (settings.biometricEnabled) "Biometría activada" else "Activar biometría")
                            }
                        )
                        Text(
                            text = "Si está activada, podrás desbloquear con la biometría configurada en el dispositivo.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        Text(
                            text = "La biometría requiere Android 9 o posterior.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    Text(
                        text = "Cambiar PIN",
                        fontWeight = FontWeight.Bold
                    )
                    PinField(
                        value = currentPin,
                        onValueChange = { currentPin = it },
                        label = "PIN actual"
                    )
                    PinField(
                        value = newPin,
                        onValueChange = { newPin = it },
                        label = "Nuevo PIN (4–6 cifras)"
                    )
                    PinField(
                        value = confirmPin,
                        onValueChange = { confirmPin = it },
                        label = "Repite el nuevo PIN"
                    )

                    // Evaluated on each recomposition, so it is rechecked as digits are typed. The
                    // current PIN must verify, and the new PIN must have 4 to 6 digits and match
                    // its confirmation; there is no check that it differs from the old one.
                    val canChange = SecuritySettingsStorage.verifyPin(currentPin, settings) &&
                        newPin.length in 4..6 && newPin == confirmPin
                    OutlinedButton(
                        onClick = {
                            val updated = settings.copy(pinHash = SecuritySettingsStorage.createPinHash(newPin))
                            SecuritySettingsStorage.save(context, updated)
                            onSettingsChanged(updated)
                            currentPin = ""
                            newPin = ""
                            confirmPin = ""
                            Toast.makeText(context, "PIN actualizado", Toast.LENGTH_SHORT).show()
                        },
                        enabled = canChange,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Cambiar PIN")
                    }

                    Text(
                        text = "Desactivar protección",
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Introduce el PIN actual para desactivar el bloqueo de la aplicación.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Disabling needs only a verified current PIN. It shares the currentPin field
                    // with the change-PIN section above.
                    val canDisable = SecuritySettingsStorage.verifyPin(currentPin, settings)
                    OutlinedButton(
                        onClick = {
                            val disabled = SecuritySettings()
                            SecuritySettingsStorage.save(context, disabled)
                            onSettingsChanged(disabled)
                            currentPin = ""
                            newPin = ""
                            confirmPin = ""
                            Toast.makeText(context, "Protección desactivada", Toast.LENGTH_SHORT).show()
                        },
                        enabled = canDisable,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Desactivar seguridad")
                    }
                }
            }
        }

        Text(
            text = "El PIN protege el acceso a la aplicación, pero no sustituye el cifrado completo del dispositivo. Mantén también activo el bloqueo de pantalla de Android.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Gate shown while the app is locked. It reports success only through onUnlocked and never changes
 * or saves settings.
 */
@Composable
fun SecurityLockScreen(
    settings: SecuritySettings,
    onUnlocked: () -> Unit
) {
    val context = LocalContext.current
    var pin by rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike pin, so the error text is lost on a configuration change.
    var errorMessage by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "AppFlometro",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Aplicación protegida",
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        PinField(
            value = pin,
            onValueChange = {
                pin = it
                errorMessage = ""
            },
            label = "PIN"
        )

        if (errorMessage.isNotBlank()) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Enabled only for 4 to 6 digits, which is the same range the settings screen accepts when
        // setting a PIN. After a match the field is cleared before onUnlocked, so no digits stay
        // in saved state.
        Button(
            onClick = {
                if (SecuritySettingsStorage.verifyPin(pin, settings)) {
                    pin = ""
                    onUnlocked()
                } else {
                    errorMessage = "PIN incorrecto"
                }
            },
            enabled = pin.length in 4..6,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
        ) {
            Text("Entrar")
        }

        // Shown only when the user turned biometrics on and the device is API 28+. Any failure
        // text from the prompt goes into errorMessage and appears under the PIN field.
        if (settings.biometricEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            OutlinedButton(
                onClick = {
                    showBiometricPrompt(context, onSuccess = { onUnlocked() }, onError = { errorMessage = it })
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) {
                Text("Usar biometría")
            }
        }
    }
}

/**
 * Shared by both screens. It masks input and requests a numeric password keyboard. It enforces the
 * six-digit upper bound, while the four-digit lower bound is checked by each caller.
 */
@Composable
private fun PinField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String
) {
    OutlinedTextField(
        value = value,
        // Keep only digits, at most six of them.
        onValueChange = { raw -> onValueChange(raw.filter { it.isDigit() }.take(6)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Reports results only through the two callbacks. Both are run on the activity's main executor, so
 * they can update Compose state directly.
 */
private fun showBiometricPrompt(
    context: Context,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // Callers already check the version. This guard also keeps the API 28 calls below from running
    // on older systems.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        onError("Biometría no disponible en esta versión de Android.")
        return
    }

    // BiometricPrompt.Builder is given an Activity. Composition contexts can be wrappers, so the
    // chain is unwrapped first.
    val activity = context.findActivity()
    if (activity == null) {
        onError("No se pudo iniciar la autenticación biométrica.")
        return
    }

    val canceller = CancellationSignal()
    // The negative button's handler is empty, so choosing "Usar PIN" triggers none of the
    // callbacks below. The user simply returns to the PIN field.
    val prompt = BiometricPrompt.Builder(activity)
        .setTitle("Desbloquear AppFlometro")
        .setSubtitle("Confirma tu identidad")
        .setNegativeButton("Usar PIN", activity.mainExecutor) { _, _ -> }
        .build()

    prompt.authenticate(
        canceller,
        activity.mainExecutor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }

            // This callback is terminal for this prompt. The system-provided text, for example for
            // cancellation or lockout, is passed through unchanged.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                onError(errString.toString())
            }

            // Called for a rejected attempt while the prompt stays open for another try. The
            // message is set on the lock screen behind the prompt.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                onError("No se reconoció la biometría.")
            }
        }
    )
}

/**
 * Follows baseContext through nested ContextWrappers until it reaches an Activity. It returns null
 * when the chain ends on a context that is neither. tailrec turns the recursion into a loop.
 */
private tailrec fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
