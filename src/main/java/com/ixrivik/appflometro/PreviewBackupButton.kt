/*
 * Opens a password-protected backup for preview before any restore or import happens. A click
 * sends the typed password to BackupManager.previewBackup for the requested Uri. On success, the
 * Uri, summary and operation move into the pending state and the password request is cleared,
 * which hands the flow from the password dialog to the confirmation step. On failure, the dialog
 * stays open and shows the error.
 */
package com.ixrivik.appflometro

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class PreviewBackupButton(
    private val context: Context,
    private val requestUri: Uri,
    private val requestOperation: PendingDataOperation,
    private val importPassword: MutableState<String>,
    private val pendingUri: MutableState<Uri?>,
    private val pendingSummary: MutableState<BackupSummary?>,
    private val pendingOperation: MutableState<PendingDataOperation?>,
    private val passwordRequestUri: MutableState<Uri?>,
    private val passwordRequestOperation: MutableState<PendingDataOperation?>,
    private val passwordDialogError: MutableState<String?>,
) {
    @Composable fun Content() {
        val enabled = importPassword.value.isNotEmpty()
        // The handler is rebuilt when the Uri or operation changes, and the password is read at
        // click time.
        val onClick = remember(context, requestUri, requestOperation) {
            {
                try {
                    val summary = BackupManager.previewBackup(
                        context = context,
                        uri = requestUri,
                        password = importPassword.value.toCharArray()
                    )
                    // The password stays in importPassword because the later restore or import
                    // step reads it again.
                    pendingUri.value = requestUri
                    pendingSummary.value = summary
                    pendingOperation.value = requestOperation
                    passwordRequestUri.value = null
                    passwordRequestOperation.value = null
                    passwordDialogError.value = null
                } catch (exception: Exception) {
                    // Falls back to the incorrect-password text when the exception carries no
                    // message.
                    passwordDialogError.value = exception.message ?: "Contraseña incorrecta"
                }
            }
        }
        Button(
            onClick = onClick,
            enabled = enabled,
            content = { Text("Continuar") }
        )
    }
}
