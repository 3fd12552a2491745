/*
 * Runs syncConnectionRelationships inside one Room transaction, so its removals and saves commit
 * together or, if any call throws, are all rolled back.
 */
package com.lorvaria.arbol

import androidx.compose.runtime.State
import androidx.room.withTransaction

suspend fun syncConnectionRelationshipsInTransaction(
    database: FamilyDatabase,
    selectedParents: Map<String, String?>,
    partners: Map<String, PartnerEdit>,
    links: State<List<FamilyRelationship>>,
    connectionPerson: Person,
    account: LocalAccount,
    dao: FamilyDao
) = database.withTransaction {
    syncConnectionRelationships(selectedParents, partners, links, connectionPerson, account, dao)
}
