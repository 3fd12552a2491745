/*
 * Restores a backup into the database on the IO dispatcher and reports the result as text. The
 * working flag covers the whole call and is reset in finally.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreAndReport(
    working: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    database: FamilyDatabase,
    accountId: String,
    password: MutableState<String>,
    result: MutableState<String>,
    selectedUri: MutableState<Uri?>,
    summary: MutableState<FamilyBackup.Summary?>
) {
    working.value = true
    try {
        val loaded = withContext(Dispatchers.IO) { restoreFamilyBackup(context, uri, database, accountId, password) }
        result.value = "Restauración terminada: ${loaded.people} familiares."
        // The selection and summary are cleared only after a successful restore; on failure they
        // stay set, so the same file remains selected.
        selectedUri.value = null; summary.value = null
    } catch (e: Exception) { result.value = "Error al restaurar: ${e.message}" } finally { working.value = false }
}
