/*
 * Verifies an incoming donation URI on the IO dispatcher. On success it stages the resulting
 * summary and URI and clears any earlier local file, matches and field choices. The loading flag
 * covers the call, and failures become a message.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun receiveDonationFlow(
    importedUri: Uri,
    loading: MutableState<Boolean>,
    context: Context,
    database: FamilyDatabase,
    accountId: String,
    pendingLocalFile: MutableState<File?>,
    incomingMatches: MutableState<Map<String, String>>,
    incomingFieldChoices: MutableState<Map<String, Set<String>>>,
    pendingSummary: MutableState<SecureDonations.ImportSummary?>,
    pendingUri: MutableState<Uri?>,
    message: MutableState<String>
) {
    loading.value = true
    try {
        val summary = withContext(Dispatchers.IO) {
            receiveDonationSummary(context, database, accountId, importedUri)
        }
        // Nothing is replaced until the summary arrives, so a failed import leaves the earlier
        // pending state unchanged.
        pendingLocalFile.value = null
        incomingMatches.value = emptyMap()
        incomingFieldChoices.value = emptyMap()
        pendingSummary.value = summary
        pendingUri.value = importedUri
    } catch (error: Exception) {
        message.value = "No se pudo verificar la rama: ${error.message}"
    } finally {
        loading.value = false
    }
}
