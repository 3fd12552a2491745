/*
 * Creates outgoing donation content through SecureDonations.create. It passes on the optional
 * contact, the selected people and relationships, and the full-export and contact-sharing flags as
 * given.
 */
package com.lorvaria.arbol

import android.content.Context

suspend fun sendPreparedContent(
    context: Context,
    database: FamilyDatabase,
    accountId: String,
    pendingContact: SecureDonations.Contact?,
    exportSelected: List<Person>,
    exportRelations: List<FamilyRelationship>,
    exportFull: Boolean,
    shareContact: Boolean
) = SecureDonations.create(context, database, accountId, pendingContact, exportSelected, exportRelations, exportFull, shareContact)
