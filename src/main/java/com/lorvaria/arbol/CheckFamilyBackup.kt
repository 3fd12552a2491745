/*
 * Takes the current password from its state holder and passes it, with the account, to
 * FamilyBackup.check.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal fun checkFamilyBackup(
    context: Context,
    uri: Uri,
    password: MutableState<String>,
    accountId: String
) = FamilyBackup.check(context, uri, password.value, accountId)
