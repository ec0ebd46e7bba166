/*
 * Shows the installed version and, when the user asks, fetches a JSON version document from the
 * address in the update_url string resource and compares its version code with the installed one.
 * The click handler runs the fetch in a coroutine on the IO dispatcher and writes the result into
 * three remembered state values. The when block below reads those same values on each
 * recomposition and picks one outcome: checking, error, a newer-version card with a download
 * button, or up to date. fetchRemoteVersion turns every failure into an exception, and the click
 * handler catches it to fill errorMessage.
 */
package com.ixrivik.appflometro

import android.content.Intent
import android.net.Uri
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun UpdatesScreen() {
    val context = LocalContext.current
    // This scope belongs to the composition, so leaving the screen cancels a check that is still
    // running; the finally block still runs on cancellation.
    val scope = rememberCoroutineScope()
    // At most one of remoteVersion and errorMessage is set, and neither while checking.
    var checking by remember { mutableStateOf(false) }
    // Null means either no check has finished yet or the last one failed.
    var remoteVersion by remember { mutableStateOf<RemoteAppVersion?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Actualizaciones",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Versión instalada: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Button(
            onClick = {
                val url = context.getString(R.string.update_url)
                scope.launch {
                    // Clearing both results before the fetch keeps an earlier answer or error from
                    // showing beside the new check.
                    checking = true
                    remoteVersion = null
                    errorMessage = null
                    try {
                        // The network call runs off the main thread; withContext returns to the
                        // caller's context, so the state writes happen where the UI reads them.
                        remoteVersion = withContext(Dispatchers.IO) { fetchRemoteVersion(url) }
                    } catch (e: Exception) {
                        // Some exceptions carry no message, so the class name is shown instead,
                        // which keeps the error text non-empty.
                        errorMessage = e.message ?: e.javaClass.simpleName
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button is
                        // enabled again after every attempt.
                        checking = false
                    }
                }
            },
            enabled = !checking,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Buscar actualizaciones")
        }

        // A delegated var can't be smart-cast, so this local copy lets the branches below use
        // remote's fields after the null check.
        val remote = remoteVersion
        // Branch order matters: checking wins over everything, and an error wins over a result.
        // With installed code 4, a remote code of 5 shows the card, while 4 or 3 shows the
        // up-to-date text. Before the first check nothing is shown.
        when {
            checking -> Text("Comprobando…")

            errorMessage != null -> Text(
                text = "No se pudo comprobar: $errorMessage",
                color = MaterialTheme.colorScheme.error
            )

            // Only versionCode decides; versionName is only displayed.
            remote != null && remote.versionCode > BuildConfig.VERSION_CODE -> Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "Nueva versión disponible: ${remote.versionName}",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // optString gives an empty string for a missing "notes" key, so a document
                    // without notes shows no notes line.
                    if (remote.notes.isNotBlank()) {
                        Text(remote.notes)
                    }
                    // The download itself is left to whatever app handles the address.
                    OutlinedButton(
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(remote.apkUrl)))
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Descargar")
                    }
                }
            }

            remote != null -> Text("La aplicación está actualizada.")
        }
    }
}

/**
 * Reads the version document at url. A status other than 200, a network failure or a document
 * without versionCode, versionName or apkUrl throws; notes may be missing.
 */
private fun fetchRemoteVersion(url: String): RemoteAppVersion {
    // The cast assumes an http or https address; any other scheme throws here, and the click
    // handler shows that as an error.
    val connection = URL(url).openConnection() as HttpURLConnection
    // Five-second limits on connecting and reading; when one runs out, the resulting timeout
    // exception reaches the error branch.
    connection.connectTimeout = 5000
    connection.readTimeout = 5000
    try {
        // Reading responseCode sends the request. Any status other than 200 (for example 404)
        // becomes the error text "HTTP 404".
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP ${connection.responseCode}")
        }
        // Reads the whole body as one string; a body that isn't a JSON object makes the JSONObject
        // constructor throw.
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        return RemoteAppVersion(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            notes = json.optString("notes")
        )
    } finally {
        // Closes the connection on both the return path and the exception path.
        connection.disconnect()
    }
}
