package com.lorvaria.arbol

import android.content.Context

/**
 * Passes every argument unchanged, in the same order, to SecureDonations.create.
 */
suspend fun sendPreparedContent(
    context: Context,
    database: FamilyDatabase,
    activeAccountUid: String,
    pendingContact: SecureDonations.Contact?,
    exportSelected: List<Person>,
    exportRelations: List<FamilyRelationship>,
    exportFull: Boolean,
    shareContact: Boolean
) = SecureDonations.create(context, database, activeAccountUid, pendingContact, exportSelected, exportRelations, exportFull, shareContact)
