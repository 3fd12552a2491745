package com.lorvaria.arbol

/** Guarda a la persona nueva y sus vínculos sin bloquear el hilo de pantalla. */
suspend fun persistNewPerson(
    dao: FamilyDao,
    newPerson: Person,
    newRels: List<FamilyRelationship>
) {
    // The person is saved first, then its relations one by one.
    dao.savePerson(newPerson)
    // An empty list saves only the person.
    for (relationship in newRels) dao.saveRelation(relationship)
}
