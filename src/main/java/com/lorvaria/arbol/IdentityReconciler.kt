/*
 * Merges a received person record into the account's own matching record within one database
 * transaction. Every check runs before the first write, so a failed require aborts with nothing
 * changed. After the checks, relations are repointed, identity links redirected, fields combined,
 * and the duplicate deleted.
 */
package com.lorvaria.arbol

import androidx.room.withTransaction
import kotlinx.coroutines.flow.first

object IdentityReconciler {
    data class Result(val updatedRelations: Int, val primaryName: String)

    /**
     * Une una ficha recibida con una ficha ya existente creada por el usuario.
     * Los parentescos de la ficha recibida pasan a la ficha principal y la
     * ficha recibida se borra definitivamente.
     */
    suspend fun merge(
        db: FamilyDatabase,
        account: String,
        primaryId: String,
        duplicateId: String,
        donorFields: Set<String> = emptySet()
    ): Result = db.withTransaction {
        require(primaryId != duplicateId) { "Debes seleccionar fichas diferentes" }
        val dao = db.familyDao()
        val primary = dao.findPerson(primaryId) ?: error("No existe la ficha principal")
        val duplicate = dao.findPerson(duplicateId) ?: error("No existe la ficha recibida")
        require(primary.originalAuthor == account && primary.permission == "OWN" && !primary.trashed) {
            "La ficha que se conserva debe ser tuya"
        }
        require(duplicate.originalAuthor != account && !duplicate.trashed) {
            "Solo se puede conciliar una ficha recibida"
        }
        require(IdentityMatcher.plausible(primary, duplicate)) {
            "Nombre, año de nacimiento o sexo no coinciden; no se unirán automáticamente"
        }
        /**
         * An existing link for the duplicate's source identity may target only one of these two
         * records; any other target means the identity already belongs to someone else.
         */
        require(dao.identityLinks().none { it.sourceAuthor == duplicate.originalAuthor && it.sourcePersonId == duplicate.id && it.localPersonId !in setOf(primaryId, duplicateId) }) {
            "Esta identidad ya está vinculada a otra persona"
        }

        /**
         * Takes one snapshot of all relations; each one touching the duplicate is repointed, e.g.
         * duplicate→X becomes primary→X.
         */
        val updatedRelations = dao.observeRelations().first()
            .filter { it.fromPerson == duplicateId || it.toPerson == duplicateId }
            .map {
                it.copy(
                    fromPerson = if (it.fromPerson == duplicateId) primaryId else it.fromPerson,
                    toPerson = if (it.toPerson == duplicateId) primaryId else it.toPerson
                )
            }
        /**
         * A relation between the two records would become primary→primary, so the merge is
         * refused.
         */
        require(updatedRelations.none { it.fromPerson == it.toPerson }) {
            "La unión produciría un parentesco consigo mismo. Revisa ambas fichas."
        }
        dao.redirectIdentityLinks(duplicateId, primaryId)
        /**
         * Records the duplicate's source identity against the primary.
         */
        dao.saveIdentityLink(PersonIdentityLink(duplicate.originalAuthor, duplicate.id, primaryId))
        val mergedPrimary = PersonFieldMerge.combine(primary, duplicate, donorFields)
        /**
         * Skips the write when combining changed no field.
         */
        if (mergedPrimary != primary) dao.savePerson(mergedPrimary)
        updatedRelations.forEach { dao.saveRelation(it) }
        /**
         * Deleted last, once no saved relation still references it.
         */
        dao.removePersonForever(duplicateId)
        Result(updatedRelations.size, primary.fullName)
    }
}
