/*
 * Writes a backup, then reads it back with the same password and account and compares the two
 * summaries.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun saveAndVerifyFamilyBackup(
    context: Context,
    uri: Uri,
    database: FamilyDatabase,
    accountId: String,
    password: MutableState<String>
): FamilyBackup.Summary {
    val created = FamilyBackup.create(context, uri, database, accountId, password.value)
    // Re-read the written file and make sure it matches what was saved
    val checked = FamilyBackup.check(context, uri, password.value, accountId)
    // Throws IllegalStateException when the re-read summary differs from the one create returned,
    // as judged by Summary's equals.
    check(checked == created) { "No se pudo verificar el respaldo recién guardado" }
    return checked
}
