/*
 * Saves, restores and schedules encrypted backups of the open account from one scrolling form. The
 * two password fields feed every path: saving goes through a file-creation picker and then
 * saveAndVerifyFamilyBackup on the IO dispatcher; opening a file goes through
 * openAndVerifyFamilyBackup, which receives the selectedUri and summary holders, and the restore
 * button appears only once both have values. The weekly part reads its on/off flag and status line
 * from WeeklyBackupSchedule's preferences and follows later changes through a listener. The
 * working flag is true while a save runs and disables the save, open and restore buttons.
 */
package com.lorvaria.arbol

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Respaldo tab: an encrypted backup saved to a file the user picks, a verified restore from
 * such a file, and the weekly backup into a chosen folder.
 */
@Composable
internal fun BackupSection(state: WorkspaceState) {
    val context = LocalContext.current
    val accountId = state.account.id
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, like working, result, selectedUri and summary, so the helper
    // calls below receive the holder itself rather than a copy of its current value.
    val password = remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf("") }
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    val summary = remember { mutableStateOf<FamilyBackup.Summary?>(null) }
    // Read once when the section is first composed; after that both values change only through the
    // preference listener.
    var weeklyOn by remember { mutableStateOf(WeeklyBackupSchedule.enabled(context, accountId)) }
    var status by remember { mutableStateOf(WeeklyBackupSchedule.status(context, accountId)) }
    // The weekly worker writes the status in the background; the line follows the preferences.
    val listener = remember { SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        weeklyOn = WeeklyBackupSchedule.enabled(context, accountId); status = WeeklyBackupSchedule.status(context, accountId)
    } }
    // remember keeps a strong reference to the listener for as long as it is registered, which is
    // needed because SharedPreferences holds its listeners only weakly.
    DisposableEffect(listener) {
        val prefs = WeeklyBackupSchedule.prefs(context)
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // A new backup (saved now or weekly) needs the password twice.
    fun newPasswordProblem(): String? = when {
        password.value.length < 6 -> "La contraseña debe tener al menos 6 caracteres"
        confirmation != password.value -> "Las contraseñas no coinciden"
        else -> null
    }
    // A cancelled picker gives a null uri and nothing runs; finally clears working even when the
    // save or its verification throws, so the buttons come back.
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) scope.launch {
            working.value = true
            try {
                val saved = withContext(Dispatchers.IO) { saveAndVerifyFamilyBackup(context, uri, state.database, accountId, password) }
                // The counts come from the value saveAndVerifyFamilyBackup returns once writing
                // and verification have finished.
                result.value = "Respaldo guardado y verificado. ${saved.people} personas, ${saved.relations} relaciones y ${saved.photographs} fotos."
            } catch (e: Exception) {
                result.value = "No se pudo guardar el respaldo: ${e.message}"
            } finally { working.value = false }
        }
    }
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { openAndVerifyFamilyBackup(uri, working, context, accountId, password, selectedUri, summary, result) }
    }
    // Runs on the calling thread with no coroutine; on success the previous message is cleared,
    // and the switch and status are then updated by the preference listener.
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) runCatching { WeeklyBackupSchedule.activate(context, accountId, tree, password.value) }
            .onSuccess { result.value = "" }
            .onFailure { result.value = "No se pudo activar el respaldo semanal: ${it.message}" }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = ScreenLambdas.passwordLabel, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        OutlinedTextField(confirmation, { confirmation = it }, Modifier.fillMaxWidth(), label = ScreenLambdas.confirmPasswordLabel, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        // Any password problem is shown instead of opening the picker; the suggested name joins
        // the first 8 characters of the account id and today's ISO date, as Arbol_<8
        // chars>_<yyyy-MM-dd>.agfb.
        Button(onClick = {
            newPasswordProblem()?.let { result.value = it } ?: create.launch("Arbol_${accountId.take(8)}_${LocalDate.now()}.agfb")
        }, Modifier.fillMaxWidth(), enabled = !working.value, content = ScreenLambdas.saveBackupText)
        // Accepts any file type, since backups are written as application/octet-stream.
        OutlinedButton(onClick = { open.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth(), enabled = !working.value, content = ScreenLambdas.openBackupText)
        // Read into a local once, so the click below restores the same file whose summary is on
        // screen.
        val chosen = selectedUri.value
        if (chosen != null && summary.value != null) {
            Text("La restauración reemplaza todas las personas, relaciones y fotos de esta cuenta por las del respaldo.", style = MaterialTheme.typography.bodySmall)
            Button(onClick = {
                scope.launch { restoreAndReport(working, context, chosen, state.database, accountId, password, result, selectedUri, summary) }
            }, Modifier.fillMaxWidth(), enabled = !working.value, content = ScreenLambdas.confirmRestoreText)
        }
        if (result.value.isNotBlank()) Text(result.value, style = MaterialTheme.typography.bodyMedium)
        HorizontalDivider()
        Text(status, style = MaterialTheme.typography.bodyMedium)
        if (weeklyOn) {
            // Only the schedule is changed here; the button swaps back when the listener rereads
            // the preferences.
            OutlinedButton(onClick = { WeeklyBackupSchedule.disable(context, accountId) }, Modifier.fillMaxWidth(), content = ScreenLambdas.disableWeeklyText)
        } else {
            // Enabling applies the same password rules as a manual save before the folder picker
            // opens; the null argument gives the picker no starting folder.
            OutlinedButton(onClick = { newPasswordProblem()?.let { result.value = it } ?: folder.launch(null) }, Modifier.fillMaxWidth(), content = ScreenLambdas.enableWeeklyText)
        }
    }
}
