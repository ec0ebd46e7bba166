/*
 * Shows the active profile's home page: a greeting and a card with the latest reading's value,
 * zone, percentage and time. Below the card come the total count and buttons to add a reading or
 * change profile. It holds no state. Every value comes from parameters, and each action goes back
 * through one of the two callbacks.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The caller picks latestMeasurement and totalMeasurements from the active profile's list;
 * measurements is that same list and is not read here.
 */
@Composable
fun HomeScreen(
    activeProfile: UserProfile,
    measurements: List<PeakMeasurement>,
    latestMeasurement: PeakMeasurement?,
    totalMeasurements: Int,
    hasMultipleProfiles: Boolean,
    onRequestProfileIdentification: () -> Unit,
    onOpenNewMeasurement: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Hola, ${activeProfile.name}",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Última medición",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )

                // A null latest measurement shows the placeholder text instead of the reading
                // details.
                if (latestMeasurement == null) {
                    Text(
                        text = "Todavía no hay mediciones registradas.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    // The same zone colours as the history cards.
                    val zoneColor = when (latestMeasurement.zone) {
                        MeasurementZone.GREEN -> Color(0xFF2E7D32)
                        MeasurementZone.YELLOW -> Color(0xFFF9A825)
                        MeasurementZone.RED -> Color(0xFFC62828)
                        // The when is exhaustive with no else branch, so a new MeasurementZone
                        // fails to compile here until it gets a colour.
                        MeasurementZone.NOT_AVAILABLE -> Color(0xFF616161)
                    }

                    Text(
                        text = "${latestMeasurement.bestValue} L/min",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = latestMeasurement.zone.displayName,
                        color = zoneColor,
                        fontWeight = FontWeight.Bold
                    )
                    // The percentage line is left out when the value is null.
                    latestMeasurement.percentage?.let { percentage ->
                        Text(text = "$percentage %")
                    }
                    // The timestamp is taken as epoch milliseconds and formatted in the device's
                    // default locale and time zone. The formatter is created on each
                    // recomposition.
                    Text(
                        text = SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale.getDefault())
                            .format(Date(latestMeasurement.timestamp)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // Shows the count exactly as passed in. It is not derived from measurements here.
        Text(text = "Mediciones registradas: $totalMeasurements")

        Button(
            onClick = onOpenNewMeasurement,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Nueva medición")
        }

        // Profile switching is offered only when the caller reports more than one profile.
        if (hasMultipleProfiles) {
            OutlinedButton(
                onClick = onRequestProfileIdentification,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Cambiar de perfil")
            }
        }
    }
}
