/*
 * Builds a donation summary from a non-null URI through SecureDonations.import.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

suspend fun receiveDonationSummary(context: Context, database: FamilyDatabase, accountId: String, uri: Uri) =
    SecureDonations.import(context, database, accountId, uri, true)
