/*
 * Calls SecureDonations.import with flag true and no selection maps, returning the summary.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

private suspend fun importSummary(
    context: Context,
    db: FamilyDatabase,
    account: String,
    uri: Uri
): SecureDonations.ImportSummary =
    SecureDonations.import(context, db, account, uri, true)
