/*
 * Imports a donation summary from a URI, which must be non-null because `!!` throws otherwise.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

suspend fun openLocalDonationSummary(context: Context, database: FamilyDatabase, accountId: String, uri: Uri?) =
    SecureDonations.import(context, database, accountId, uri!!, true)
