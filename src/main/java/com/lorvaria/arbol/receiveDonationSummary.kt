package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

/**
 * Same call as openLocalDonationSummary, but uri is non-null by type.
 */
suspend fun receiveDonationSummary(context: Context, database: FamilyDatabase, activeAccountUid: String, uri: Uri) =
    SecureDonations.import(context, database, activeAccountUid, uri, true)
