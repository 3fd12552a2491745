/*
 * Merges a suggested duplicate record into its primary record on the IO dispatcher, using the
 * given choices. transferBusy is raised for the whole call. The outcome goes to transferMessage:
 * the merged name and the number of reconnected relations, or the exception's message.
 */
package com.lorvaria.arbol

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareTransfer(
    transferBusy: MutableState<Boolean>,
    db: FamilyDatabase,
    account: String,
    choice: IdentityMatcher.PairSuggestion,
    choices: Set<String>,
    transferMessage: MutableState<String>
) {
    transferBusy.value = true
    try {
        val result = withContext(Dispatchers.IO) { IdentityReconciler.merge(db, account, choice.primaryId, choice.duplicateId, choices) }
        transferMessage.value =
            "Fichas unidas: ${result.primaryName}. Se reconectaron ${result.updatedRelations} parentescos. Revisa el árbol completo."
    } catch (e: Exception) {
        transferMessage.value = "No se pudieron unir: ${e.message}"
    } finally {
        // Because this runs in finally, the busy flag is cleared after both a successful merge and
        // a failed one.
        transferBusy.value = false
    }
}
