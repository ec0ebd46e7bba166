/*
 * Confirms an encrypted backup export from a password dialog whose state lives in MutableState
 * holders owned by the caller. The button is enabled only when both password fields match and
 * reach eight characters. A click writes the backup to the chosen Uri, then posts a success
 * message and clears the dialog state, or shows the failure inside the dialog.
 */
package com.ixrivik.appflometro

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ExportConfirmButton(
    private val context: Context,
    private val exportPassword: MutableState<String>,
    private val exportPasswordRepeat: MutableState<String>,
    private val exportUri: MutableState<Uri?>,
    private val statusMessage: MutableState<BackupStatusMessage?>,
    private val exportPasswordDialog: MutableState<Boolean>,
    private val passwordDialogError: MutableState<String?>,
) {
    @Composable fun Content() {
        // For example, "abc12345" typed twice enables it, while "abc1234" (seven characters) or a
        // mismatched repeat keeps it disabled.
        val enabled = exportPassword.value.length >= 8 && exportPassword.value == exportPasswordRepeat.value
        // The lambda is keyed only on context because it reads the MutableState values at click
        // time, so it still sees the current passwords and Uri.
        val onClick = remember(context) {
            {
                val selectedUri = exportUri.value
                // With no Uri selected, the click does nothing and the dialog stays open.
                if (selectedUri != null) {
                    try {
                        BackupManager.exportBackup(
                            context = context,
                            uri = selectedUri,
                            password = exportPassword.value.toCharArray()
                        )
                        statusMessage.value = BackupStatusMessage(
                            text = "Copia cifrada creada correctamente.",
                            type = BackupStatusType.SUCCESS
                        )
                        // The fields are reset only after exportBackup returns, so a failure keeps
                        // the typed passwords for a retry.
                        exportPasswordDialog.value = false
                        exportUri.value = null
                        exportPassword.value = ""
                        exportPasswordRepeat.value = ""
                        passwordDialogError.value = null
                    } catch (exception: Exception) {
                        passwordDialogError.value = "No se pudo crear la copia: ${exception.message}"
                    }
                }
            }
        }
        Button(
            onClick = onClick,
            enabled = enabled,
            content = { Text("Exportar") }
        )
    }
}
