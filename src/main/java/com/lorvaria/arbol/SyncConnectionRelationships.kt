/*
 * Brings one person's stored parent and partner links in line with the edited choices. Parent
 * links are matched by type to selectedParents, and partner links by the other person's id to
 * partners. Unchosen links are removed, and existing partner links updated, only where
 * PermissionRules.canDonate allows it for the account. New links record the account as
 * originalAuthor.
 */
package com.lorvaria.arbol

import androidx.compose.runtime.State

suspend fun syncConnectionRelationships(
    selectedParents: Map<String, String?>,
    partners: Map<String, PartnerEdit>,
    links: State<List<FamilyRelationship>>,
    connectionPerson: Person,
    account: LocalAccount,
    dao: FamilyDao
) {
    val parentTypes = setOf("FATHER", "MOTHER", "ADOPTIVE_FATHER", "ADOPTIVE_MOTHER")
    // The id on the other side of the relationship, seen from the given person
    fun otherPersonId(person: Person, relationship: FamilyRelationship): String? = if (relationship.fromPerson == person.id) relationship.toPerson else relationship.fromPerson
    val parentLinks = links.value.filter { it.toPerson == connectionPerson.id && it.type in parentTypes }
    // A link is dropped when its parent differs from the choice for its type, including a null or
    // absent choice.
    parentLinks.filter { it.fromPerson != selectedParents[it.type] && PermissionRules.canDonate(it, account.id) }
        .forEach { dao.removeRelation(it.id) }
    // A null choice adds nothing, and an already stored parent and type pair is not saved again.
    selectedParents.forEach { (type, parentId) ->
        if (parentId != null && parentLinks.none { it.fromPerson == parentId && it.type == type }) dao.saveRelation(FamilyRelationship(fromPerson = parentId, toPerson = connectionPerson.id, type = type, originalAuthor = account.id))
    }
    val partnerLinks = links.value.filter { it.type in FamilyGraph.partnerTypes && (it.fromPerson == connectionPerson.id || it.toPerson == connectionPerson.id) }
    partnerLinks.filter { otherPersonId(connectionPerson, it) !in partners && PermissionRules.canDonate(it, account.id) }.forEach { dao.removeRelation(it.id) }
    partners.forEach { (partnerId, partner) ->
        val existing = partnerLinks.firstOrNull { otherPersonId(connectionPerson, it) == partnerId }
        val partnerType = if (partner.separated) "EX_PARTNER" else "PARTNER"
        // A separated partner never keeps a reminder: remindAnniversary true with separated true
        // stores false.
        if (existing == null) dao.saveRelation(FamilyRelationship(fromPerson = connectionPerson.id, toPerson = partnerId, type = partnerType, originalAuthor = account.id, marriageDate = partner.marriageDate, marriageReminder = partner.remindAnniversary && !partner.separated))
        else if (PermissionRules.canDonate(existing, account.id) && (existing.type != partnerType || existing.marriageDate != partner.marriageDate || existing.marriageReminder != (partner.remindAnniversary && !partner.separated)))
            dao.saveRelation(existing.copy(type = partnerType, marriageDate = partner.marriageDate, marriageReminder = partner.remindAnniversary && !partner.separated))
    }
}
