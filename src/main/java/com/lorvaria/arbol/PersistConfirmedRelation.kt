package com.lorvaria.arbol

/** Guarda la relación con su marca de confirmación cambiada. */
suspend fun persistConfirmedRelation(dao: FamilyDao, rel: FamilyRelationship, confirmed: Boolean) {
    // Saves a copy, so the caller's rel keeps its old flag.
    dao.saveRelation(rel.copy(confirmed = confirmed))
}
