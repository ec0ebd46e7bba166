/*
 * Builds a medical report for one profile over a chosen date range, shows a summary, and saves or
 * shares the report as a PDF. The profile's measurements are filtered and sorted, and their first
 * and last timestamps bound the range. That range comes from rangeForPeriod for preset periods or
 * from the clamped custom dates. It then filters the measurements and medication uses that
 * buildReportData hands to MedicalReportPdf.write. Saving goes through a create-document launcher
 * guarded by pdfPending. Sharing writes into the cache directory and sends a FileProvider uri
 * through a chooser.
 */
package com.ixrivik.appflometro

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Screen for one profile. The measurements and medications passed in may belong to several
 * profiles, and every use below filters them by profile.id first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(
    profile: UserProfile,
    measurements: List<PeakMeasurement>,
    medications: List<MedicationEntry>
) {
    val context = LocalContext.current
    // Survives recreation and starts on MONTHLY. Switching periods only recomputes currentRange;
    // nothing is reloaded from storage.
    var selectedPeriod by rememberSaveable { mutableStateOf(MedicalReportPeriod.MONTHLY) }
    var periodMenuExpanded by rememberSaveable { mutableStateOf(false) }

    // Sorting by timestamp makes firstOrNull and lastOrNull the earliest and latest readings. The
    // list is recomputed only when the input list or the profile id changes.
    val profileMeasurements = remember(measurements, profile.id) {
        measurements
            .filter { it.profileId == profile.id }
            .sortedBy { it.timestamp }
    }

    val firstMeasurementTimestamp = profileMeasurements.firstOrNull()?.timestamp
    val lastMeasurementTimestamp = profileMeasurements.lastOrNull()?.timestamp

    // Seeds the custom dates. Because customFrom and customTo are rememberSaveable, this value is
    // used only when they are first created or restored. Later changes to the measurements do not
    // move dates the user has already set.
    val initialMonthlyRange = remember(firstMeasurementTimestamp, lastMeasurementTimestamp) {
        rangeForPeriod(
            period = MedicalReportPeriod.MONTHLY,
            firstMeasurementTimestamp = firstMeasurementTimestamp,
            lastMeasurementTimestamp = lastMeasurementTimestamp
        )
    }
    var customFrom by rememberSaveable { mutableLongStateOf(initialMonthlyRange.from) }
    var customTo by rememberSaveable { mutableLongStateOf(initialMonthlyRange.to) }

    // The custom dates are widened to whole days, then clamped to the days that hold data. For
    // example, customFrom is 1 Mar and the first reading is 10 Mar 14:00, so from becomes 10 Mar
    // 00:00. With no measurements, the plain day bounds of the chosen dates are used.
    val currentRange = if (selectedPeriod == MedicalReportPeriod.CUSTOM) {
        val availableFrom = firstMeasurementTimestamp?.let { startOfDay(it) }
        val availableTo = lastMeasurementTimestamp?.let { endOfDay(it) }
        ReportRange(
            from = availableFrom?.let { max(startOfDay(customFrom), it) }
                ?: startOfDay(customFrom),
            to = availableTo?.let { min(endOfDay(customTo), it) }
                ?: endOfDay(customTo)
        )
    } else {
        rangeForPeriod(
            period = selectedPeriod,
            firstMeasurementTimestamp = firstMeasurementTimestamp,
            lastMeasurementTimestamp = lastMeasurementTimestamp
        )
    }
    // Can be false even for preset periods. For example, if the last reading was 5 May and the
    // current month is June, MONTHLY gives from 1 Jun 00:00 and to 5 May 23:59:59.999.
    val rangeValid = currentRange.from <= currentRange.to

    val filteredMeasurements = remember(profileMeasurements, currentRange.from, currentRange.to) {
        profileMeasurements
            .filter { it.timestamp in currentRange.from..currentRange.to }
    }

    // Read from storage once per profile id. Uses recorded while this screen stays composed appear
    // only after it leaves composition or the profile changes.
    val medicationUses = remember(profile.id) {
        MedicationUseStorage.loadUses(context).filter { it.profileId == profile.id }
    }

    // Same inclusive bounds as the measurements, so the summary counts and the PDF cover the same
    // days.
    val filteredUses = remember(medicationUses, currentRange.from, currentRange.to) {
        medicationUses.filter { it.timestamp in currentRange.from..currentRange.to }
    }

    // Loaded once per profile and passed unchanged into every report.
    val actionPlan = remember(profile.id) {
        ActionPlanStorage.loadPlan(context, profile.id)
    }

    // Reads the state current at call time, so a report built after a rotation uses the restored
    // period. Medications are filtered by profile only, not by the date range.
    fun buildReportData(): MedicalReportData {
        val currentMedications = medications.filter { it.profileId == profile.id }
        return MedicalReportData(
            profile = profile,
            measurements = filteredMeasurements,
            medications = currentMedications,
            medicationUses = filteredUses,
            plan = actionPlan,
            from = currentRange.from,
            to = currentRange.to
        )
    }

    // Set from the button click until the save dialog returns, and saved, so that a rotation while
    // the dialog is open still writes the report, built again from the saved period. It is cleared
    // after every result, including a cancel, where the uri is null.
    var pdfPending by rememberSaveable { mutableStateOf(false) }
    // Opens the system save dialog. The result arrives through onResult, possibly after the
    // activity has been recreated.
    val pdfLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/pdf"),
        onResult = { uri ->
            if (uri != null && pdfPending) {
                // Any failure here is reported as a long toast that includes the exception
                // message.
                try {
                    // use closes the stream even when writing fails. A null stream raises the
                    // exception below, which the catch turns into the error toast.
                    context.contentResolver.openOutputStream(uri)?.use { stream ->
                        MedicalReportPdf.write(stream, buildReportData())
                    } ?: throw IllegalStateException("No se pudo abrir el archivo.")
                    Toast.makeText(context, "Informe PDF guardado", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "No se pudo guardar el PDF: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            pdfPending = false
        }
    )

    // Formats in the default locale and time zone, the same zone the Calendar helpers use for day
    // bounds.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }
    val rangeText = if (rangeValid) {
        "${dateFormat.format(Date(currentRange.from))} - ${dateFormat.format(Date(currentRange.to))}"
    } else {
        "Rango no válido"
    }

    // Builds the name offered to the save dialog and used for the cache file.
    fun suggestedFileName(): String {
        // Each character outside ASCII letters, digits, underscore and hyphen becomes an
        // underscore. For example, "José Luis" becomes "Jos__Luis". Only an empty or
        // all-whitespace name reaches ifBlank and becomes "perfil".
        val safeName = profile.name
            .trim()
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .ifBlank { "perfil" }
        // Minute precision: two exports in the same minute get the same name, and the second one
        // overwrites the first in the cache directory.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
        return "Informe_Peakflometro_${safeName}_$stamp.pdf"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Informe médico",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Genera un resumen de seguimiento del FEM de ${profile.name}.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Text("Periodo del informe", fontWeight = FontWeight.SemiBold)
        // Tapping the anchor toggles the menu; tapping outside it closes it through
        // onDismissRequest.
        ExposedDropdownMenuBox(
            expanded = periodMenuExpanded,
            onExpandedChange = { periodMenuExpanded = !periodMenuExpanded }
        ) {
            // Read-only, so the field only shows the label; menuAnchor places the menu under it.
            OutlinedTextField(
                value = selectedPeriod.label,
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                label = { Text("Periodo") },
                trailingIcon = { ReportPeriodTrailingIcon(expanded = periodMenuExpanded) }
            )
            ExposedDropdownMenu(
                expanded = periodMenuExpanded,
                onDismissRequest = { periodMenuExpanded = false }
            ) {
                ReportPeriodMenuItems(
                    selectedPeriod = selectedPeriod,
                    onPeriodSelected = { selectedPeriod = it },
                    onDismiss = { periodMenuExpanded = false }
                )
            }
        }

        // The date buttons appear only for CUSTOM. Saved custom dates are kept while another
        // period is selected.
        if (selectedPeriod == MedicalReportPeriod.CUSTOM) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("Rango personalizado", fontWeight = FontWeight.Bold)

                    // The picker returns local midnight of the chosen day. For customTo, the range
                    // code above extends it to the end of that day.
                    OutlinedButton(
                        onClick = { showDatePicker(context, customFrom) { customFrom = it } },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Desde: ${dateFormat.format(Date(customFrom))}")
                    }

                    OutlinedButton(
                        onClick = { showDatePicker(context, customTo) { customTo = it } },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Hasta: ${dateFormat.format(Date(customTo))}")
                    }

                    // The message appears only here. For preset periods an invalid range shows as
                    // "Rango no válido" in the summary and disables both buttons.
                    if (!rangeValid) {
                        Text(
                            text = "La fecha «Desde» no puede ser posterior a «Hasta».",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }

        // The counts come from the same filtered lists that go into the PDF.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Text("Resumen del informe", fontWeight = FontWeight.Bold)
                Text("Periodo: $rangeText")
                Text("Mediciones: ${filteredMeasurements.size}")
                Text("Tomas extra/rescate: ${filteredUses.size}")
                Text("Página 1: resumen general, media, máximo y mínimo con fecha, zonas y gráfica general.")
                Text("Páginas siguientes: resumen mensual en A4 horizontal, con tabla diaria y gráfica mensual en la misma página.")
                Text("Final: tratamiento configurado y plan de acción.")
            }
        }

        // The flag must be set before launch so the result callback writes the file. Both buttons
        // need a valid range and at least one measurement.
        Button(
            onClick = {
                pdfPending = true
                pdfLauncher.launch(suggestedFileName())
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = rangeValid && filteredMeasurements.isNotEmpty()
        ) {
            Text("Generar y guardar PDF")
        }

        // Writes synchronously on the UI thread into a medical_reports subfolder of the cache,
        // then shares it.
        Button(
            onClick = {
                try {
                    // mkdirs leaves an existing folder in place, so repeated shares reuse it.
                    val directory = File(context.cacheDir, "medical_reports").apply { mkdirs() }
                    val file = File(directory, suggestedFileName())
                    file.outputStream().use { stream ->
                        MedicalReportPdf.write(stream, buildReportData())
                    }
                    // FileProvider throws if no provider with this authority covers the file's
                    // folder; the catch below turns that into a toast.
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file
                    )
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/pdf"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, "Informe de seguimiento FEM - ${profile.name}")
                        // Lets the receiving app read the content uri without storage permission.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, "Compartir informe PDF"))
                } catch (e: Exception) {
                    Toast.makeText(context, "No se pudo compartir el PDF: ${e.message}", Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = rangeValid && filteredMeasurements.isNotEmpty()
        ) {
            Text("Compartir PDF")
        }

        // Explains why both buttons are disabled when the range holds no readings.
        if (filteredMeasurements.isEmpty()) {
            Text(
                text = "No hay mediciones en el periodo seleccionado.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Text(
            text = "El informe es un documento de seguimiento y no sustituye la valoración de un profesional sanitario.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Up arrow while the menu is open and down arrow while it is closed. No content description is
 * given.
 */
@Composable
private fun ReportPeriodTrailingIcon(expanded: Boolean) {
    Icon(
        imageVector = if (expanded) {
            Icons.Default.KeyboardArrowUp
        } else {
            Icons.Default.KeyboardArrowDown
        },
        contentDescription = null
    )
}

@Composable
private fun ReportPeriodMenuItems(
    selectedPeriod: MedicalReportPeriod,
    onPeriodSelected: (MedicalReportPeriod) -> Unit,
    onDismiss: () -> Unit
) {
    // One entry for each enum value, in declaration order. The radio button has no click handler,
    // so a tap on the row selects the period and then closes the menu.
    MedicalReportPeriod.values().forEach { period ->
        DropdownMenuItem(
            text = { Text(period.label) },
            leadingIcon = {
                RadioButton(
                    selected = selectedPeriod == period,
                    onClick = null
                )
            },
            onClick = {
                onPeriodSelected(period)
                onDismiss()
            }
        )
    }
}

/**
 * Calendar months are zero-based both when reading the initial date and when building the result,
 * so the month matches. The callback receives local midnight of the chosen day.
 */
private fun showDatePicker(
    context: Context,
    initialMillis: Long,
    onDateSelected: (Long) -> Unit
) {
    val calendar = Calendar.getInstance().apply { timeInMillis = initialMillis }
    DatePickerDialog(
        context,
        { _, year, month, day ->
            onDateSelected(
                Calendar.getInstance().apply {
                    set(year, month, day, 0, 0, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
            )
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    ).show()
}

/**
 * Worked example on 15 Jun with QUARTERLY: from starts at 1 Apr 00:00. If the first reading is 20
 * Apr, from moves to 20 Apr 00:00. to is the earlier of the last reading's day end and the end of
 * today.
 */
private fun rangeForPeriod(
    period: MedicalReportPeriod,
    firstMeasurementTimestamp: Long?,
    lastMeasurementTimestamp: Long?
): ReportRange {
    val now = Calendar.getInstance()

    val availableFrom = firstMeasurementTimestamp?.let { startOfDay(it) }
    val availableTo = lastMeasurementTimestamp?.let { endOfDay(it) }

    // Tope temporal: final del día actual, limitado a la última medición.
    val endOfToday = (now.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }.timeInMillis

    // With no measurements, the range ends at the end of today.
    val dataAwareToLimit = availableTo?.let { min(it, endOfToday) }
        ?: endOfToday

    // ALL starts at the first reading's day. With no data it starts at the start of today, which
    // gives a one-day range.
    if (period == MedicalReportPeriod.ALL) {
        return ReportRange(
            from = availableFrom ?: startOfDay(dataAwareToLimit),
            to = dataAwareToLimit
        )
    }

    val startOfCurrentMonth = (now.clone() as Calendar).apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    // Counts back from the current month, which is itself included. ANNUAL uses 11 to cover 12
    // calendar months.
    val monthsBack = when (period) {
        MedicalReportPeriod.MONTHLY -> 0
        MedicalReportPeriod.QUARTERLY -> 2
        MedicalReportPeriod.SEMIANNUAL -> 5
        MedicalReportPeriod.ANNUAL -> 11
        // The screen never calls this with CUSTOM, but the when must cover every value; ALL has
        // already returned above.
        MedicalReportPeriod.ALL, MedicalReportPeriod.CUSTOM -> 0
    }

    // Calendar.add crosses year boundaries. For example, January minus 2 months gives 1 November
    // of the previous year.
    startOfCurrentMonth.add(Calendar.MONTH, -monthsBack)
    val periodFrom = startOfCurrentMonth.timeInMillis
    val dataAwareFrom = availableFrom?.let {
        // Si la primera medición es posterior al inicio del periodo, empezar desde ella.
        max(periodFrom, it)
    } ?: periodFrom

    return ReportRange(from = dataAwareFrom, to = dataAwareToLimit)
}

/**
 * Midnight of the same calendar day in the default time zone.
 */
private fun startOfDay(millis: Long): Long {
    return Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/**
 * The last millisecond of the day, so a reading at 23:59:59.500 still passes the inclusive range
 * checks.
 */
private fun endOfDay(millis: Long): Long {
    return Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }.timeInMillis
}
