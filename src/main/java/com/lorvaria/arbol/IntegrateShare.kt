/*
 * Imports a received share with the user's person and field choices and reports the outcome
 * through Compose state. transferBusy is set for the whole attempt and cleared in finally, so it
 * drops back to false on success or error. The import runs on the IO dispatcher, and the inbox
 * file is deleted only after the import returns.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun integrateShare(
    file: File?,
    transferBusy: MutableState<Boolean>,
    context: Context,
    db: FamilyDatabase,
    account: String,
    uri: Uri,
    selections: Map<String, String>,
    fieldSelections: Map<String, Set<String>>,
    inboxRevision: MutableIntState,
    transferMessage: MutableState<String>
) {
    transferBusy.value = true
    try {
        val summary = withContext(Dispatchers.IO) {
            SecureDonations.import(
                context, db, account, uri, true,
                selections,
                fieldSelections
            )
        }
        // A null file means there is nothing to remove and no inbox revision bump.
        if (file != null) {
            file.delete()
            inboxRevision.intValue++
        }
        transferMessage.value =
            "Rama incorporada: ${summary.newPeople} personas nuevas. " +
                "Revisa el árbol completo para ver las conexiones."
    } catch (e: Exception) {
        transferMessage.value = "Error al integrar: ${e.message}"
    } finally {
        transferBusy.value = false
    }
}
