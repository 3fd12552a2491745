package com.lorvaria.arbol

/** Guarda una relación nueva sin bloquear el hilo de pantalla. */
suspend fun persistRelation(dao: FamilyDao, relationship: FamilyRelationship) {
    // Passes the relationship to the DAO unchanged, with no checks.
    dao.saveRelation(relationship)
}
