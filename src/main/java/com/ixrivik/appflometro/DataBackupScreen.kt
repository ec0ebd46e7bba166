/*
 * Shows how many records of each kind are stored locally, exports them to a password-protected
 * backup file, and imports or restores data from a backup file the user picks. Export runs from a
 * create-document picker into a password dialog that calls BackupManager.exportDataToUri. Import
 * and restore share one path: an open-document picker, then prepareImportFile, then a password
 * prompt when the file is encrypted, then a confirmation dialog built from the preview summary,
 * and finally importDataFromUri or restoreDataFromUri. Which dialog appears depends only on which
 * of the remembered state values are non-null, so every close path clears the values its dialog
 * reads.
 */
package com.ixrivik.appflometro

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen composable. onDataChanged is called only after an import or restore succeeds, so the
 * caller can reload whatever depends on the stored data.
 */
@Composable
fun DataBackupScreen(onDataChanged: () -> Unit) {
    val context = LocalContext.current
    // Bumping this counter changes the key of the remember at the summary line, which forces
    // BackupManager.currentSummary to run again. An import or restore success is the only step
    // that bumps it.
    var refreshKey by remember { mutableIntStateOf(0) }
    // When null, no status card is drawn. The card's close button and each of the three action
    // buttons reset it to null.
    var statusMessage by remember { mutableStateOf<BackupStatusMessage?>(null) }
    // Shared by the export dialog and the import password prompt. Each of them clears it when it
    // opens or closes, so an error from one dialog does not carry into the other.
    var passwordError by remember { mutableStateOf<String?>(null) }
    var exportDialogVisible by remember { mutableStateOf(false) }
    var exportPassword by remember { mutableStateOf("") }
    var exportPasswordRepeat by remember { mutableStateOf("") }
    // Destination chosen in the create-document picker. The export dialog is drawn only while this
    // is set and exportDialogVisible is true.
    var pendingExportUri by remember { mutableStateOf<Uri?>(null) }
    var pendingImportUri by remember { mutableStateOf<Uri?>(null) }
    // Tells the confirmation dialog whether to merge (IMPORT) or replace (RESTORE). It also picks
    // that dialog's title, button label and closing sentence.
    var pendingImportMode by remember { mutableStateOf<PendingDataOperation?>(null) }
    var pendingSummary by remember { mutableStateOf<BackupSummary?>(null) }
    // Set, together with passwordPromptOperation, only for encrypted files. The prompt dialog
    // needs both values to be non-null.
    var passwordPromptUri by remember { mutableStateOf<Uri?>(null) }
    var passwordPromptOperation by remember { mutableStateOf<PendingDataOperation?>(null) }
    // Typed in the prompt and kept after the prompt closes, because the confirmation step passes
    // it again to import or restore. prepareImportFile sets it only for encrypted files; every
    // close of the prompt or the confirmation dialog, and a successful confirm, reset it to an
    // empty string.
    var importPassword by remember { mutableStateOf("") }
    // Keyed on refreshKey, so the database counts are read on first composition and again only
    // after a successful import or restore, not on every recomposition.
    val summary = remember(refreshKey) { BackupManager.currentSummary(context) }

    // The CreateDocument contract offers the file with this MIME type. The callback receives null
    // when the user cancels the picker, and then nothing happens. Otherwise it clears both
    // password fields and any old error before showing the dialog.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri != null) {
            pendingExportUri = uri
            exportPassword = ""
            exportPasswordRepeat = ""
            passwordError = null
            exportDialogVisible = true
        }
    }

    // Encrypted backups ask for the password first; plain ones go straight to the preview.
    fun prepareImportFile(uri: Uri?, operation: PendingDataOperation) {
        // A cancelled open-document picker delivers null, and the function returns without
        // changing any state.
        if (uri == null) return
        // Both the encryption check and the preview read the file. Any exception from either
        // becomes an ERROR status card, and no dialog opens.
        try {
            if (BackupManager.isEncryptedBackup(context, uri)) {
                passwordPromptUri = uri
                passwordPromptOperation = operation
                importPassword = ""
                passwordError = null
            } else {
                // The preview must succeed before the URI and mode are stored. The confirmation
                // dialog needs all three values to be non-null, so a failed preview leaves it
                // closed.
                pendingSummary = BackupManager.previewBackup(context, uri)
                pendingImportUri = uri
                pendingImportMode = operation
            }
        } catch (exception: Exception) {
            statusMessage = BackupStatusMessage(
                "Archivo de copia no válido: ${exception.message}",
                BackupStatusType.ERROR
            )
        }
    }

    // The import and restore launchers are identical apart from the operation tag they pass on.
    // The tag decides later whether data is merged or replaced.
    val backupImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        prepareImportFile(uri, PendingDataOperation.IMPORT)
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        prepareImportFile(uri, PendingDataOperation.RESTORE)
    }

    // Vertical scroll keeps the lower buttons and notes reachable on short screens. The dialogs
    // are drawn outside this column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Datos y copias de seguridad", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Los datos se almacenan localmente. Las nuevas copias de seguridad se protegen con contraseña y cifrado.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Counts come from the remembered summary, so they change only when refreshKey changes.
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Base de datos local", fontWeight = FontWeight.Bold)
                Text("Perfiles: ${summary.profiles}")
                Text("Mediciones: ${summary.measurements}")
                Text("Medicamentos: ${summary.medications}")
                Text("Tomas extra: ${summary.medicationUses}")
                Text("Planes de acción: ${summary.actionPlans}")
                // LegacyDataMigrator.isCompleted is read on every recomposition rather than being
                // remembered, so this line can change without a refresh.
                Text(
                    if (LegacyDataMigrator.isCompleted(context)) {
                        "Migración desde el almacenamiento anterior: completada"
                    } else {
                        "Migración desde el almacenamiento anterior: pendiente"
                    },
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // The card's colours follow the message type. For example, ERROR uses errorContainer as
        // the background and onErrorContainer as the text colour, and the heading switches to the
        // warning label.
        statusMessage?.let { message ->
            val containerColor = when (message.type) {
                BackupStatusType.SUCCESS -> MaterialTheme.colorScheme.primaryContainer
                BackupStatusType.ERROR -> MaterialTheme.colorScheme.errorContainer
                BackupStatusType.INFO -> MaterialTheme.colorScheme.secondaryContainer
            }
            val contentColor = when (message.type) {
                BackupStatusType.SUCCESS -> MaterialTheme.colorScheme.onPrimaryContainer
                BackupStatusType.ERROR -> MaterialTheme.colorScheme.onErrorContainer
                BackupStatusType.INFO -> MaterialTheme.colorScheme.onSecondaryContainer
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = containerColor)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        when (message.type) {
                            BackupStatusType.SUCCESS -> "✓ Operación completada"
                            BackupStatusType.ERROR -> "⚠ Aviso"
                            BackupStatusType.INFO -> "Información"
                        },
                        color = contentColor,
                        fontWeight = FontWeight.Bold
                    )
                    Text(message.text, color = contentColor)
                    // Closing only sets the message to null; no other state is touched.
                    TextButton(onClick = { statusMessage = null }) { Text("Cerrar") }
                }
            }
        }

        // The suggested file name has the form "Peakflometro_backup_" followed by the current date
        // as eight year-month-day digits, an underscore and four hour-minute digits, then
        // ".pkbackup". It is formatted with the default locale, and the picker only proposes this
        // name.
        Button(
            onClick = {
                statusMessage = null
                val date = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
                exportLauncher.launch("Peakflometro_backup_$date.pkbackup")
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Filled.Save, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Exportar copia protegida")
        }

        OutlinedButton(
            onClick = {
                statusMessage = null
                backupImportLauncher.launch(arrayOf("application/octet-stream", "application/json", "text/plain", "*/*"))
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Filled.CloudUpload, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Importar datos")
        }
        // Uses the same file filter as import. Only the RESTORE tag makes the later confirmation
        // replace the current data instead of merging.
        OutlinedButton(
            onClick = {
                statusMessage = null
                restoreLauncher.launch(arrayOf("application/octet-stream", "application/json", "text/plain", "*/*"))
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Filled.Restore, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Restaurar copia")
        }

        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Importación", fontWeight = FontWeight.Bold)
                Text(
                    "Combina los datos contenidos en el archivo con la base de datos actual.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Restaurar copia", fontWeight = FontWeight.Bold)
                Text(
                    "Sustituye todos los datos actuales por los datos del archivo.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Text(
            "IMPORTANTE: El PIN y la configuración biométrica no se incluyen en las copias de seguridad.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // Both the flag and the URI must be set. The confirm handler dereferences the URI with !!,
    // which this check covers.
    if (exportDialogVisible && pendingExportUri != null) {
        // Confirm stays disabled until the password has at least 8 characters and matches the
        // repeat field. For example, "abc12345" typed twice enables it, while "abc1234" does not.
        // On success the dialog closes and a SUCCESS card shows the returned message. On failure
        // the dialog stays open with the error shown in passwordError, so the user can try again.
        AlertDialog(
            onDismissRequest = {
                exportDialogVisible = false
                pendingExportUri = null
                exportPassword = ""
                exportPasswordRepeat = ""
                passwordError = null
            },
            confirmButton = {
                Button(
                    onClick = {
                        val result = BackupManager.exportDataToUri(
                            context = context,
                            destinationUri = pendingExportUri!!,
                            password = exportPassword
                        )
                        result.fold(
                            onSuccess = { message ->
                                statusMessage = BackupStatusMessage(message, BackupStatusType.SUCCESS)
                                exportDialogVisible = false
                                pendingExportUri = null
                                exportPassword = ""
                                exportPasswordRepeat = ""
                                passwordError = null
                            },
                            onFailure = { error ->
                                passwordError = error.message
                            }
                        )
                    },
                    enabled = exportPassword.length >= 8 && exportPassword == exportPasswordRepeat
                ) { Text("Exportar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        exportDialogVisible = false
                        pendingExportUri = null
                        exportPassword = ""
                        exportPasswordRepeat = ""
                        passwordError = null
                    }
                ) { Text("Cancelar") }
            },
            title = { Text("Proteger copia de seguridad") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Introduce una contraseña de al menos 8 caracteres. Será necesaria para restaurar esta copia.")
                    // Both fields hide their input with PasswordVisualTransformation and request a
                    // password keyboard.
                    OutlinedTextField(
                        value = exportPassword,
                        onValueChange = { exportPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Contraseña") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = exportPasswordRepeat,
                        onValueChange = { exportPasswordRepeat = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Repetir contraseña") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    // The length hint appears only once typing starts. An empty field shows no
                    // hint, even though Confirm is still disabled.
                    if (exportPassword.isNotEmpty() && exportPassword.length < 8) {
                        Text("Mínimo 8 caracteres.", color = MaterialTheme.colorScheme.error)
                    }
                    // The mismatch hint waits until the repeat field has text, so it does not show
                    // while only the first field is filled.
                    if (exportPasswordRepeat.isNotEmpty() && exportPassword != exportPasswordRepeat) {
                        Text("Las contraseñas no coinciden.", color = MaterialTheme.colorScheme.error)
                    }
                    // Shows the failure message returned by exportDataToUri.
                    passwordError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        )
    }

    // Shown only for files that isEncryptedBackup flagged, and only while both prompt values are
    // set.
    if (passwordPromptUri != null && passwordPromptOperation != null) {
        AlertDialog(
            onDismissRequest = {
                passwordPromptUri = null
                passwordPromptOperation = null
                importPassword = ""
                passwordError = null
            },
            confirmButton = {
                Button(
                    onClick = {
                        try {
                            // The preview is retried here with the typed password. If it throws,
                            // the message goes into passwordError and the prompt stays open for
                            // another attempt.
                            pendingSummary = BackupManager.previewBackup(
                                context,
                                passwordPromptUri!!,
                                importPassword
                            )
                            // Copies the URI and operation into the confirmation state, then
                            // clears the prompt state. In the next composition the prompt
                            // disappears and the confirmation dialog takes its place.
                            // importPassword is deliberately kept for the final call.
                            pendingImportUri = passwordPromptUri
                            pendingImportMode = passwordPromptOperation
                            passwordPromptUri = null
                            passwordPromptOperation = null
                            passwordError = null
                        } catch (exception: Exception) {
                            // Shown inside the prompt through the passwordError line below the
                            // field.
                            passwordError = exception.message
                        }
                    },
                    enabled = importPassword.isNotEmpty()
                ) { Text("Continuar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        passwordPromptUri = null
                        passwordPromptOperation = null
                        importPassword = ""
                        passwordError = null
                    }
                ) { Text("Cancelar") }
            },
            title = { Text("Copia protegida") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Introduce la contraseña de esta copia de seguridad.")
                    OutlinedTextField(
                        value = importPassword,
                        onValueChange = { importPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Contraseña") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    passwordError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        )
    }

    // Requires a URI, a mode and a preview summary. For unencrypted files all three come from
    // prepareImportFile; for encrypted ones they come from the password prompt.
    if (pendingImportUri != null && pendingImportMode != null && pendingSummary != null) {
        // A successful confirm bumps refreshKey so the counts reload, calls onDataChanged, and
        // clears the pending state. A failure only sets an ERROR status card and clears nothing,
        // so this dialog stays open.
        AlertDialog(
            onDismissRequest = {
                pendingImportUri = null
                pendingImportMode = null
                pendingSummary = null
                importPassword = ""
            },
            confirmButton = {
                Button(
                    onClick = {
                        val result = if (pendingImportMode == PendingDataOperation.RESTORE) {
                            // RESTORE replaces all current data with the file's contents, as the
                            // restore card on the screen explains.
                            BackupManager.restoreDataFromUri(context, pendingImportUri!!, importPassword)
                        } else {
                            // Any mode other than RESTORE merges the file's records into the
                            // existing database.
                            BackupManager.importDataFromUri(context, pendingImportUri!!, importPassword)
                        }
                        result.fold(
                            onSuccess = { message ->
                                statusMessage = BackupStatusMessage(message, BackupStatusType.SUCCESS)
                                refreshKey++
                                onDataChanged()
                                pendingImportUri = null
                                pendingImportMode = null
                                pendingSummary = null
                                importPassword = ""
                            },
                            onFailure = {
                                statusMessage = BackupStatusMessage(
                                    "Archivo de copia no válido: ${it.message}",
                                    BackupStatusType.ERROR
                                )
                            }
                        )
                    }
                ) {
                    // The label follows the pending mode, so the user can see which action the
                    // button will run.
                    Text(if (pendingImportMode == PendingDataOperation.RESTORE) "Restaurar" else "Importar")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pendingImportUri = null
                        pendingImportMode = null
                        pendingSummary = null
                        importPassword = ""
                    }
                ) { Text("Cancelar") }
            },
            title = { Text(if (pendingImportMode == PendingDataOperation.RESTORE) "Restaurar copia" else "Importar datos") },
            text = {
                val currentSummary = pendingSummary!!
                Text(
                    buildString {
                        // The counts come from the preview of the selected file, not from the
                        // current database counts shown on the screen.
                        append("La copia contiene ")
                        append("${currentSummary.profiles} perfiles, ")
                        append("${currentSummary.measurements} mediciones, ")
                        append("${currentSummary.medications} medicamentos, ")
                        append("${currentSummary.medicationUses} tomas extra y ")
                        append("${currentSummary.actionPlans} planes de acción.")
                        // The closing sentence warns that data will be replaced for RESTORE and
                        // merged for IMPORT.
                        if (pendingImportMode == PendingDataOperation.RESTORE) {
                            append("\n\nLos datos actuales se sustituirán.")
                        } else {
                            append("\n\nLos datos se combinarán con los actuales.")
                        }
                    }
                )
            }
        )
    }
}
