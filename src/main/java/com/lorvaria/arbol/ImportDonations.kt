/*
 * Applies an accepted donation to the local family store in a fixed order: identity links for
 * matches, new people, field merges into existing records, then relationships. Matched and merged
 * targets must be owned, untrashed records of the given account, or the call throws.
 */
package com.lorvaria.arbol

internal suspend fun importDonations(
    dao: FamilyDao, matches: Map<String, String>, newPeople: List<Person>,
    mergePairs: List<Pair<Person, Person>>, newRel: List<FamilyRelationship>,
    sender: String, account: String, stagedNames: Map<String, String>,
    idMap: Map<String, String>, fieldChoices: Map<String, Set<String>>,
) {
    // Keyed by author and source id, so equal source ids from different senders stay distinct.
    val links = dao.identityLinks().associateBy { it.sourceAuthor to it.sourcePersonId }
    matches.forEach { (sourceId, localId) ->
        val existing = links[sender to sourceId]
        // Re-linking to the same local id passes; only a different target is rejected.
        require(existing == null || existing.localPersonId == localId) { "La identidad ya fue vinculada a otra ficha" }
        val target = dao.findPerson(localId)
        require(target?.originalAuthor == account && target.permission == "OWN" && !target.trashed) { "La ficha local cambió. Revisa la donación antes de aceptarla" }
        dao.saveIdentityLink(PersonIdentityLink(sender, sourceId, localId)) }
    // Photo is set to the staged file name, or empty when none was staged.
    newPeople.forEach { incoming ->
        dao.savePerson(incoming.copy(photo = stagedNames[incoming.id].orEmpty())
        ) }
    mergePairs.forEach { (incoming, _) ->
        val localId = idMap.getValue(incoming.id)
        val local = checkNotNull(dao.findPerson(localId)) { "La ficha propia desapareció" }
        require(local.originalAuthor == account && local.permission == "OWN" && !local.trashed) { "No se permite completar una ficha ajena ni una ficha en papelera" }
        val stagedIncoming = incoming.copy(photo = stagedNames[incoming.id].orEmpty())
        // Saves only when the chosen fields actually change the local record.
        val merged = PersonFieldMerge.combine(local, stagedIncoming, fieldChoices[incoming.id].orEmpty()); if (merged != local) dao.savePerson(merged) }
    newRel.forEach { dao.saveRelation(it) }
}
