/*
 * Takes the current password from its state holder and passes it, with the database and account,
 * to FamilyBackup.restore.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun restoreFamilyBackup(
    context: Context,
    uri: Uri,
    database: FamilyDatabase,
    accountId: String,
    password: MutableState<String>
) = FamilyBackup.restore(context, uri, database, accountId, password.value)
