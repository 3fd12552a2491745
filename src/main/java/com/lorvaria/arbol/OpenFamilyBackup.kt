/*
 * Verifies a chosen backup file off the main thread and reports the outcome through Compose state
 * holders. The working flag is raised before the check and cleared in finally, so it drops on both
 * success and failure.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openAndVerifyFamilyBackup(
    uri: Uri,
    working: MutableState<Boolean>,
    context: Context,
    accountId: String,
    password: MutableState<String>,
    selectedUri: MutableState<Uri?>,
    summary: MutableState<FamilyBackup.Summary?>,
    result: MutableState<String>
) {
    working.value = true
    try {
        // Runs on the IO dispatcher so reading the file doesn't block the caller's thread.
        val checked = withContext(Dispatchers.IO) { checkFamilyBackup(context, uri, password, accountId) }
        selectedUri.value = uri; summary.value = checked
        result.value = "Archivo verificado. ${checked.people} personas, ${checked.relations} relaciones y ${checked.photographs} fotos."
    } catch (e: Exception) {
        // Clearing the selection and summary keeps a file that failed its check from staying
        // selected.
        selectedUri.value = null; summary.value = null
        result.value = "No se pudo verificar: ${e.message}"
    } finally { working.value = false }
}
