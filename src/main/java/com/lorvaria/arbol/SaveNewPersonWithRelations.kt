/*
 * Saves a new person and their relationships in one Room transaction, so any failure rolls back
 * all.
 */
package com.lorvaria.arbol

import androidx.room.withTransaction

suspend fun saveNewPersonWithRelations(
    database: FamilyDatabase,
    dao: FamilyDao,
    newPerson: Person,
    newRels: List<FamilyRelationship>
) = database.withTransaction {
    dao.savePerson(newPerson)
    newRels.forEach { dao.saveRelation(it) }
}
