/*
 * Builds two Compose dialogs around AppUpdates: one announces a found release and opens its
 * download, the other edits the version.json address, runs a check and shows the outcome. Each
 * dialog keeps its state in remembered values, so that state lives only while the dialog stays
 * composed. The settings dialog saves the typed address before every check, so a check always runs
 * against what is in the field. Errors from saving the address or opening a download are caught
 * and shown as text inside the dialog instead of being thrown.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Shows one release and only closes itself after the download opens; if opening fails, the dialog
 * stays up and shows the failure text.
 */
@Composable
fun NewVersionDialog(release: AppUpdates.Release, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Stays null until a download attempt fails.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                runCatching { AppUpdates.openDownload(context, release) }
                    .onSuccess { onDismiss() }
                    .onFailure { error = "No se pudo abrir el navegador: ${it.message}" }
            }) { Text("Descargar") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Más tarde") }
        },
        title = { Text("Nueva versión disponible") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text("Mi Árbol Genealógico ${release.versionName}", fontWeight = FontWeight.SemiBold)
                // The notes line appears only when the release has non-blank notes.
                if (release.notes.isNotBlank()) Text(release.notes)
                Text(
                    "La descarga se abrirá en el navegador. Android pedirá tu autorización para instalarla; tus árboles se conservarán si el APK tiene el mismo identificador y firma.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only a non-blank error message gets shown, in the theme's error colour.
                error?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/**
 * Holds the address, a busy flag, the last check result and a status message, all lost when the
 * dialog leaves composition.
 */
@Composable
fun UpdateSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from the stored address; later changes to the stored value do not refresh the
    // field while it is open.
    var customUrl by remember { mutableStateOf(AppUpdates.configuredUrl(context)) }
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<AppUpdates.CheckResult?>(null) }
    var message by remember { mutableStateOf("") }
    // Kept across recompositions, while the version name on the next line is read again on each
    // one.
    val installedCode = remember { AppUpdates.installedVersionCode(context) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Actualizaciones") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Versión instalada: ${context.packageManager.getPackageInfo(context.packageName, 0).versionName} (código $installedCode)")
                Text("Comprueba si hay una nueva versión en tu QNAP.", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = customUrl,
                    onValueChange = { customUrl = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Dirección de version.json") },
                    placeholder = { Text("https://nas.example/arbol/version.json") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
                Text("El enlace debe abrir el archivo JSON directamente, no la pantalla de File Station. Se guarda en este teléfono.", style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = {
                    try {
                        // A rejected address surfaces through IllegalArgumentException, whose
                        // message goes to the status line; clearing result hides a check outcome
                        // that belonged to the previous address.
                        AppUpdates.setCustomUrl(context, customUrl)
                        message = "Dirección guardada"
                        result = null
                    } catch (e: IllegalArgumentException) { message = e.message.orEmpty() }
                }) { Text("Guardar dirección") }
                Button(
                    enabled = !checking,
                    onClick = {
                        try {
                            // Saving first means a rejected address throws before checking is set,
                            // so the button stays enabled and no coroutine starts.
                            AppUpdates.setCustomUrl(context, customUrl)
                            checking = true
                            message = ""
                            // The coroutine belongs to this composition and is cancelled if the
                            // dialog closes; only the application context is handed to the check.
                            scope.launch {
                                result = AppUpdates.check(context.applicationContext)
                                // The button stays disabled from the click until check returns
                                // here.
                                checking = false
                            }
                        } catch (e: IllegalArgumentException) {
                            message = e.message.orEmpty()
                        }
                    },
                ) {
                    // The spinner takes the label's place for as long as checking is true.
                    if (checking) CircularProgressIndicator(modifier = Modifier.size(17.dp), strokeWidth = 2.dp)
                    else Text("Buscar actualizaciones")
                }
                // Binding r as a local val lets the branches read r.message and r.release after
                // the smart cast, which the delegated result property would not allow.
                when (val r = result) {
                    is AppUpdates.CheckResult.NotConfigured -> Text("Configura la dirección HTTPS para activar los avisos.")
                    is AppUpdates.CheckResult.UpToDate -> Text("Tienes la versión más reciente publicada.")
                    is AppUpdates.CheckResult.Error -> Text(r.message, color = MaterialTheme.colorScheme.error)
                    is AppUpdates.CheckResult.Available -> {
                        Text("Nueva versión: ${r.release.versionName}", fontWeight = FontWeight.SemiBold)
                        if (r.release.notes.isNotBlank()) Text(r.release.notes)
                        // Unlike the other dialog, a successful open leaves this dialog showing;
                        // only a failure writes the status message.
                        Button(onClick = {
                            runCatching { AppUpdates.openDownload(context, r.release) }
                                .onFailure { message = it.message ?: "No se pudo abrir la descarga" }
                        }) { Text("Descargar") }
                    }
                    // Null before any check or right after saving an address, so nothing is shown.
                    null -> Unit
                }
                if (message.isNotEmpty()) {
                    // The colour is picked by comparing the text itself: exactly "Dirección
                    // guardada" shows in the primary colour, and any other message, such as an
                    // exception's text, in the error colour.
                    Text(message, color = if (message == "Dirección guardada") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
