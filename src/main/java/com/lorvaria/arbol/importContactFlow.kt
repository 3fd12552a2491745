/*
 * Imports a contact identity from a URI on the IO dispatcher and stores it as the pending contact.
 * The loading flag covers the whole call, and any error other than cancellation becomes a message.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importContactFlow(
    loading: MutableState<Boolean>,
    context: Context,
    importedUri: Uri,
    pendingContact: MutableState<SecureDonations.Contact?>,
    fingerprintConfirmed: MutableState<Boolean>,
    message: MutableState<String>
) {
    loading.value = true
    try {
        pendingContact.value = withContext(Dispatchers.IO) { importContactIdentity(context, importedUri) }
        // This is reset only after a successful import, so a new contact always starts
        // unconfirmed.
        fingerprintConfirmed.value = false
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an identification error.
        throw error
    } catch (error: Exception) {
        message.value = "Identificación: ${error.message}"
    } finally {
        loading.value = false
    }
}
