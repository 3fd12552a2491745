/*
 * Forwards a donation import's per-key choices and per-key field sets to SecureDonations.import
 * and returns its summary unchanged; being private, it is callable only from this file.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

private suspend fun importDonationSelections(
    context: Context,
    db: FamilyDatabase,
    account: String,
    uri: Uri,
    selections: Map<String, String>,
    fieldSelections: Map<String, Set<String>>
): SecureDonations.ImportSummary = SecureDonations.import(
    context,
    db,
    account,
    uri,
    selections = selections,
    fieldSelections = fieldSelections
)
