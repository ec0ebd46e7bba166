/*
 * Runs the confirmed restore or import of a previewed backup and then resets the pending flow. A
 * click picks restoreBackup or importBackup from the selected operation and passes the password
 * only if one was typed. On success, it bumps the refresh token, clears the pending Uri, summary,
 * operation and password, calls onDataChanged and posts a success message. Any exception posts an
 * error message instead and leaves the pending state as it was.
 */
package com.ixrivik.appflometro

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class RestoreImportButton(
    private val selectedOperation: PendingDataOperation,
    private val context: Context,
    private val selectedUri: Uri,
    private val onDataChanged: () -> Unit,
    private val importPassword: MutableState<String>,
    private val refreshToken: MutableIntState,
    private val pendingOperation: MutableState<PendingDataOperation?>,
    private val pendingUri: MutableState<Uri?>,
    private val pendingSummary: MutableState<BackupSummary?>,
    private val statusMessage: MutableState<BackupStatusMessage?>
) {
    @Composable fun Content() {
        // The handler is keyed on the directly captured values, while MutableState fields are read
        // when clicked.
        val onClick = remember(selectedOperation, context, selectedUri, onDataChanged) {
            {
                try {
                    // An empty password becomes null rather than an empty array, so BackupManager
                    // receives no password.
                    val importPasswordChars =
                        importPassword.value.takeIf(String::isNotEmpty)?.toCharArray()

                    // Every operation other than RESTORE goes through importBackup.
                    if (selectedOperation == PendingDataOperation.RESTORE) {
                        BackupManager.restoreBackup(
                            context = context,
                            uri = selectedUri,
                            password = importPasswordChars
                        )
                    } else {
                        BackupManager.importBackup(
                            context = context,
                            uri = selectedUri,
                            password = importPasswordChars
                        )
                    }

                    // Incrementing the token gives it a new value, which Compose readers of
                    // refreshToken observe as a change.
                    refreshToken.intValue++
                    pendingOperation.value = null
                    pendingUri.value = null
                    pendingSummary.value = null
                    importPassword.value = ""
                    onDataChanged()
                    statusMessage.value = BackupStatusMessage(
                        text = if (selectedOperation == PendingDataOperation.RESTORE) {
                            "Copia restaurada correctamente."
                        } else {
                            "Datos importados correctamente."
                        },
                        type = BackupStatusType.SUCCESS
                    )
                } catch (exception: Exception) {
                    statusMessage.value = BackupStatusMessage(
                        text = "No se pudo completar la operación: ${exception.message}",
                        type = BackupStatusType.ERROR
                    )
                }
            }
        }
        Button(
            onClick = onClick,
            content = { with(ButtonLabelContent(selectedOperation)) { Content() } }
        )
    }
}
